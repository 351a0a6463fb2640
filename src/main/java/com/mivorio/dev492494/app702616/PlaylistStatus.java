package com.mivorio.dev492494.app702616;

/**
 * Where a playlist manager's last load, expand or save stands. The names are stored in
 * preferences, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * States come grouped by operation: the running state first, then its outcomes.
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
