package com.mivorio.dev245803.app309264;

/**
 * What a playlist manager is doing, or how its last job ended. The managers keep the name in their
 * shared preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant loses the status saved under the old name.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
