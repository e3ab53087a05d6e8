/*
 * Base of the app's screens. Once the view exists it loads the banner a subclass has put in
 * mAdView. It also gives subclasses the hosting activity, a one-button alert, and an interstitial
 * ad shown over that activity.
 */
package com.drasalio.university.android.base

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.drasalio.university.android.MainActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

abstract class BaseFragment : Fragment() {
    var showHamburgerMenu = false

    /** The banner of the screen; a subclass sets it before calling [onViewCreated], which loads it. */
    var mAdView: AdView? = null

    /**
     * Null while the fragment is detached; the cast throws if the host is some other activity
     * type.
     */
    val mainActivity: MainActivity?
        get() = activity as MainActivity?

    abstract fun getToolbarMenu(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdView?.loadAd(AdRequest.Builder().build())
    }

    fun showInterstitial() {
        // Shows nothing while the fragment is detached, since mainActivity is then null.
        mainActivity?.let { InterstitialAd(it).show() }
    }

    fun showAlertDialog(message: String, title: String) {
        AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
