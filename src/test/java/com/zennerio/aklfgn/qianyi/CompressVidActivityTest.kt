/*
 * Drives CompressVidActivity under Robolectric, using videos made or probed by the host's ffmpeg
 * tools. Helpers build the activity from paths, click views while running the main looper, grant
 * storage permissions and poll for the result dialog. StartCompressVid runs one compression set by
 * system properties. CompressVidActivityTest checks loading, playback, sliders, compression and
 * leaving.
 */
package com.zennerio.aklfgn.qianyi

import android.Manifest.permission.*
import android.app.*
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.zennerio.aklfgn.qianyi.activity.CompressVidActivity
import com.zennerio.aklfgn.qianyi.entity.*
import com.zennerio.aklfgn.qianyi.util.*
import kotlinx.android.synthetic.main.activity_compress_vid.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

// The start that README.md gives.
@RunWith(RobolectricTestRunner::class)
class StartCompressVid {

    @Test
    fun start() {
        // The device's shared storage, kept after the run.
        ShadowEnvironment.setExternalStoragePublicDirectory(File("target/storage").absoluteFile.toPath())
        // The videos property is a comma-separated path list; pixel and quality, when given, set
        // the sliders before saving.
        with(open(*System.getProperty("videos").split(",").toTypedArray()).get()) {
            System.getProperty("pixel")?.let { sb_pixel.progress = it.toInt() }
            System.getProperty("quality")?.let { sb_quality.progress = it.toInt() }
            // Save first asks for permissions, so the run starts only once allow answers.
            click(qib_save)
            allow(this)
        }
        println(awaitDialog().message())
        ShadowMediaScannerConnection.getSavedPaths().forEach { println("$it ${File(it).length()} bytes") }
    }
}

/**
 * setup() takes the activity through create, start and resume, with the models passed in as the
 * VIDS extra.
 */
fun open(vararg paths: String) = Robolectric.buildActivity(CompressVidActivity::class.java,
        Intent().putParcelableArrayListExtra("VIDS", ArrayList(paths.map { model(it) }))).setup()

// A video's model as the picker reads it; a missing file gives zeros.
fun model(path: String): MediaModel {
    // The probe's numbers are read as width, height, then duration, and three zeros pad a failed
    // probe. A 2-second 320x240 file gives 320, 240 and 2.0, so 2000 ms and "00:02".
    val (width, height, seconds) = ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries",
            "stream=width,height:format=duration", "-of", "csv=p=0", path).start().inputStream.reader().readText()
            .split(',', '\n').mapNotNull { it.toDoubleOrNull() } + listOf(0.0, 0.0, 0.0)
    val ms = (seconds * 1000).toInt()
    return MediaModel(path, MediaUtils.formatTime(ms), ms.toLong(), width.toInt(), height.toInt(), "${File(path).length() / 1024}KB")
}

fun click(view: View) {
    view.performClick()
    // performClick may post work, and idling the main looper runs it before the next check.
    shadowOf(getMainLooper()).idle()
}

// The user allows both storage permissions.
fun allow(activity: Activity) {
    shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    // Grants both permissions in the shadow, then delivers two results of 0, which is
    // PERMISSION_GRANTED, as the system would after its dialog.
    activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf(0, 0))
}

fun awaitDialog(): Dialog {
    // Polls up to 1200 times with 100 ms pauses, about two minutes, running the main looper so
    // that posted results can raise the dialog.
    repeat(1200) {
        shadowOf(getMainLooper()).idle()
        ShadowDialog.getLatestDialog()?.let { return it }
        Thread.sleep(100)
    }
    error("no result dialog")
}

// The last view whose text holds this: actions follow the message.
fun Dialog.view(text: String) = ArrayList<View>().also {
    window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
}.last()

