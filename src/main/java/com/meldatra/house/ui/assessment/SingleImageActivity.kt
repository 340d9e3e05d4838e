/*
 * Shows one image, taken from the "url" extra or from saved state, in a zoomable
 * SubsamplingScaleImageView. A network URL is cached under SydApp.PIC_DIR_PATH, using the MD5 hex
 * of the URL plus ".jpg" as the file name. If that file exists it is shown at once. Otherwise
 * downloadImage streams the file, logs progress, renames the finished file to the cache path and
 * loads it. A value that is not a network URL goes straight to the image source, and an empty
 * value shows a toast and closes the screen.
 */
package com.meldatra.house.ui.assessment

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.ProgressBar

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.meldatra.house.R
import com.meldatra.house.SydApp
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.ProgressResult
import com.meldatra.house.net.function.DownloadFunction
import com.meldatra.house.net.observer.BaseObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.Md5Util
import com.meldatra.house.utils.ToastBuilder

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.io.File
import java.math.BigDecimal

class SingleImageActivity : CommonBaseActivity() {
    companion object {
        var TAG: String? = SingleImageActivity::class.simpleName
    }

    private var mUrl: String? = null
    /**
     * The cache path without an extension; mFilepath is this plus ".jpg".
     */
    private var mFileTempPath: String? = null
    private var mFilepath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_image)
        if (savedInstanceState == null) {
            mUrl = intent.getStringExtra("url")
        } else {
            mUrl = savedInstanceState.getString("url")
        }

        if (TextUtils.isEmpty(mUrl)) {
            ToastBuilder("图片地址为空").show()
            // finish() ends the activity, and nothing below the else runs for an empty URL.
            finish()
        } else {
            if (URLUtil.isNetworkUrl(mUrl)) {
                // If md5Hex returns h, the image is cached at PIC_DIR_PATH + h + ".jpg". The same
                // URL always maps to the same file.
                mFileTempPath = SydApp.PIC_DIR_PATH + Md5Util.md5Hex(mUrl)
                mFilepath = mFileTempPath + ".jpg"
                val file = File(mFilepath)
                if (file.exists()) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    loadImage(mFilepath)
                } else {
                    downloadImage()
                }
            } else {
                this.loadImage(mUrl)
            }
        }

    }

    private fun downloadImage() {
        NetRequest.create(mUrl, null)
                .method("GET")
                .build()
                .compose(DownloadFunction(SydApp.PIC_DIR_PATH))
                .doOnNext(Consumer {
                    // Only intermediate items are logged as progress; the OVER item carries the
                    // finished file instead.
                    if (it.type != ProgressResult.NetStatus.OVER) {
                        // Progress is bytes / contentLength, cut down to two decimals. For
                        // example, 512 of 2048 gives 0.25 and 1023 of 1024 gives 0.99.
                        val progress = BigDecimal(it.bytes).divide(BigDecimal(it.contentLength), 2, BigDecimal.ROUND_DOWN).toFloat()
                        Log.d(TAG, "progress: ${progress}")
                    }
                })
                .map(Function {
                    // This runs for every emitted item; the progress bar hides only at the end.
                    if (it.type == ProgressResult.NetStatus.OVER) {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        // Renaming to the ".jpg" cache path means the file check in onCreate will
                        // find it on the next visit.
                        val file = it.response as File
                        file.renameTo(File(mFilepath))
                        loadImage(mFilepath)
                    }
                    // Every item maps to the same placeholder, because the observer only reacts to
                    // errors here.
                    NullObject.NULL_OBJECT
                })
                .subscribeWith(object : BaseObserver<NullObject>(mObservers) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Hides the spinner after the base error handling, so a failed download
                        // does not leave it spinning.
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }
                })
    }

    private fun loadImage(uri: String?) {
        // Callers pass mFilepath or mUrl, which are non-null on both paths that reach here.
        val imageSource = ImageSource.uri(uri!!)
        this.findViewById<SubsamplingScaleImageView>(R.id.photo)
                .setImage(imageSource)
    }

    /**
     * Returns a transparent status bar color for this full-image screen.
     */
    override fun getStatusBarColor(): Int {
        return Color.TRANSPARENT
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "图片预览"
    }

    override fun getTag(): String? {
        return TAG
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stores the URL under the key that onCreate reads back when savedInstanceState is
        // non-null.
        outState!!.putString("url", mUrl)
    }
}
