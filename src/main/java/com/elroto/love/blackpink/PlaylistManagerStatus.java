/*
 * Running and end states of the playlist manager's loading, expanding and saving jobs, plus
 * UNKNOWN.
 */
package com.elroto.love.blackpink;

/**
 * What the playlist manager last did, kept in preferences under its name.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
