/*
 * Builds one HTTP call through chained setters and runs it as an RxJava stream. Parameters, files,
 * method and the token switch are collected first; build() then reads them through makeRequest,
 * which picks a query string for GET, a form body, or a multipart body wrapped in
 * ProgressRequestBody so upload bytes reach the emitter. The response's token header is saved
 * through SpHelper before the status is checked, and a status outside 200-299 becomes a
 * NetException. On 401 or 503 the companion's eventScreen and ScreenClosed together let one
 * session-expired or maintenance screen open until it is destroyed.
 */
package com.meldatra.house.net

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.ui.common.DowntimeActivity
import com.meldatra.house.ui.common.LogoutDialogActivity
import com.meldatra.house.utils.GeneralInfoHelper
import com.meldatra.house.utils.SpHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import java.io.IOException

/**
 * One request to url; typeReference tells ParserFunction what the body is parsed into. POST with a
 * form body by default, GET puts the parameters in the query, multipart/form-data once a file is
 * added (then upload progress is reported). build() runs the call on the io scheduler and delivers
 * on the main thread: REQUEST events while a multipart body is sent, then one OVER event carrying
 * the response.
 */
class NetRequest private constructor(val url: String?, val typeReference: TypeReference<*>?) {

    /**
     * Insertion order is kept, so parameters go out in the order they were added; adding a key
     * again replaces its value but keeps its first position.
     */
    private val mParameters = LinkedHashMap<String, String?>()
    /**
     * Keyed by form part name, so a second file under the same key replaces the first; any entry
     * here turns a non-GET request into multipart.
     */
    private val mMultiparts = LinkedHashMap<String, MultipartFile>()
    /**
     * Passed as is to Request.Builder.method for every non-GET call; only a case-insensitive "GET"
     * takes the query-string path.
     */
    private var mMethod = "POST"
    private var mNoUserInfo = false

    fun addParameter(key: String, value: String?): NetRequest {
        mParameters[key] = value
        return this
    }

    fun addParameters(parameters: Map<String, String?>): NetRequest {
        mParameters.putAll(parameters)
        return this
    }

    fun addMultipart(key: String, file: MultipartFile): NetRequest {
        mMultiparts[key] = file
        return this
    }

    fun method(method: String): NetRequest {
        mMethod = method
        return this
    }

    /**
     * The request goes out without the user's token.
     */
    fun noUserInfo(): NetRequest {
        mNoUserInfo = true
        return this
    }

    /**
     * The Observable is cold: each subscription creates and executes a new Call, so subscribing
     * twice sends the request twice. Events arrive as zero or more REQUEST events during a
     * multipart upload, then one OVER and completion, or an error in place of OVER.
     */
    fun build(): Observable<ProgressResult<Response>> {
        return Observable.create<ProgressResult<Response>> { emitter ->
            val call = OkHttpClientHelper.getOkHttpInstance().newCall(makeRequest(ProgressListener { bytes, totalBytes, status ->
                val progress = ProgressResult<Response>(status)
                progress.request = this@NetRequest
                progress.bytes = bytes
                progress.contentLength = totalBytes
                emitter.onNext(progress)
            }))
            // Once the response is handed on, completing must not cancel the call: its body is
            // read downstream.
            var delivered = false
            // Disposing before delivery cancels the running call, which makes execute() throw an
            // IOException; tryOnError then drops that error because the emitter is already
            // disposed.
            emitter.setCancellable {
                if (!delivered) {
                    call.cancel()
                }
            }
            // execute() blocks the io thread; a connection, timeout or cancellation failure
            // surfaces as code 0.
            val response = try {
                call.execute()
            } catch (e: IOException) {
                emitter.tryOnError(NetException(0, url, e.message, e))
                return@create
            }
            // Read from every response, failed ones included, so a token the server sends back is
            // kept even when the request then errors.
            val token = response.header(SpHelper.SP_COLUMN_X_AUTH_TOKEN)
            if (!TextUtils.isEmpty(token)) {
                SpHelper.setXAuthToken(token)
            }
            // isSuccessful covers 200-299; any other status ends the stream here with that status
            // as the code and, except for 503, the HTTP reason phrase as the message.
            if (!response.isSuccessful) {
                // 503 carries the maintenance message in the envelope's errorMessage.
                val message = if (response.code() == 503) errorMessageOf(response) else response.message()
                // Closed because no subscriber ever receives this response; for a 503
                // errorMessageOf has already read its body.
                response.close()
                emitter.tryOnError(NetException(response.code(), url, message, null))
                return@create
            }
            val result = ProgressResult<Response>(ProgressResult.NetStatus.OVER)
            result.request = this@NetRequest
            result.response = response
            delivered = true
            emitter.onNext(result)
            emitter.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { e ->
                    // 401: the session expired; 503: the server is down for maintenance. One screen per
                    // event: the requests failing while it is up start no other.
                    if (e is NetException && e.opensItsScreen() && eventScreen == null) {
                        // observeOn places this block on the main thread, as are the ScreenClosed
                        // callbacks, so eventScreen is read and written on one thread.
                        val context = GeneralInfoHelper.getContext()
                        // Only 401 and 503 pass opensItsScreen, so every code other than 401 that
                        // gets this far opens the maintenance screen.
                        val screen = if (e.code == 401) LogoutDialogActivity::class.java else DowntimeActivity::class.java
                        // Set before the activity starts, so errors that arrive in the meantime
                        // already find a screen and skip this block.
                        eventScreen = screen
                        (context.applicationContext as Application).registerActivityLifecycleCallbacks(ScreenClosed(screen))
                        val intent = Intent(context, screen)
                        // NEW_TASK lets startActivity run from a context that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (e.code == 503) {
                            // Only the maintenance screen receives text, the errorMessage taken
                            // from the envelope by errorMessageOf.
                            intent.putExtra("message", e.message)
                        }
                        context.startActivity(intent)
                    }
                }
    }

