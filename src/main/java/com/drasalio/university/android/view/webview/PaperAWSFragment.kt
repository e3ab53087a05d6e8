/*
 * Shows one paper, named by the fragment arguments paperName, paperUrl and folderName, inside a
 * WebView through the Google Docs embedded viewer, and lets a toolbar button save it for offline
 * use or remove it. The button toggles on downloadId: when it is empty, the button checks storage
 * permission and starts the Downloader, whose fileDownloaded callback records the paper in the
 * comma-separated "downloads" preference, stores the URL under the paper name and copies the file
 * to cacheDir/folderName/paperName. When downloadId is set, the button removes those records and
 * deletes that cached copy. The progress dialog built in onViewCreated must exist before download,
 * copyFile or cancelFileDownloaded run.
 */
package com.drasalio.university.android.view.webview

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.drasalio.university.android.base.BaseFragment
import com.drasalio.university.android.utils.Downloader
import com.drasalio.university.android.utils.Logger
import com.drasalio.university.android.utils.SharedPrefManager
import com.gujarat.board.android.R
import com.gujarat.board.android.databinding.FragmentPaperAwsBinding
import net.frederico.showtipsview.ShowTipsBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Registers itself as the Downloader.Listener, so download results come back through
 * fileDownloaded and cancelFileDownloaded.
 */
class PaperAWSFragment : BaseFragment(), Downloader.Listener {
    lateinit var binding: FragmentPaperAwsBinding
    private var paperName: String? = null
    private var paperUrl: String? = null
    private var folderName: String? = null
    private var titlePaper: TextView? = null
    private var webViewPaper: WebView? = null

    private var downloader: Downloader? = null
    /**
     * Holds the preference stored under paperName. A non-empty value means the paper counts as
     * downloaded, so the toolbar button deletes instead of downloading.
     */
    private var downloadId: String? = null
    private lateinit var nDialog : ProgressDialog
    /**
     * Used by makeRequest. onRequestPermissionsResult resumes the download only for this code.
     */
    private val READ_WRITE_REQUEST_CODE = 101
    /**
     * Used by verifyStoragePermissions. onRequestPermissionsResult has no branch for this code,
     * and that request goes through the activity in any case.
     */
    private val REQUEST_EXTERNAL_STORAGE = 1
    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showHamburgerMenu = true
        paperName = arguments?.getString("paperName")
        paperUrl = arguments?.getString("paperUrl")
        folderName = arguments?.getString("folderName")
        // Stays null when there is no paperName or nothing is stored under it. Either case leaves
        // the paper treated as not downloaded.
        downloadId = paperName?.let {
            SharedPrefManager.getInstance()?.getString(it)
        }
        // Paired with unregister in onDestroy, and the download button's downloader!! relies on
        // this having run.
        downloader = Downloader.newInstance(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paper_aws, container, false);
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mAdView = view.findViewById(R.id.adView)
        super.onViewCreated(view, savedInstanceState)
        val toolBarTitle = binding.toolBar.findViewById<AppCompatTextView>(R.id.toolBarTitle)
        toolBarTitle.text = paperName

        titlePaper = view.findViewById(R.id.txt_title_paper)
        webViewPaper = view.findViewById(R.id.webview_paper)
        titlePaper!!.text = paperName

        Glide.with(this).load(R.raw.loading_small).into(binding.finalreviseImage)

