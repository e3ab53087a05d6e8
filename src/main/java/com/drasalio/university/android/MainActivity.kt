/*
 * Starts the app: it sets up the preference store before anything reads it. On a first creation it
 * puts the paper fragment in as the whole content, with the launch intent's extras as its
 * arguments.
 */
package com.drasalio.university.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasalio.university.android.utils.SharedPrefManager
import com.drasalio.university.android.view.webview.PaperAWSFragment

/**
 * Launcher: shows the paper named by the intent's extras paperName, paperUrl and folderName.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SharedPrefManager.init(this)
        // A recreated activity gets its fragment back from the saved state, so adding one here as
        // well would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = PaperAWSFragment.newInstance()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
