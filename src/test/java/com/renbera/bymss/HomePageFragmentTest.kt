/*
 * Drives the record screen through its views: recording settings and the pulsing tile, a recorder
 * whose stop throws, the permission dialog, and effect taps. The effect cases cover no recording,
 * a free effect, one locked behind the reward dialog, and ads off. Preview playback and saving
 * into MediaStore are also covered. Playback checks read the PlaybackParams each new player was
 * last given, through AppTest's players and params.
 */
package com.renbera.bymss

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.renbera.bymss.splash.SerialConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** A recorder whose stop fails, as a device's does when recording stops right after it starts. */
@Implements(MediaRecorder::class)
class StopFailsShadowMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        throw RuntimeException("stop failed")
    }
}

class HomePageFragmentTest : AppTest() {

    private fun clickEffect(position: Int) = click(row(R.id.rv_effects, position))

    private fun style() = view<TextView>(R.id.tv_current_style).text.toString()

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun recordsWithTheDefaultSettingsAndPulsesTheTile() {
        val tile = view<View>(R.id.iv_record)
        var largest = 0f
        // Samples scaleX before each frame. idle(500) advances the clock so the pulse animation
        // runs, and the largest scale seen must pass 1.1.
        tile.viewTreeObserver.addOnPreDrawListener { largest = maxOf(largest, tile.scaleX); true }
        grantMic()
        click(R.id.fl_record)
        val recorder = recorder()
        assertEquals("开始录音", toast())
        // These are the defaults when nothing was chosen on the performance screen: microphone,
        // MPEG_4 with AAC, 128000 bit/s and 44100 Hz. The file goes in the external cache
        // directory under an .mp3 name.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.outputFormat)
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.audioEncoder)
        assertEquals(128000, recorder.audioEncodingBitRate)
        assertEquals(44100, recorder.audioSamplingRate)
        assertEquals(activity.externalCacheDir, File(recorder.outputPath).parentFile)
        assertTrue(recorder.outputPath.endsWith(".mp3"))
        idle(500)
        assertTrue(largest > 1.1f)

        click(R.id.fl_record)
        assertEquals("录音结束", toast())
        // Stopping must put the tile back to exactly its normal scale.
        assertEquals(1f, tile.scaleX)
    }

    @Test
    @Config(shadows = [StopFailsShadowMediaRecorder::class])
    fun aRecorderWhoseStopFailsIsStillReleased() {
        grantMic()
        click(R.id.fl_record)
        val recorder = recorder()
        // stop throws here, yet the screen must still report the end and release the recorder.
        click(R.id.fl_record)
        assertEquals("录音结束", toast())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
    }

    @Test
    fun withoutMicPermissionAsksFirst() {
        click(R.id.fl_record)
        assertEquals("需要麦克风权限", dialogText(R.id.tv_title).text)
        // The dialog's ok button requests RECORD_AUDIO. Robolectric does not answer, so the test
        // delivers the result to the activity itself.
        click(dialogText(R.id.ok))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("需要录音权限才能使用此功能", toast())

        // The second round grants the permission, and recording starts straight from the result
        // with no further tap.
        click(R.id.fl_record)
        click(dialogText(R.id.ok))
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals("开始录音", toast())
    }

    @Test
    fun effectsNeedARecording() {
        clickEffect(0)
        assertEquals("暂无录音，请点击图标开始录音", toast())
        assertTrue(players.isEmpty())
    }

    @Test
    fun freeEffectAppliesAtOnceAndRestartsPlayback() {
        record()
        // Effect 1 needs no ad even with ads on: it applies at once, names the style and sets
        // pitch 1.8 and speed 1.3.
        clickEffect(1)
        assertEquals("氦气音效", style())
        assertEquals(1.8f, params(players.last()).pitch)
        assertEquals(1.3f, params(players.last()).speed)
        // Choosing another effect releases the playing player (END) and starts a second one at
        // pitch 1.0.
        clickEffect(0)
        assertEquals(2, players.size)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertEquals(1.0f, params(players[1]).pitch)
    }

    @Test
    fun lockedEffectWaitsForTheRewardAd() {
        record()
        // Effect 3 is locked with adFlag 1. Cancel closes the dialog and changes nothing; ok then
        // applies 可爱萝莉音 with pitch 1.5 and speed 1.0.
        clickEffect(3)
        assertEquals("此功能需观看视频解锁", dialogText(R.id.tv_title).text)
        click(dialogText(R.id.cancel))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("无音效", style())
        assertTrue(players.isEmpty())

        clickEffect(3)
        click(dialogText(R.id.ok))
        assertEquals("可爱萝莉音", style())
        assertEquals(1.5f, params(players.last()).pitch)
        assertEquals(1.0f, params(players.last()).speed)
    }

    @Test
    fun withAdsOffEveryEffectAppliesAtOnce() {
        SerialConfig.adFlag = 0
        record()
        // With ads off, effect 4 applies at once and no dialog appears.
        clickEffect(4)
        assertEquals("低沉大叔音", style())
        assertEquals(0.6f, params(players.last()).pitch)
    }

    @Test
    fun previewPlaysTheRecordingAndASecondTapStops() {
        click(R.id.ll_preview)
        assertEquals("暂无录音，请点击图标开始录音", toast())
        record()
        // The first preview tap makes one player, left PREPARED; the second tap releases that same
        // player.
        click(R.id.ll_preview)
        assertEquals("开始播放", toast())
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.single()).state)
        click(R.id.ll_preview)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun saveCopiesTheRecordingIntoMusicBymss() {
        click(R.id.tv_save)
        assertEquals("请先录音", toast())
        grantMic()
        click(R.id.fl_record)
        click(R.id.tv_save)
        assertEquals("请先结束录音再保存", toast())
        val bytes = byteArrayOf(9, 8, 7, 6)
        // Known bytes let the saved copy be compared byte for byte.
        File(home().recordedFilePath).writeBytes(bytes)
        click(R.id.fl_record)

        click(R.id.tv_save)
        assertEquals("保存成功至 Music/Bymss", toast())
        activity.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE), null, null, null
        )!!.use {
            assertTrue(it.moveToNext())
            val path = it.getString(0)
            // The saved row points under Music/Bymss with a record_ name and an .mp3 extension and
            // is typed audio/mpeg. Its file must hold the recorded bytes unchanged.
            assertTrue(path, path.contains("Music/Bymss/record_") && path.contains(".mp3"))
            assertEquals("audio/mpeg", it.getString(1))
            assertArrayEquals(bytes, File(path).readBytes())
        }
    }
}
