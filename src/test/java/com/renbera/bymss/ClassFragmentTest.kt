/*
 * Drives the performance screen through its views: the system volume slider, the format and
 * quality segments and their effect on the next recording, the microphone and speaker pickers, the
 * piano launcher, the saved-recording list and the feed ad. List tests first save recordings from
 * the record screen with saveTwo, which stamps their MediaStore rows. They then open the
 * performance screen so it builds its list from those rows. Every perform() builds a new fragment,
 * so these tests also check what the screen restores on re-entry.
 */
package com.renbera.bymss

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.bymss.performance.PianoActivity
import com.renbera.bymss.splash.SerialConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ClassFragmentTest : AppTest() {

    private fun perform() = click(R.id.tv_tab_perform)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun rowText(position: Int, id: Int) = row(R.id.rv_record_list, position).findViewById<TextView>(id).text.toString()

    private fun clickRow(position: Int, id: Int) = click(row(R.id.rv_record_list, position).findViewById<View>(id))

    /** Moves a SeekBar one step with the arrow keys, as a user does. */
    private fun step(seekBar: SeekBar, right: Boolean) {
        // A key event counts as a user change, so listeners that ignore fromUser false react to
        // it, unlike setting progress in code.
        val code = if (right) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        seekBar.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        idle()
    }

    /** Saves two recordings from the record screen and opens the performance screen; returns their files, oldest first. */
    private fun saveTwo(): List<File> {
        repeat(2) {
            record(byteArrayOf(it.toByte()))
            click(R.id.tv_save)
        }
        val files = mutableListOf<File>()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Sorting by _id lists the saves oldest first; column 1 is DATA, the file path.
        activity.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA), null, null, "_id")!!.use {
            while (it.moveToNext()) {
                files += File(it.getString(1))
                // Robolectric's media provider leaves date_modified empty, where a device stamps it.
                val stamp = ContentValues().apply { put(MediaStore.Audio.Media.DATE_MODIFIED, 1_800_014_400L + it.position) }
                // it.position is 0 and then 1, so the later save gets a stamp one second larger.
                activity.contentResolver.update(ContentUris.withAppendedId(uri, it.getLong(0)), stamp, null, null)
            }
        }
        perform()
        return files
    }

    @Test
    fun volumeSliderShowsAndSetsTheMusicStream() {
        perform()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The labels show the music stream's maximum and current volume as the shadow AudioManager
        // reports them.
        assertEquals("15", text(R.id.tv_max_volume))
        assertEquals("0", text(R.id.tv_volume))
        val slider = view<SeekBar>(R.id.sb_volume)
        // Setting progress in code updates the label but leaves the stream volume at 0. Only the
        // key step, a user change, moves the stream to 6.
        slider.progress = 5
        assertEquals("5", text(R.id.tv_volume))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        step(slider, right = true)
        assertEquals("6", text(R.id.tv_volume))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun formatAndQualityAreSavedRestoredAndUsedByTheNextRecording() {
        perform()
        click(R.id.tv_format_wav)
        assertEquals("已切换为 WAV 格式", toast())
        click(R.id.tv_quality_normal)
        assertEquals("已切换为 普通 音质", toast())
        val toasts = ShadowToast.shownToastCount()

        // Leaving and re-entering rebuilds the fragment. The toast count shows that restoring the
        // choices raises no toast. The loop then checks that each chosen segment has the selected
        // drawable and white text while the other is gray.
        click(R.id.tv_tab_record)
        perform()
        assertEquals(toasts, ShadowToast.shownToastCount())
        for ((chosen, other) in listOf(R.id.tv_format_wav to R.id.tv_format_mp3, R.id.tv_quality_normal to R.id.tv_quality_high)) {
            assertEquals(R.drawable.shape_segment_selected, shadowOf(view<View>(chosen).background).createdFromResId)
            assertEquals(Color.WHITE, view<TextView>(chosen).currentTextColor)
            assertEquals(Color.parseColor("#666666"), view<TextView>(other).currentTextColor)
        }

        // The defaults asserted in HomePageFragmentTest are .mp3, 128000 and 44100. WAV with 普通
        // quality instead gives a .wav path, 64000 bit/s and 22050 Hz.
        click(R.id.tv_tab_record)
        grantMic()
        click(R.id.fl_record)
        val recorder = recorder()
        assertTrue(recorder.outputPath.endsWith(".wav"))
        assertEquals(64000, recorder.audioEncodingBitRate)
        assertEquals(22050, recorder.audioSamplingRate)
    }

    @Test
    fun microphoneAndSpeakerListsSetTheirRows() {
        perform()
        // Each picker row's first child is its label, which starts as the device model for the
        // microphone.
        val mic = view<LinearLayout>(R.id.ll_mic).getChildAt(0) as TextView
        assertEquals(Build.MODEL, mic.text)
        for ((row, message) in listOf(R.id.ll_mic to "已切换麦克风: ", R.id.ll_speaker to "已切换扬声器: ")) {
            click(row)
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(3, dialog.items.size)
            // Item 2, the third of three, must become the row's label and follow the row's toast
            // prefix.
            dialog.clickOnItem(2)
            idle()
            val chosen = dialog.items[2].toString()
            assertEquals(chosen, (view<LinearLayout>(row).getChildAt(0) as TextView).text)
            assertEquals(message + chosen, toast())
        }
    }

    @Test
    fun pianoOpensOnceAndItsKeysPlayTheirNotes() {
        perform()
        // Both taps come at the same paused clock time. Only one start may reach the activity, as
        // the second nextStartedActivity read returning null shows.
        click(R.id.ll_gang)
        click(R.id.ll_gang)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PianoActivity::class.java.name, started.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Robolectric records the intent but launches nothing, so the piano is built from that
        // intent here.
        val piano = Robolectric.buildActivity(PianoActivity::class.java, started).setup().get()
        val written = java.io.ByteArrayOutputStream()
        // The listener receives the bytes written to an AudioTrack, here the whole tone buffer of
        // one tap.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> written.write(bytes) }
        val keys = piano.findViewById<LinearLayout>(R.id.ll_keys)
        assertEquals(7, keys.childCount)
        // Child 5 is the sixth NOTES entry, A, at 440 Hz.
        val a = keys.getChildAt(5) as TextView
        assertEquals("A", a.text)
        a.performClick()
        val samples = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var rises = 0
        // Counts rises through zero, one per cycle after the first. 0.4 s at 440 Hz gives about
        // 175 rises in 17640 samples, and 175 * 44100 / 17640 = 437.5, inside the 5 Hz tolerance.
        for (i in 1 until samples.limit()) if (samples[i - 1] < 0 && samples[i] >= 0) rises++
        assertEquals(440.0, rises * 44100.0 / samples.limit(), 5.0)
    }

    @Test
    fun savedRecordingsAreListedNewestFirst() {
        perform()
        assertEquals(View.VISIBLE, view<View>(R.id.tv_empty_record).visibility)
        click(R.id.tv_tab_record)
        val files = saveTwo()
        assertEquals(View.GONE, view<View>(R.id.tv_empty_record).visibility)
        assertEquals(2, view<RecyclerView>(R.id.rv_record_list).adapter!!.itemCount)
        // Row 0 holds the later save, files[1], and row 1 the earlier one. Names are matched by
        // the part before the extension.
        assertTrue(files[1].name.startsWith(rowText(0, R.id.tv_name).substringBefore('.')))
        assertTrue(files[0].name.startsWith(rowText(1, R.id.tv_name).substringBefore('.')))
        // The date label is two digits, a colon, two digits, a middle dot, then the day taken from
        // the stamp saveTwo wrote.
        assertTrue(rowText(0, R.id.tv_date).matches(Regex("\\d\\d:\\d\\d · 2027-01-15")))
    }

    @Test
    fun rowsPlayPauseResumeAndHandOver() {
        saveTwo()
        clickRow(0, R.id.tv_play)
        // players.last() is the player the tap created; resuming later must reuse it rather than
        // make another.
        val first = players.last()
        assertTrue(first.isPlaying)
        assertEquals("暂停", rowText(0, R.id.tv_play))
        clickRow(0, R.id.tv_play)
        assertFalse(first.isPlaying)
        assertEquals("播放", rowText(0, R.id.tv_play))
        clickRow(0, R.id.tv_play)
        assertTrue(first.isPlaying)
        assertEquals(first, players.last())

        clickRow(1, R.id.tv_play)
        // Playing another row releases the first player (END) and relabels both rows.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertEquals("播放", rowText(0, R.id.tv_play))
        assertEquals("暂停", rowText(1, R.id.tv_play))
        // Past the 60 000 ms duration from AppTest, completion turns the label back to 播放.
        idle(61_000)
        assertEquals("播放", rowText(1, R.id.tv_play))
    }

    @Test
    fun rowEffectAndSlidersApplyToThePlayingRowOnly() {
        saveTwo()
        val slider = { id: Int -> row(R.id.rv_record_list, 0).findViewById<SeekBar>(id) }
        // Pitch set before play must already apply when playback starts.
        repeat(5) { step(slider(R.id.sb_pitch), right = true) }
        clickRow(0, R.id.tv_play)
        val player = players.last()
        assertEquals(1.5f, params(player).pitch, 0.001f)

        // Moves after play must reach the player already playing, without creating a new one.
        repeat(11) { step(slider(R.id.sb_pitch), right = false) }
        assertEquals(0.7f, params(player).pitch, 0.001f)
        repeat(10) { step(slider(R.id.sb_speed), right = false) }
        assertEquals(0.1f, params(player).speed, 0.001f)
        repeat(50) { step(slider(R.id.sb_row_volume), right = false) }
        assertEquals(0.5f, shadowOf(player).leftVolume)

        clickRow(0, R.id.tv_effect)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(15, dialog.items.size)
        // The preset replaces the slider values: 机器人音效 gives pitch 0.8 and speed 1.0.
        dialog.clickOnItem(dialog.items.indexOfFirst { it == "机器人音效" })
        idle()
        assertEquals("机器人音效", rowText(0, R.id.tv_effect))
        assertEquals(0.8f, params(player).pitch)
        assertEquals(1.0f, params(player).speed)

        // Changing the effect of row 1, which is not playing, leaves the playing player's pitch as
        // it was.
        clickRow(1, R.id.tv_effect)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(0.8f, params(player).pitch)
    }

    @Test
    fun deleteRemovesFileAndRowOrToastsWhenTheFileIsGone() {
        val files = saveTwo()
        // Row 1 is files[0], the older save, so its delete finds no file and must toast 删除失败 and
        // keep both rows.
        files[0].delete()
        clickRow(1, R.id.tv_delete)
        assertEquals("删除失败", toast())
        assertEquals(2, view<RecyclerView>(R.id.rv_record_list).adapter!!.itemCount)

        files[0].writeBytes(byteArrayOf(0))
        clickRow(0, R.id.tv_delete)
        assertEquals("已删除录音", toast())
        assertFalse(files[1].exists())
        assertEquals(View.GONE, view<View>(R.id.tv_empty_record).visibility)
        clickRow(0, R.id.tv_delete)
        assertFalse(files[0].exists())
        assertEquals(0, view<RecyclerView>(R.id.rv_record_list).adapter!!.itemCount)
        assertEquals(View.VISIBLE, view<View>(R.id.tv_empty_record).visibility)
    }

    @Test
    fun deletingARowKeepsThePlayingRowInStep() {
        // Two rounds of saveTwo give four recordings; only the list rows matter here.
        saveTwo()
        click(R.id.tv_tab_record)
        saveTwo()
        clickRow(0, R.id.tv_play)
        val deleted = players.last()
        // Deleting the playing row releases its player; the new row 0 then plays on a second
        // player.
        clickRow(0, R.id.tv_delete)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(deleted).state)
        clickRow(0, R.id.tv_play)
        assertTrue(players.last().isPlaying)
        assertEquals(2, players.size)

        clickRow(1, R.id.tv_play)
        val below = players.last()
        // Deleting the row above the playing one shifts it to row 0. That row must still read 暂停
        // and pause the same player on the next tap.
        clickRow(0, R.id.tv_delete)
        assertEquals("暂停", rowText(0, R.id.tv_play))
        clickRow(0, R.id.tv_play)
        assertFalse(below.isPlaying)
        assertEquals(below, players.last())
        clickRow(0, R.id.tv_play)
        idle(61_000)
        assertEquals("播放", rowText(0, R.id.tv_play))
    }

    @Test
    fun feedAdFillsItsContainerOnlyWithAdsOn() {
        perform()
        // With ads on, the feed ad adds one child to its container. With adFlag 0 and a rebuilt
        // screen, it adds none.
        assertEquals(1, view<ViewGroup>(R.id.feed_container).childCount)
        SerialConfig.adFlag = 0
        click(R.id.tv_tab_record)
        perform()
        assertEquals(0, view<ViewGroup>(R.id.feed_container).childCount)
    }
}
