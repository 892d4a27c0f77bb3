/*
 * Stand-in for the sign-in service's token cache (stubs/, see README): where a Session keeps its
 * token between runs.
 */
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();
}
