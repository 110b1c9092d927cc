package com.mivorio.dev245803.app309264;

import android.os.Binder;

/**
 * The binder a service of this app returns from onBind: a bound client in the same process gets
 * the service object itself through getService().
 */
public class LocalBinder<T> extends Binder {
	private final T service;
	
	public LocalBinder(T service) {
		this.service = service;
	}
	
	/**
	 * Hands over the object itself, so this only works for clients in the service's process.
	 */
	public T getService() {
		return service;
	}
}
