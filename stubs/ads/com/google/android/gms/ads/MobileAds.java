// Stand-in for the ads SDK's MobileAds (the ads service is not served here and is not rebuilt):
// only the call AboutActivity makes, doing nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
