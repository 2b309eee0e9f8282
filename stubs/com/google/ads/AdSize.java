// Stand-in for com.google.ads.AdSize (the legacy AdMob SDK, not served): only the banner size the app names.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
