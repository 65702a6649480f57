/*
 * Builds seven equal-width white keys from NOTES at creation and plays each key as a 0.4 s sine
 * tone through a static AudioTrack. The activity holds one track at a time: it releases the
 * previous one on each tap and the last one on destroy.
 */
package com.renbera.bymss.performance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.renbera.bymss.R
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/** One octave of white keys, C4 to B4; a tap plays the key's note as a short sine tone. */
class PianoActivity : Activity() {

    private var audioTrack: AudioTrack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_piano)
        val keys = findViewById<LinearLayout>(R.id.ll_keys)
        for ((note, frequency) in NOTES) {
            val key = TextView(this).apply {
                text = note
                gravity = Gravity.CENTER or Gravity.BOTTOM
                setBackgroundColor(Color.WHITE)
                setTextColor(Color.BLACK)
                setOnClickListener { play(frequency) }
            }
            // Width 0 with weight 1 splits the row evenly among the seven keys; the 1-pixel side
            // margins leave thin gaps between them.
            keys.addView(key, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(1, 0, 1, 0)
            })
        }
    }

    private fun play(frequency: Double) {
        // 44100 * 4 / 10 = 17640 samples, which is 0.4 s of audio, or 35280 bytes at two bytes per
        // sample.
        val samples = SAMPLE_RATE * 4 / 10
        // 16-bit little-endian PCM at half scale.
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val value = (sin(2 * PI * frequency * i / SAMPLE_RATE) * Short.MAX_VALUE / 2).toInt()
            // Low byte first, then the high byte. shr keeps the sign, so -1 becomes 0xFF, 0xFF.
            // Peaks reach about 16383, half of Short.MAX_VALUE.
            pcm[2 * i] = value.toByte()
            pcm[2 * i + 1] = (value shr 8).toByte()
        }
        // Releasing first stops any note still sounding, so a new tap cuts the previous tone off.
        audioTrack?.release()
        @Suppress("DEPRECATION")
        audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, pcm.size, AudioTrack.MODE_STATIC
        ).apply {
            write(pcm, 0, pcm.size)
            play()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        audioTrack?.release()
        audioTrack = null
    }

    /**
     * NOTES holds (label, Hz) pairs computed once. C at -9 semitones gives 440 * 2^(-9/12) ≈ 261.6
     * Hz; A gives exactly 440 Hz.
     */
    companion object {
        private const val SAMPLE_RATE = 44100

        /** Each key's semitones from A4 (440 Hz), in equal temperament. */
        private val NOTES = listOf("C" to -9, "D" to -7, "E" to -5, "F" to -4, "G" to -2, "A" to 0, "B" to 2)
            .map { (note, semitones) -> note to 440 * 2.0.pow(semitones / 12.0) }

        fun start(context: Context) {
            context.startActivity(Intent(context, PianoActivity::class.java))
        }
    }
}