        val settings = webViewPaper!!.settings
        settings.javaScriptEnabled = true
        webViewPaper!!.setWebViewClient(AppWebViewClients())
        // The paper URL is percent-encoded before being passed as the viewer's url parameter, so
        // its own query characters stay inside that parameter.
        webViewPaper!!.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(paperUrl)}")
        // Downloads started from inside the page are not saved here. The link goes to whatever app
        // handles ACTION_VIEW, apart from the toolbar Downloader path.
        webViewPaper!!.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            Toast.makeText(mainActivity, R.string.wait_down, Toast.LENGTH_LONG).show()
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }


        val downloadImage = binding.toolBar.findViewById<ImageView>(R.id.download)
        downloadImage.visibility = View.VISIBLE

        if (TextUtils.isEmpty(downloadId)) {
            Glide.with(this).load(R.raw.download)
                .into(binding.toolBar.findViewById<ImageView>(R.id.download))
        } else {
            Glide.with(this).load(R.drawable.downloaded)
                .into(binding.toolBar.findViewById<ImageView>(R.id.download))
        }

        binding.toolBar.findViewById<ImageView>(R.id.download).setOnClickListener {
            // If permission is missing, this returns after makeRequest asks for it, and
            // onRequestPermissionsResult then calls download when it is granted.
            if (TextUtils.isEmpty(downloadId)) {
                if (setupPermissions()) {
                    if (downloader!!.isDownloading) {
                        Toast.makeText(
                            context,
                            "Downloading is in progress...",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        download()
                    }
                }
            } else {
                deleteDownloadedFile()
            }

            // The interstitial shows when the count read before this click is a non-zero even
            // number. For example, stored values 0, 1, 2, 3, 4 show it on the clicks that read 2
            // and 4.
            val totalHits =
                SharedPrefManager.getInstance()!!.getInteger("totalHits")
            if (totalHits != 0 && totalHits % 2 == 0) {
                showInterstitial()
            }
            SharedPrefManager.getInstance()!!
                .putPreference("totalHits", totalHits + 1)
        }
        // Built once here so that copyFile and cancelFileDownloaded dismiss the same instance that
        // download showed.
        nDialog = ProgressDialog(context)
        nDialog.setMessage("Downloading $paperName inside $folderName ...")
        nDialog.setTitle(folderName)
        nDialog.isIndeterminate = false
        // It cannot be cancelled, so only copyFile or cancelFileDownloaded closes it.
        nDialog.setCancelable(false)

        verifyStoragePermissions(mainActivity);

        // The tip shows while the stored counter is below 3 and then increments it, so from 0 it
        // appears on three visits. A null instance skips it.
        val walk1 = SharedPrefManager.getInstance()?.getInteger("walk1")
        if (walk1 != null && walk1 < 3) {
            val showTipsView = ShowTipsBuilder(activity)
                .setTarget(requireView().findViewById(R.id.download))
                .setTitle(getString(R.string.walkthrough_down_button))
                .setDescription(getString(R.string.walkthrough_down_des))
                .setDelay(100)
                .setBackgroundAlpha(128)
                .setButtonText(getString(R.string.got_it))
                .setCloseButtonColor(resources.getColor(R.color.colorPrimaryDark))
                .setCloseButtonTextColor(Color.WHITE)
                .build()
            showTipsView.show(activity)
            SharedPrefManager.getInstance()
                ?.putPreference("walk1", walk1 + 1)
        }


    }

    /**
     * downloader is null-safe here, but the dialog is shown even if no download starts.
     */
    private fun download() {
        downloader?.download(paperUrl, paperName, folderName)
        nDialog.show()
    }

    /**
     * Cleanup runs in finally, so both channels are closed and the dialog is dismissed whether or
     * not transferTo throws; the source is deleted and the completion alert shown only once the
     * copy is made, and any exception still propagates.
     */
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        val inC = FileInputStream(src).channel
        val outC = FileOutputStream(dst).channel
        try {
            inC.transferTo(0, inC.size(), outC)
        } finally {
            inC.close()
            outC.close()
            nDialog.dismiss()
        }
        deleteFile(src)

        showAlertDialog("Download completed. Please check $folderName inside Downloaded material section.", paperName!!)
    }

    /**
     * Tries three ways in turn, stopping once the file no longer exists: the path as given, then
     * its canonical path, then Context.deleteFile with the bare name. Context.deleteFile looks in
     * the app's private files directory, not the cache folder.
     */
    private fun deleteFile(file: File) {
        file.delete()
        if (file.exists()) {
            file.canonicalFile.delete()
            if (file.exists()) {
                requireContext().deleteFile(file.name)
            }
        }
    }

    override fun getToolbarMenu(): Int {
        return 0
    }

    inner class AppWebViewClients : WebViewClient() {
        /**
         * Keeps every navigation inside this WebView by loading the URL itself and returning true.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Handler().postDelayed(PageFinishedRunnable(), 1000)
            // An empty title means the viewer did not render the document, so try again
            if (view.title == "") {
                view.reload()
            }
        }
    }

    private fun setupPermissions(): Boolean {
        // This is null when mainActivity is null, which also fails the granted check and leads to
        // makeRequest.
        var hasPermission = mainActivity?.let {
            ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        };
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            Log.i(Logger.TAG, "Permission to save denied")
            makeRequest()
            return false
        }
        return true;
    }

    private fun makeRequest() {
        mainActivity?.let {
            // Requests through the fragment, so the result arrives in this fragment's
            // onRequestPermissionsResult. mainActivity only gates whether the request is made.
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), READ_WRITE_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            READ_WRITE_REQUEST_CODE -> {
                // WRITE_EXTERNAL_STORAGE is first in the requested array, so index 0 is the write
                // permission. An empty result array, as from an interrupted request, counts as
                // denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download()
                } else {
                    Log.i(Logger.TAG, "Permission has been denied by user")
                }
            }
        }
    }

    override fun onDestroyView() {
        // Cancels any running download together with the view, since the completion path updates
        // the toolbar icon through binding.
        downloader?.cancel()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        downloader?.unregister()
    }

    private fun downloadCompleted(src: File?, contxt: Context?) {
        var downloadedPapers =
            SharedPrefManager.getInstance()!!
                .getString("downloads")

        // Only the first completion for a paper records it. For example, downloads "A,B" with
        // paperName "C" becomes "A,B,C", an empty list becomes "C", and the URL is stored under
        // "C" so a later onCreate reads a downloadId.
        if (TextUtils.isEmpty(downloadId)) {
            Glide.with(this).load(R.drawable.downloaded)
                .into(binding.toolBar.findViewById<ImageView>(R.id.download))
            downloadedPapers =
                if (TextUtils.isEmpty(downloadedPapers)) paperName else downloadedPapers + "," + paperName
            paperName?.let { SharedPrefManager.getInstance()?.putPreference(it, paperUrl) };
            downloadId = paperName
        }

        // Trims one comma at a single end. For example, ",A" becomes "A" and "A," becomes "A"; a
        // list with commas at both ends loses only the leading one.
        downloadedPapers = if (downloadedPapers!!.startsWith(","))
            downloadedPapers.replaceFirst(",".toRegex(), "")
        else if (downloadedPapers.endsWith(",")) downloadedPapers.substring(
            0,
            downloadedPapers.length - 1
        ) else downloadedPapers
        SharedPrefManager.getInstance()!!.putPreference(
            "downloads",
            downloadedPapers
        );

        if (src != null) {
            // The target comes from getCacheFile, and copyFile removes the source once the copy is
            // made.
            copyFile(src, getCacheFile(contxt))
        }
    }

    private fun deleteDownloadedFile() {
        var downloadedPapers =
            SharedPrefManager.getInstance()!!
                .getString("downloads")

        Glide.with(this).load(R.raw.download)
            .into(binding.toolBar.findViewById<ImageView>(R.id.download))

        // Drops every entry equal to paperName, so "A,C,B" with "C" becomes "A,B". An empty list
        // splits into one empty entry and joins back to an empty string.
        downloadedPapers = downloadedPapers!!.split(",").filter { it != paperName }.joinToString(",")
        // Removes the URL stored under paperName, which is the value onCreate reads as downloadId.
        // commit writes it synchronously.
        SharedPrefManager.getInstance()!!.sharedPreferenceEditor!!
            .remove(paperName)
            .commit();
        downloadId = null
        Toast.makeText(mainActivity, R.string.downloaded, Toast.LENGTH_LONG).show()

        downloadedPapers = if (downloadedPapers.startsWith(","))
            downloadedPapers.replaceFirst(",".toRegex(), "")
        else if (downloadedPapers.endsWith(",")) downloadedPapers.substring(
            0,
            downloadedPapers.length - 1
        ) else downloadedPapers
        SharedPrefManager.getInstance()!!.putPreference(
            "downloads",
            downloadedPapers
        );

        // Targets the same cacheDir/folderName/paperName path that downloadCompleted copied into.
        deleteFile(getCacheFile(context))
    }

    private fun getCacheFile(contxt: Context?): File {
        // mkdirs creates the folder under the cache directory when missing and leaves an existing
        // one alone, so this can be called before writing or deleting.
        val myDir = File(contxt?.cacheDir?.absolutePath + "/" + folderName)
        myDir.mkdirs()
        return File(myDir.absolutePath + "/" + paperName)
    }

    override fun fileDownloaded(src: File?, mimeType: String?, contxt: Context?) {
        downloadCompleted(src, contxt)
    }

    override fun cancelFileDownloaded() {
        // Only closes the dialog. downloadId, the preferences and the toolbar icon stay as they
        // were.
        nDialog.dismiss()
    }

    /**
     * Runs on every onViewCreated. The request goes through ActivityCompat with the activity, so
     * its result reaches the activity's onRequestPermissionsResult rather than this fragment's.
     */
    fun verifyStoragePermissions(activity: Activity?) {
        // Check if we have write permission
        val writePermission =
            activity?.let { ActivityCompat.checkSelfPermission(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) }
        if (writePermission != PackageManager.PERMISSION_GRANTED && activity != null) {
            // We don't have permission so prompt the user

            ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS_STORAGE,
                REQUEST_EXTERNAL_STORAGE
            )
        }
    }

    companion object {
        /**
         * Returns an instance with no arguments. paperName, paperUrl and folderName stay null
         * unless the caller sets arguments before onCreate.
         */
        fun newInstance(): PaperAWSFragment {
            return PaperAWSFragment()
        }
    }
}

class PageFinishedRunnable(): Runnable {
    override fun run() {
    }
}
