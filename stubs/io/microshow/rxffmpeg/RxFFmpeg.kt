// Stand-in for the RxFFmpeg library: runs Debian's ffmpeg and ffprobe in place of its own build.
package io.microshow.rxffmpeg

import java.util.Scanner
import kotlin.concurrent.thread

class RxFFmpegCommandList : ArrayList<String>(listOf("ffmpeg", "-y", "-nostdin")) {

    fun append(command: String) = apply { add(command) }

    fun build() = toTypedArray()
}

// One run: progress, then finish or error, from a background thread; dispose() stops it.
abstract class RxFFmpegSubscriber {

    @Volatile var process: Process? = null
    @Volatile var isDisposed = false

    abstract fun onProgress(progress: Int)

    abstract fun onFinish()

    abstract fun onError(message: String)

    fun dispose() {
        isDisposed = true
        process?.destroy()
    }
}

object RxFFmpegInvoke {

    private val TIME = Regex("(Duration: |time=)(\\d+):(\\d+):([\\d.]+)")

    fun getInstance() = this

    fun getMediaInfo(path: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_format", path)
            .start().inputStream.bufferedReader().readText()

    fun runCommandRxJava(command: Array<String>) = Run(command)

    class Run(private val command: Array<String>) {

        fun subscribe(subscriber: RxFFmpegSubscriber?) = thread {
            val s = subscriber!!
            try {
                val process = ProcessBuilder(*command).redirectErrorStream(true).start()
                s.process = process
                // Progress is the time done against the input's duration, both read from ffmpeg's log.
                var duration = 0.0
                var last = ""
                Scanner(process.inputStream).useDelimiter("[\r\n]+").forEach { line ->
                    last = line
                    TIME.find(line)?.destructured?.let { (key, h, m, sec) ->
                        val time = h.toInt() * 3600 + m.toInt() * 60 + sec.toDouble()
                        if (key != "time=") duration = time
                        else if (duration > 0) s.onProgress((time * 100 / duration).toInt().coerceAtMost(99))
                    }
                }
                if (process.waitFor() == 0) s.onFinish() else s.onError(last)
            } catch (e: Exception) {
                s.onError(e.toString())
            }
        }
    }
}
