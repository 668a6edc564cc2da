/*
 * Previews a batch of videos passed in through the intent, lets the user pick a resolution scale
 * and a quality scale with sliders, then compresses each video in turn with FFmpeg. The save
 * button starts the first job. Each job's success or failure callback updates that video's row,
 * increments a counter, and starts the next job, so only one compression runs at a time. When the
 * success and failure counts together equal the list size, a result dialog ends the batch.
 * ProgressHandler polls the player on the main looper to move the playback seek bar, and the
 * `seeking` flag keeps it still while the user drags.
 */
package com.zennerio.aklfgn.qianyi.activity

import android.Manifest
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.SeekBar
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.zennerio.aklfgn.qianyi.App
import com.zennerio.aklfgn.qianyi.R
import com.zennerio.aklfgn.qianyi.base.BaseActivity
import com.zennerio.aklfgn.qianyi.adapter.VideoListAdapter
import com.zennerio.aklfgn.qianyi.entity.MediaModel
import com.zennerio.aklfgn.qianyi.entity.RxFFmpegMediaInfo
import com.zennerio.aklfgn.qianyi.util.MediaUtils
import com.zennerio.aklfgn.qianyi.util.NameUtils
import com.zennerio.aklfgn.qianyi.util.PermissionUtils
import com.zennerio.aklfgn.qianyi.util.VideoCompressTask
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_compress_vid.*