// Only the message speaks of compressing.
fun Dialog.message() = (view("压缩") as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class CompressVidActivityTest {

    // Makes a test-pattern MP4 of the given size and length at 2000 kb/s in a temp file, waiting
    // for ffmpeg to finish.
    private fun video(size: String, seconds: Int) = File.createTempFile("video", ".mp4").path.also {
        ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=$size:duration=$seconds", "-b:v", "2000k", "-y", it).start().waitFor()
    }

    private fun Activity.icon() = shadowOf(startButton.drawable).createdFromResId

    @Test
    fun opensTheFirstVideoOrClosesWithoutVideos() {
        with(open(video("320x240", 2), video("160x120", 1)).get()) {
            // Expects the seek bar max to equal the first video's length in ms, the info text to
            // start with its size, one row per video and one view in the ad slot.
            assertEquals(2000, sb_video.max)
            assertTrue(tv_compress_vid_info.text.startsWith("320x240  "))
            assertEquals(2, recycler_compress_vid.childCount)
            assertEquals(1, adView.childCount)
        }
        assertTrue(open().get().isFinishing)
        assertEquals("视频错误！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAVideoLoadsIt() = with(open(video("320x240", 2), video("160x120", 1)).get()) {
        click(recycler_compress_vid.getChildAt(1))
        assertTrue(tv_compress_vid_info.text.startsWith("160x120  "))
    }

    @Test
    fun playFollowsSeeksAndRestarts() = with(open(video("320x240", 5)).get()) {
        click(startButton)
        assertEquals(R.mipmap.ic_video_pause, icon())
        video_view.seekTo(1500)
        // Idling 60 ms of main-looper time is expected to let the seek bar follow the player to
        // 1500.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60))
        assertEquals(1500, sb_video.progress)
        sb_video.progress = 3000
        // It is ending the drag, not setting the progress, that seeks the player.
        shadowOf(sb_video).onSeekBarChangeListener.onStopTrackingTouch(sb_video)
        assertEquals(3000, video_view.currentPosition)
        shadowOf(video_view).onCompletionListener.onCompletion(null)
        // After completion the player is expected back at 100 ms, with the play icon shown.
        assertEquals(100, video_view.currentPosition)
        assertEquals(R.mipmap.ic_video_play, icon())
    }

    @Test
    fun pauseAndResumeKeepThePosition() {
        val controller = open(video("320x240", 5))
        with(controller.get()) {
            click(startButton)
            video_view.seekTo(2500)
            // Pausing must stop playback, and the later seek to 0 checks that resume restores the
            // saved 2500.
            controller.pause()
            assertFalse(video_view.isPlaying)
            video_view.seekTo(0)
            controller.resume()
            assertEquals(2500, video_view.currentPosition)
        }
    }

    @Test
    fun slidersShowTenToHundredPercent() = with(open(video("320x240", 1)).get()) {
        // Expects the slider ends, progress 0 and 90, to read 10% and 100%.
        sb_pixel.progress = 0
        sb_quality.progress = 90
        assertEquals("10%", tv_pixel.text)
        assertEquals("100%", tv_quality.text)
    }

    @Test
    fun compressesEachVideoAndGoesOnPastAFailure() {
        val source = video("1366x768", 1)
        // The missing first path fails while the second one compresses, so the dialog counts one
        // of each.
        with(open("/missing.mp4", source).get()) {
            click(qib_save)
            allow(this)
            assertEquals("开始压缩", ShadowToast.getTextOfLatestToast())
            assertFalse(qib_save.isEnabled)
            assertEquals("压缩结束，1个压缩成功，1压缩失败!", awaitDialog().message())
            // Exactly one file is scanned, and it is the only file in the output folder, so the
            // failed run left nothing behind.
            val output = ShadowMediaScannerConnection.getSavedPaths().single()
            assertEquals(listOf(output), File(App.getContext().videoDir).listFiles()!!.map { it.path })
            // At default slider settings, 1366x768 is expected to come out as 682x384, with a bit
            // rate below the source's.
            assertEquals(682 to 384, model(output).let { it.width to it.height })
            assertTrue(RxFFmpegMediaInfo(output).bitRate < RxFFmpegMediaInfo(source).bitRate)
            assertTrue((recycler_compress_vid.getChildAt(1) as TextView).text.endsWith("压缩成功"))
        }
    }

    @Test
    fun leavingAsksWhileCompressing() {
        val controller = open(video("1366x768", 2))
        with(controller.get()) {
            // Allowed before, so the tap starts at once.
            allow(this)
            click(qib_save)
            val task = CompressVidActivity::class.java.getDeclaredField("disposable")
                    .apply { isAccessible = true }.get(this) as VideoCompressTask
            onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("正在压缩视频，确定要退出吗？", dialog.message())
            // Cancel keeps the activity open, and confirming after the second back press finishes
            // it.
            click(dialog.view("取消"))
            assertFalse(isFinishing)
            onBackPressed()
            click(ShadowDialog.getLatestDialog().view("确定"))
            assertTrue(isFinishing)
            // Waits until the run has started its process; the assertion then expects that ending
            // the activity kills it, giving a nonzero exit code.
            while (task.process == null) Thread.sleep(10)
            controller.pause().stop().destroy()
            assertNotEquals(0, task.process!!.waitFor())
        }
        with(open(video("320x240", 1)).get()) {
            click(topbar.findViewById(com.qmuiteam.qmui.R.id.qmui_topbar_item_left_back)!!)
            assertTrue(isFinishing)
        }
    }
}
