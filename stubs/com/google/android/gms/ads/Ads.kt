// Stand-in for Google's mobile ads SDK, which is not rebuilt here: the banner shows a plain
// placeholder and the interstitial a plain dialog, both saying they are ads.
package com.google.android.gms.ads

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
    }
}

class InterstitialAd(private val context: Context) {
    fun show() {
        AlertDialog.Builder(context).setTitle("Ad").setMessage("Interstitial ad")
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
