/*
 * Holds one captcha challenge. Api.getJson fills the sid and image value from an error-14 reply,
 * and AddToPlaylistTask.onReceived sets the user's answer later. The next request sends the sid
 * and answer as captcha_sid and captcha_key.
 */
package com.pelnotra.ringdroid.vk;

public class Captcha {
	private String captchaSid;
	private String captchaImg;
	private String captchaText;

	public Captcha(String captchaSid, String captchaImg) {
		this.captchaSid = captchaSid;
		this.captchaImg = captchaImg;
	}

	public String getCaptchaSid() {
		return captchaSid;
	}

	public void setCaptchaSid(String captchaSid) {
		this.captchaSid = captchaSid;
	}

	public String getCaptchaImg() {
		return captchaImg;
	}

	public String getCaptchaText() {
		return captchaText;
	}

	public void setCaptchaText(String captchaText) {
		this.captchaText = captchaText;
	}

	public void setCaptchaImg(String captchaImg) {
		this.captchaImg = captchaImg;
	}
}
