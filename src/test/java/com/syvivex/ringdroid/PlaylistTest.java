/*
 * Signs in, finds one remote song and changes the user's own list through the row's long-press
 * menu. After each change it asks the service for the list. The third change is met with a
 * captcha, which is answered with the code stub holds for its sid; the add then goes through.
 * ownList reads that list through Api, and change drives the menu and waits for the outcome.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelnotra.ringdroid.vk.Api;
import com.pelnotra.ringdroid.vk.Captcha;
import com.pelnotra.ringdroid.vk.CaptchaDialog;
import com.pelnotra.ringdroid.vk.MediaVK;
import com.pelnotra.ringdroid.vk.VkSession;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends AppRun {

	/** The ids in the user's own list, as the service holds it. */
	private String ownList() throws Exception {
		// The ids are joined with spaces and trimmed, so the list [3, 8, 1] reads "3 8 1". At most
		// 10 songs are asked for.
		String ids = "";
		for (Media m : new Api(VkSession.getINSTANCE(activity).getAccessToken()).getUserAudio(10, 0)) {
			ids += ((MediaVK) m).getId() + " ";
		}
		return ids.trim();
	}

	/** Long-presses the first row and takes its second entry, waiting for the owner it leaves. */
	private void change(String entry, final String owner) throws Exception {
		// The long-click listener is called directly with a null view on position 0.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		// The second entry must be the expected action. A song not in the list offers the add
		// entry, and a song already in it offers the remove entry.
		assertEquals(entry, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends either when row 0 shows the expected owner or when a captcha
				// dialog has appeared instead. That lets the third change return with the captcha
				// open.
				return owner.equals(((MediaVK) row(0)).getOwnerId()) || ShadowDialog.getLatestDialog() instanceof CaptchaDialog;
			}
		});
	}

	@Test
	public void addsRemovesAndRestoresAnsweringTheCaptcha() throws Exception {
		menu(R.id.menu_search_new);
		logIn();
		waitFor(rowsAre(2));
		search("night drive");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows() == 1 && row(0) instanceof MediaVK;
			}
		});
		// The add makes row 0 owned by "7". The service's list goes from "3 8" to "3 8 1".
		change(activity.getString(R.string.add_to_playlist), "7");
		assertEquals("3 8 1", ownList());
		// Removing shows row 0 with owner "0" and takes id 1 back out of the list.
		change(activity.getString(R.string.remove_from_playlist), "0");
		assertEquals("3 8", ownList());
		// VkApiStub's flood control demands a captcha on every third change. This add follows one
		// add and one delete, so it is the third and is refused.
		change(activity.getString(R.string.add_to_playlist), "7");

		final Dialog captcha = ShadowDialog.getLatestDialog();
		// The captcha image loads in the background, so the code waits for a drawable before going
		// on.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) captcha.findViewById(R.id.captcha_img)).getDrawable() != null;
			}
		});
		// The dialog keeps its Captcha in a private field, read here by reflection to get the sid.
		Field field = CaptchaDialog.class.getDeclaredField("captcha");
		field.setAccessible(true);
		String sid = ((Captcha) field.get(captcha)).getCaptchaSid();
		((EditText) captcha.findViewById(R.id.captcha_text)).setText(stub.getCaptchaCode(sid));
		captcha.findViewById(R.id.send_captcha).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "7".equals(((MediaVK) row(0)).getOwnerId());
			}
		});
		assertEquals("3 8 1", ownList());
	}
}
