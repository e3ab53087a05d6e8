/*
 * Holds the tag the app's log lines use.
 */
package com.drasalio.university.android.utils

object Logger {
    const val TAG = "University"
}
