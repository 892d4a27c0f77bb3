/*
 * Stand-in for the sign-in service's login behaviours (stubs/, see README).
 */
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
