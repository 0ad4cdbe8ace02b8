package com.mivorio.dev842139.app1074636;

/**
 * What a playlist manager last did with its list. The managers store it by name in their
 * preferences, so the screens can read it after a restart.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes stored values unreadable.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
