// Stand-in for the ad SDK's AdSize (the SDK isn't served here).
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Holds no width or height, unlike the SDK's constant.
	 */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
