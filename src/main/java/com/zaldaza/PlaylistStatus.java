/*
 * Lists the progress, success, error and cancel states of loading, expanding and saving a
 * playlist, plus UNKNOWN.
 */
package com.zaldaza;

/**
 * The state of a playlist manager's last step. The managers store the constant's name in shared
 * preferences, so a rename breaks values already stored.
 */
enum PlaylistStatus
{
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
