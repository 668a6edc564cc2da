/*
 * Shows one text row per video, with its file name over its compression state, and keeps each
 * row's state in an array indexed like the list. Callers push a new state through updateProgress,
 * which rebinds only that row. Taps go to the single listener set, along with the row's position
 * at tap time.
 */
package com.zennerio.aklfgn.qianyi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zennerio.aklfgn.qianyi.R
import com.zennerio.aklfgn.qianyi.entity.MediaModel
import java.io.File

class VideoListAdapter(private val videos: List<MediaModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Each video's state: 0 waiting, 1..99 running, 100 done, -100 failed.
    private val progress = IntArray(videos.size)
    private var listener: ((VideoListAdapter, View, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (VideoListAdapter, View, Int) -> Unit) {
        this.listener = listener
    }

    /**
     * The index must lie within the list given at construction, because the array's size is fixed
     * then.
     */
    fun updateProgress(index: Int, progress: Int) {
        this.progress[index] = progress
        notifyItemChanged(index)
    }

    override fun getItemCount() = videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any other value shows as a percent, so 42 shows "42%", while 0 shows only the file name.
        val state = when (val value = progress[position]) {
            0 -> ""
            100 -> "压缩成功"
            -100 -> "压缩失败"
            else -> "$value%"
        }
        (holder.itemView as TextView).text = File(videos[position].path).name + "\n" + state
        holder.itemView.setOnClickListener { listener?.invoke(this, it, holder.adapterPosition) }
    }
}
