/*
 * Callback pair that reports whether a Twitter operation succeeded or failed.
 */
package com.zalvania.xgate.util;

public interface SocialMediaCallback {
	
	public void twitterSuccess();
	
	public void twitterFailed();
}
