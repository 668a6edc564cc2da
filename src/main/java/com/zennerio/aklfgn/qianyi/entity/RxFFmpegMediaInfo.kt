/*
 * Probes a file once at construction and pulls its bit rate from the text, so bit_rate=2000000
 * gives 2000.
 */
package com.zennerio.aklfgn.qianyi.entity

import android.util.Log
import io.microshow.rxffmpeg.RxFFmpegInvoke

class RxFFmpegMediaInfo(path: String) {

    private val info = RxFFmpegInvoke.getInstance().getMediaInfo(path)

    // ffprobe gives bit/s, the command takes kb/s; an unreadable file gives 0.
    val bitRate = (Regex("bit_rate=(\\d+)").find(info)?.groupValues?.get(1)?.toInt() ?: 0) / 1000

    fun print() {
        Log.d("RxFFmpegMediaInfo", info)
    }
}
