package com.velmelor.eggyok;

/**
 * The states a PlaylistManager service passes through, stored by name in its shared preferences
 * and sent with its broadcasts.
 */
enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one loses any status saved under the old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