    /**
     * Reads the whole body and returns the envelope's errorMessage; a missing body or text that is
     * not a JSON object falls back to the reason phrase, and an object without that field yields
     * null.
     */
    private fun errorMessageOf(response: Response): String? {
        return try {
            JSON.parseObject(response.body()!!.string()).getString("errorMessage")
        } catch (e: Exception) {
            response.message()
        }
    }

    private fun makeRequest(listener: ProgressListener): Request {
        val builder = Request.Builder()
        // The token goes on every method, GET included, unless noUserInfo() was called; an empty
        // stored token adds no header.
        if (!mNoUserInfo) {
            val token = SpHelper.getXAuthToken()
            if (!TextUtils.isEmpty(token)) {
                builder.header(SpHelper.SP_COLUMN_X_AUTH_TOKEN, token)
            }
        }
        // A null or malformed url throws inside the create block, so it reaches the subscriber as
        // a plain error, not a NetException. GET ignores any added files and never uses the
        // listener, so it emits no REQUEST events.
        if ("GET".equals(mMethod, ignoreCase = true)) {
            val urlBuilder = HttpUrl.get(url!!).newBuilder()
            for ((key, value) in mParameters) {
                urlBuilder.addQueryParameter(key, value)
            }
            return builder.url(urlBuilder.build()).get().build()
        }
        val body: RequestBody
        // A plain form body has no progress wrapper, so a form POST emits only the OVER event.
        if (mMultiparts.isEmpty()) {
            val form = FormBody.Builder()
            for ((key, value) in mParameters) {
                form.add(key, value)
            }
            body = form.build()
        } else {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            for ((key, value) in mParameters) {
                multipart.addFormDataPart(key, value)
            }
            for ((key, file) in mMultiparts) {
                multipart.addFormDataPart(key, file.fileName,
                        RequestBody.create(MediaType.parse(file.contentType), file.file))
            }
            // Only this branch wraps the body, which is why upload progress exists only once a
            // file has been added.
            body = ProgressRequestBody(multipart.build(), listener)
        }
        // mMethod must allow a body, as POST or PUT do; OkHttp throws for one that does not, and
        // that also reaches the subscriber as a plain error.
        return builder.url(url!!).method(mMethod, body).build()
    }

    /**
     * Reports the bytes written of the wrapped body as REQUEST events.
     */
    private class ProgressRequestBody(private val mBody: RequestBody, private val mListener: ProgressListener) : RequestBody() {

        override fun contentType(): MediaType? = mBody.contentType()

        override fun contentLength(): Long = mBody.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // Read once before writing; for a multipart body it is the sum of the parts, or -1
            // when any part's length is unknown.
            val total = contentLength()
            // Okio.buffer batches writes into segments, so each report covers a chunk, and the
            // flush below pushes the last partial chunk through and produces the final report.
            val countingSink = Okio.buffer(object : ForwardingSink(sink) {
                private var mBytes = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    // The count rises only after the delegate write returns, so a report never
                    // includes bytes that failed to write.
                    super.write(source, byteCount)
                    mBytes += byteCount
                    // Runs on the io thread inside execute(), and the listener forwards straight
                    // to emitter.onNext. Example: a 10000-byte body written as 8192 then 1808
                    // bytes reports 8192/10000, then 10000/10000.
                    mListener.onProgress(mBytes, total, ProgressResult.NetStatus.REQUEST)
                }
            })
            mBody.writeTo(countingSink)
            countingSink.flush()
        }
    }

    /** Clears eventScreen once that screen is destroyed. */
    private class ScreenClosed(val screen: Class<*>) : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            // Matched by exact class, so only the screen this callback was registered for clears
            // eventScreen; other activities being destroyed are ignored.
            if (activity.javaClass == screen) {
                eventScreen = null
                // Unregistered here so each callback lives as long as one screen and callbacks do
                // not pile up across events.
                activity.application.unregisterActivityLifecycleCallbacks(this)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        /** The session-expired or maintenance screen started and not yet closed, or null. */
        @JvmField
        var eventScreen: Class<*>? = null

        /**
         * Both create overloads build the same request; the other one's type argument exists only
         * at compile time and is stored nowhere.
         */
        @JvmStatic
        fun create(url: String?, typeReference: TypeReference<*>?): NetRequest {
            return NetRequest(url, typeReference)
        }

        /**
         * The form Kotlin callers use with a type argument, which names the parsed result.
         */
        @JvmStatic
        @JvmName("createTyped")
        fun <T> create(url: String?, typeReference: TypeReference<*>?): NetRequest {
            return NetRequest(url, typeReference)
        }
    }
}
