/*
 * Asks the user for a captcha answer. show() inflates the layout and starts loading the captcha
 * image into it. When send is pressed, it passes the typed text to the listener and closes. The
 * views are built in show(), so each show creates them again and starts a fresh image download.
 */
package com.pelnotra.ringdroid.vk;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvivex.ringdroid.R;

public class CaptchaDialog extends AlertDialog {

	private Context context;
	private Captcha captcha;
	private ImageView captchaImg;
	private EditText captchaText;
	private Button send;
	private CapthaReceivedListener listener;

	public CaptchaDialog(Context _context, Captcha _ccaptcha, CapthaReceivedListener _listener) {
		super(_context,R.style.AlertTheme);
		context = _context;
        listener = _listener;
		captcha = _ccaptcha;
		// The focus flags are cleared here and around each setup step in show(), so the text field
		// can take focus and bring up the soft keyboard.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	@Override
	public void show()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		super.show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.captcha_layout, null);

		captchaImg = (ImageView)v.findViewById(R.id.captcha_img);
		new DownloadImageTask(captchaImg).execute(captcha.getCaptchaImg());
		captchaText = (EditText)v.findViewById(R.id.captcha_text);
		send = (Button)v.findViewById(R.id.send_captcha);
		
		
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener gets the text as typed, even when empty, before the dialog closes.
				listener.onReceived(captchaText.getText().toString());
				CaptchaDialog.this.dismiss();
			}
		});

		this.setContentView(v);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

	}
	/**
	 * Implemented by AddToPlaylistTask, which retries its request with the received text.
	 */
	public interface CapthaReceivedListener
	{
		public void onReceived(String text);
	}

}
