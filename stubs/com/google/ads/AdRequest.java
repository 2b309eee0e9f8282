// Stand-in for com.google.ads.AdRequest (the legacy AdMob SDK, not served): an empty request.
package com.google.ads;

public class AdRequest {
}
