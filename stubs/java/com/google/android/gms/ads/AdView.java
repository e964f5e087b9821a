// Stand-in for the ad SDK's AdView (the SDK isn't served here): an empty view that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Ignored; the SDK's view stores the size.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	/** No ad is ever served, so the listener's onAdLoaded is never called. */
	public void loadAd(AdRequest request) {
	}
}