class CompressVidActivity : BaseActivity(), VideoCompressTask.CompressListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_compress_vid
    }

    // Task for the video currently being compressed; each compressVideo call replaces it, so
    // onDestroy can reach only the latest one.
    private var disposable: VideoCompressTask? = null
    private lateinit var videos: ArrayList<MediaModel>
    // Together with failCount this is compared with videos.size to detect the end of the batch;
    // neither counter is ever reset.
    private var successCount: Int = 0
    private var failCount: Int = 0
    private lateinit var adapter: VideoListAdapter
    // True between touch start and touch stop on the playback bar, so the polling ticks do not
    // overwrite the position the user is dragging to.
    private var seeking: Boolean = false
    // Set when the save action runs and cleared by showResultDialog; handleExit reads it to decide
    // whether to ask before leaving.
    private var compressing: Boolean = false
    // Index of the video being compressed and also the adapter row that receives progress updates.
    private var compressIndex: Int = 0
    private val progressHandler = ProgressHandler()
    // Stays at 0.5 until the user moves a slider; each slider maps its progress to 10 plus
    // progress, divided by 100.
    private var pixelScale = 0.5f
    private var qualityScale = 0.5f

    override fun initView() {
        topbar.setTitle("视频压缩")
        topbar.addLeftBackImageButton().setOnClickListener {
            handleExit()
        }

        // A missing or empty extra closes the screen, and the return skips the rest of setup, so
        // `videos` and `adapter` are never read uninitialised here.
        val list = intent.getParcelableArrayListExtra<MediaModel>("VIDS")
        if (list == null || list.isEmpty()) {
            Toast.makeText(this, "视频错误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        videos = list

        adapter = VideoListAdapter(videos)
        adapter.setOnItemClickListener { _, _, position -> loadVideo(position) }
        recycler_compress_vid.apply {
            layoutManager = LinearLayoutManager(this@CompressVidActivity, RecyclerView.HORIZONTAL, false)
            adapter = this@CompressVidActivity.adapter
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        bindListeners()
        loadVideo(0)

        initData()
        loadAd(adView)
    }

    @SuppressLint("SetTextI18n")
    private fun bindListeners() {
        // After playback ends, the video returns to the frame at 100 ms and the bar resets to
        // zero.
        video_view.setOnCompletionListener {
            startButton.setImageResource(R.mipmap.ic_video_play)
            video_view.seekTo(100)
            sb_video.progress = 0
        }

        startButton.setOnClickListener {
            if (video_view.isPlaying) {
                video_view.pause()
                startButton.setImageResource(R.mipmap.ic_video_play)
            } else {
                video_view.start()
                startButton.setImageResource(R.mipmap.ic_video_pause)
                // Starts the polling loop, which stops on its own once the player is no longer
                // playing.
                progressHandler.postTick()
            }
        }

        sb_video.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_video_time_start.text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // The seek happens only when the user releases the bar; while dragging, only the
                // time label follows the bar.
                video_view.seekTo(sb_video.progress)
            }
        })

        sb_pixel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Example: progress 40 gives 50%, so pixelScale becomes 0.5. Progress 0 gives 10%,
                // which is the lowest scale.
                val value = 10 + progress
                pixelScale = value / 100f
                tv_pixel.text = "$value%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        sb_quality.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val value = 10 + progress
                qualityScale = value / 100f
                tv_quality.text = "$value%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        qib_save.setOnClickListener {
            PermissionUtils.requestPermissions(this, object : PermissionUtils.OnGranted {
                override fun onGranted() {
                    // The sliders and save button are locked for the rest of the batch, so every
                    // video uses the same scales and no second batch can start.
                    sb_pixel.isEnabled = false
                    sb_pixel.alpha = 0.5f
                    sb_quality.isEnabled = false
                    sb_quality.alpha = 0.5f
                    qib_save.isEnabled = false
                    Toast.makeText(this@CompressVidActivity, "开始压缩", Toast.LENGTH_SHORT).show()
                    compressing = true
                    compressVideo(videos[compressIndex].path)
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadVideo(position: Int) {
        if (video_view.isPlaying) {
            video_view.pause()
        }
        // The playback bar max is set to durationV, so the bar works in the same milliseconds as
        // the player's currentPosition.
        val model = videos[position]
        video_view.setVideoPath(model.path)
        video_view.seekTo(100)
        sb_video.progress = 0
        sb_video.max = model.durationV.toInt()
        tv_video_time_end.text = model.duration
        tv_compress_vid_info.text = model.width.toString() + "x" + model.height.toString() + "  " + model.size
    }

    private fun compressVideo(path: String) {
        // The source bitrate is read from this media info, so each file's target bitrate depends
        // on its own source.
        val info = RxFFmpegMediaInfo(path)
        info.print()
        val outputPath = App.getContext().videoDir + "/" + NameUtils.getRandomName() + ".mp4"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(path)
        // Scale both dimensions by the chosen factor, rounded down to even sizes
        commands.append("-vf")
        // Example: a 1920x1080 input at 0.5 gives trunc(480)*2 = 960 and trunc(270)*2 = 540. At
        // 0.33, the height 1080 gives trunc(178.2)*2 = 356.
        commands.append("scale=trunc(iw*$pixelScale/2)*2:trunc(ih*$pixelScale/2)*2")
        commands.append("-b:v")
        // The target bitrate is the source bitrate times qualityScale, written as a float followed
        // by " k".
        commands.append("${info.bitRate * qualityScale} k")
        commands.append(outputPath)
        // If starting the job throws, onError runs directly, so the video counts as failed and the
        // batch moves on to the next one.
        try {
            // A new task for each video, with this activity as its listener, so its callbacks
            // drive the rest of the batch.
            disposable = VideoCompressTask(this)
            disposable!!.setListener(this)
            disposable!!.setOutputPath(outputPath)
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands.build())
                    .subscribe(disposable)
        } catch (e: Exception) {
            e.printStackTrace()
            onError(e.message, outputPath)
        }
    }

    override fun onProgress(progress: Int) {
        super.onProgress(progress)
        // Only positive progress values reach the adapter, and they go to the row at
        // compressIndex.
        if (progress > 0) {
            adapter.updateProgress(compressIndex, progress)
        }
    }

    override fun onSuccess(path: String) {
        MediaUtils.onSaveSucceeded(this, path)
        // 100 marks the row as finished; onError uses -100 to mark a failed row.
        adapter.updateProgress(compressIndex, 100)
        successCount++
        if (successCount + failCount == videos.size) {
            showResultDialog()
        } else {
            // The index advances only when videos remain, and the bounds check also guards the
            // call that starts the next job.
            compressIndex++
            if (compressIndex < videos.size) {
                compressVideo(videos[compressIndex].path)
            }
        }
    }

    override fun onError(message: String?, path: String) {
        // The failed output path is passed on so MediaUtils can handle the partial file.
        MediaUtils.onSaveFailed(this, path)
        adapter.updateProgress(compressIndex, -100)
        failCount++
        if (successCount + failCount == videos.size) {
            showResultDialog()
        } else {
            compressIndex++
            if (compressIndex < videos.size) {
                compressVideo(videos[compressIndex].path)
            }
        }
    }

    private fun showResultDialog() {
        // Clearing the flag first lets a later back press exit without the confirmation dialog.
        compressing = false
        QMUIDialog.MessageDialogBuilder(this)
                .setMessage("压缩结束，" + successCount + "个压缩成功，" + failCount + "压缩失败!")
                .addAction("确定", DismissListener)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .show()
    }

    override fun onDestroy() {
        // Disposes the task of the video being compressed, if any, before the activity is
        // destroyed.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        if (video_view.isPlaying) {
            // Stores the playback position in the bar so onResume can seek back to it.
            sb_video.progress = video_view.currentPosition
            video_view.pause()
            startButton.setImageResource(R.mipmap.ic_video_play)
        }
        super.onPause()
    }

    override fun onResume() {
        // A bar at zero means playback was never moved or was reset, so the 100 ms preview frame
        // is shown again.
        if (sb_video.progress == 0) {
            video_view.seekTo(100)
        } else {
            video_view.seekTo(sb_video.progress)
        }
        super.onResume()
    }

    override fun handleExit() {
        // Confirming closes the activity with finish() and does not wait for the running job.
        if (compressing) {
            QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("正在压缩视频，确定要退出吗？")
                    .addAction("取消", CancelListener)
                    .addAction("确定", object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog, index: Int) {
                            dialog.dismiss()
                            finish()
                        }
                    })
                    .show()
        } else {
            super.handleExit()
        }
    }

    // Keeps the seek bar in step with playback while the video is playing
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {

        fun postTick() {
            sendEmptyMessage(0)
        }

        /**
         * While playing, each tick schedules the next one 50 ms later. Once playback stops, the
         * loop ends and the play icon is restored.
         */
        override fun handleMessage(msg: Message) {
            if (video_view.isPlaying) {
                if (!seeking) {
                    sb_video.progress = video_view.currentPosition
                }
                postDelayed(tickRunnable, 50)
            } else {
                startButton.setImageResource(R.mipmap.ic_video_play)
            }
        }

        /**
         * Posting this runnable re-enters postTick, so every tick passes through handleMessage
         * again.
         */
        private val tickRunnable = Runnable {
            postTick()
        }
    }

    // Used by the result dialog; it only closes the dialog.
    private object DismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    // The cancel action of the exit dialog closes the dialog and leaves compression running.
    private object CancelListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }
}
