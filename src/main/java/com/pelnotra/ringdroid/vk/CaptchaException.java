/*
 * Carries the captcha from an error-14 reply out of Api.getJson. It extends Throwable, not
 * Exception, so a catch of Exception does not stop it.
 */
package com.pelnotra.ringdroid.vk;

public class CaptchaException extends Throwable {
	private static final long serialVersionUID = 868625780897655334L;

	private Captcha captcha;

	public CaptchaException(Captcha captcha) {
		this.captcha = captcha;
	}

	public Captcha getCaptcha() {
		return captcha;
	}

	public void setCaptcha(Captcha captcha) {
		this.captcha = captcha;
	}

}
