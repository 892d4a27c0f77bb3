package com.daltelor.stream.utili;

/**
 * Told when a load begins and when it ends, so a screen can show its progress bar meanwhile.
 */
public interface setProgressBar {
	void onStart();

	/**
	 * The counterpart of onStart, for hiding the bar again.
	 */
	void onComplete();
}
