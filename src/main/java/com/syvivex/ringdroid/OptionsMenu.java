/*
 * Options popup whose every tap first dismisses it and then routes by view id to MainActivity's
 * views, SettingsActivity or VK sign-in. The VK entry's label, set at construction, and its action
 * both follow isConnected, which combines the saved flag with the session's full token.
 */
package com.syvivex.ringdroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.ringdroid.vk.VkDialog;
import com.pelnotra.ringdroid.vk.VkSession;

/**
 * The options popup: the device categories, the remote search, the VK account and the
 * background.
 */
public class OptionsMenu extends PopupWindow implements View.OnClickListener {
	private static final int[] ENTRIES = { R.id.menu_music, R.id.menu_ringtones,
			R.id.menu_alarms, R.id.menu_notifications, R.id.menu_search_new, R.id.menu_vk,
			R.id.menu_background };

	private MainActivity activity;

	public OptionsMenu(View view, MainActivity activity) {
		// The last argument makes the popup focusable, so it takes touches and keys while shown.
		super(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		// A background lets a touch outside the popup close it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Every id in ENTRIES must exist in the inflated view, or findViewById returns null and
		// this loop throws.
		for (int id : ENTRIES) {
			view.findViewById(id).setOnClickListener(this);
		}
		((TextView) view.findViewById(R.id.menu_vk)).setText(isConnected() ? R.string.vk_logout
				: R.string.vk_login);
	}

	/**
	 * A session is valid while it is marked connected and its token hasn't expired.
	 */
	private boolean isConnected() {
		// The flag is read from the VkSession.PREFS_NAME file and is false when never written.
		return activity.getSharedPreferences(VkSession.PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean("connected_to_vk", false)
				&& VkSession.getINSTANCE(activity).getFullAccessToken() != null;
	}

	@Override
	public void onClick(View v) {
		// Dismissing first closes the popup even for entries that then open another screen or
		// dialog.
		dismiss();
		switch (v.getId()) {
		case R.id.menu_music:
			activity.showMusicView();
			break;
		case R.id.menu_ringtones:
			activity.showRingtonesView();
			break;
		case R.id.menu_alarms:
			activity.showAlarmsView();
			break;
		case R.id.menu_notifications:
			activity.showNotificationsView();
			break;
		case R.id.menu_search_new:
			activity.showSearchNewView();
			break;
		case R.id.menu_vk:
			if (isConnected()) {
				// Logout only resets the token; the entry's label is recomputed the next time a
				// popup is built.
				VkSession.getINSTANCE(activity).resetAccessToken();
			} else {
				// The client id comes from string resources.
				new VkDialog(activity, activity, activity.getString(R.string.vk_client_id)).show();
			}
			break;
		case R.id.menu_background:
			activity.startActivity(new Intent(activity, SettingsActivity.class));
			break;
		}
	}
}
