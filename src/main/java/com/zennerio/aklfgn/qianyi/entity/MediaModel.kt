/*
 * Holds a video's path, size and duration as display text and as numbers, and is parcelable so a
 * list can travel in an Intent.
 */
package com.zennerio.aklfgn.qianyi.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class MediaModel(
        val path: String,
        val duration: String,
        val durationV: Long,
        val width: Int,
        val height: Int,
        val size: String
) : Parcelable
