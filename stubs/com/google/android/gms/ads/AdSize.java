// Stand-in for Google Mobile Ads' AdSize (not served from a registry here): the two banner sizes
// the app asks for, as names only.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();

    private AdSize() {
    }
}
