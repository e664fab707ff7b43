// Stand-in for PRDownloader (not served here): downloads one URL over HTTP into dirPath/fileName
// on a plain background thread, then reports completion or the failure on the main thread.
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/** A failed download; the message is the cause's message. */
class Error(val message: String?)

interface OnDownloadListener {
    fun onDownloadComplete()

    fun onError(error: Error?)
}

object PRDownloader {
    private val nextId = AtomicInteger()

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String) =
        DownloadRequestBuilder(url, dirPath, fileName)

    class DownloadRequestBuilder internal constructor(
        private val url: String,
        private val dirPath: String,
        private val fileName: String
    ) {
        fun build() = DownloadRequest(url, File(dirPath, fileName))
    }

    class DownloadRequest internal constructor(private val url: String, private val file: File) {
        /** Starts the download and returns its id; the listener is called on the main thread. */
        fun start(listener: OnDownloadListener): Int {
            val id = nextId.incrementAndGet()
            val main = Handler(Looper.getMainLooper())
            Thread({
                try {
                    fetch()
                    main.post { listener.onDownloadComplete() }
                } catch (e: Exception) {
                    file.delete()
                    main.post { listener.onError(Error(e.message)) }
                }
            }, "PRDownloader-$id").start()
            return id
        }

        private fun fetch() {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = true
                val code = connection.responseCode
                if (code !in 200..299) throw IOException("HTTP $code for $url")
                file.parentFile?.mkdirs()
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
        }
    }
}
