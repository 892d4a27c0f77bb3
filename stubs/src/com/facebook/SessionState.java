/*
 * Stand-in for the sign-in service's session states (stubs/, see README): only the states the
 * app and the stand-in Session use.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
