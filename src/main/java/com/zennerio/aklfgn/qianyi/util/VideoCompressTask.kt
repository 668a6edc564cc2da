/*
 * Receives one ffmpeg run's progress, finish and error callbacks and forwards them to a
 * CompressListener on the main thread, adding the output path to success and error. setOutputPath
 * must be called before finish or error arrives, because outputPath is lateinit. With no listener
 * set, results are dropped.
 */
package com.zennerio.aklfgn.qianyi.util

import android.content.Context
import android.os.Handler
import io.microshow.rxffmpeg.RxFFmpegSubscriber

class VideoCompressTask(context: Context) : RxFFmpegSubscriber() {

    private val handler = Handler(context.mainLooper)
    private var listener: CompressListener? = null
    private lateinit var outputPath: String

    fun setListener(listener: CompressListener) {
        this.listener = listener
    }

    fun setOutputPath(outputPath: String) {
        this.outputPath = outputPath
    }

    override fun onProgress(progress: Int) = post { listener?.onProgress(progress) }

    override fun onFinish() = post { listener?.onSuccess(outputPath) }

    override fun onError(message: String) = post { listener?.onError(message, outputPath) }

    // Results reach the listener on the main thread; a disposed task sends nothing more.
    private fun post(result: () -> Unit) {
        handler.post { if (!isDisposed) result() }
    }

    interface CompressListener {
        fun onProgress(progress: Int) {}

        fun onSuccess(path: String)

        fun onError(message: String?, path: String)
    }
}
