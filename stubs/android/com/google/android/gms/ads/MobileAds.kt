// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve. Ad services are not
// rebuilt here: initialize() shows no ads and only reports that it is done.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        Log.i("SafeBoardAds", "MobileAds stand-in: no ads for ${context.packageName}")
        onInitializationComplete()
    }
}
