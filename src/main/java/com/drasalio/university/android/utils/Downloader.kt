/*
 * Each download call fetches on a new thread, copies the response body into a temporary file, and
 * posts the outcome to the main thread. The field task marks the current fetch. finish reports
 * only if task is still the posting thread, so a fetch superseded by cancel or a newer download
 * just deletes its file. cancel disconnects at once and reports cancelFileDownloaded itself.
 * unregister drops the listener, so later results reach nobody.
 */
package com.drasalio.university.android.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Fetches a file over HTTP(S) off the main thread into a temporary file and reports to its
 * [Listener] on the main thread.
 */
class Downloader private constructor(private var listener: Listener?) {
    interface Listener {
        fun fileDownloaded(src: File?, mimeType: String?, contxt: Context?)
        fun cancelFileDownloaded()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var task: Thread? = null
    /**
     * Written by the fetch thread and read by cancel on the main thread.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    val isDownloading: Boolean
        get() = task != null

    fun download(url: String?, name: String?, folder: String?) {
        task = thread {
            val self = Thread.currentThread()
            var file: File? = null
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                connection = conn
                file = File.createTempFile("paper", null)
                conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                // The context is null unless the listener is a fragment that is attached.
                mainHandler.post { finish(self, file) { it.fileDownloaded(file, conn.contentType, context()) } }
            } catch (e: Exception) {
                file?.delete()
                mainHandler.post { finish(self, null) { it.cancelFileDownloaded() } }
            }
        }
    }

    /** Reports only for the download still running; a cancelled one leaves no file behind. */
    private fun finish(self: Thread, file: File?, report: (Listener) -> Unit) {
        if (task !== self) {
            file?.delete()
            return
        }
        task = null
        listener?.let(report)
    }

    fun cancel() {
        task ?: return
        task = null
        connection?.disconnect()
        listener?.cancelFileDownloaded()
    }

    fun unregister() {
        listener = null
    }

    private fun context(): Context? = (listener as? Fragment)?.context

    companion object {
        fun newInstance(listener: Listener): Downloader = Downloader(listener)
    }
}
