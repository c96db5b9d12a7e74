/*
 * Lists the states of a playlist manager's load, expand and save jobs, both ongoing and final.
 */
package com.miritix.dipdoundoun;

/**
 * Status of a playlist manager's load, expand or save job, as broadcast and kept in preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
