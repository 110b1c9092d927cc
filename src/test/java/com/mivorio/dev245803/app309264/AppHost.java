package com.mivorio.dev245803.app309264;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the tests and the start command. Robolectric records the
 * services that the app starts and binds, but runs none of them; this runs them as Android would:
 * one instance per service class, each started intent handed to its onStartCommand, and every
 * bindService answered with the binder of the service given to {@link #bind}.
 */
public final class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	/** Starts the stub radio server on the stations' port; null when the same server already serves there. */
	public static StubRadioServer startRadioServer() throws IOException {
		// A BindException means the port is already taken, which is read as the server already
		// running there.
		StubRadioServer server = new StubRadioServer(47170);
		try {
			server.start();
			return server;
		} catch (BindException e) {
			return null;
		}
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		// One instance per class, as on a device: later starts and binds reach the same object.
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.setupService(cls);
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Answers the app's bindService calls with this service's binder (the screens bind AudioService). */
	public <T extends Service> T bind(Class<T> cls) {
		T service = service(cls);
		// onBind is called once here; every bindService to this component gets that same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		return service;
	}

	/** Hands every started intent to its service and delivers what is posted to the main thread. */
	public void runStarted() {
		Intent intent;
		// Loops until the queue is empty, since a service that is handed an intent may start
		// another.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// startId goes up by one for each delivered intent, like the ids Android gives to
				// starts.
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Runs after the starts, so main-thread work they post is delivered in this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs started services and the main looper until the condition holds (work on the services'
	 * own threads is polled); returns whether it held within the time.
	 */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			runStarted();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Checked after the condition, so the condition is tested at least once even with a
			// timeout of 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The short sleep gives the services' own threads time to work between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller, and gives up.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
