/*
 * Holds small helpers for formatting milliseconds as minutes and seconds, and for the steps taken
 * after an output succeeds or fails.
 */
package com.zennerio.aklfgn.qianyi.util

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

object MediaUtils {

    /**
     * Uses integer division, so 125000 ms gives "02:05"; minutes are not capped at 59.
     */
    fun formatTime(ms: Int) = String.format("%02d:%02d", ms / 60000, ms / 1000 % 60)

    // Adds the finished file to the media library.
    fun onSaveSucceeded(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    // Removes what a failed run left behind.
    fun onSaveFailed(context: Context, path: String) {
        File(path).delete()
    }
}
