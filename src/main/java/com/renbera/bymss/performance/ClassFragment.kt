/*
 * Shows a recordings screen: a volume slider bound to the music stream, MP3/WAV and quality
 * toggles saved in shared preferences, label-only microphone and speaker pickers, and a list of
 * recordings with play, delete and effect controls. onResume reloads the list from MediaStore, or
 * from a directory scan if that finds nothing, and the adapter's callbacks route taps back to
 * playRecord, deleteRecord and applyPlaybackParams. One MediaPlayer and currentPlayPosition form
 * shared state that playRecord, deleteRecord, onPause and onDestroyView keep in step with the
 * adapter's playing flags. A row's volume, pitch, speed and effect are turned into player settings
 * on start, on resume, and live while that row plays.
 */
package com.renbera.bymss.performance

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.renbera.bymss.R
import com.renbera.bymss.ad.AdUtil
import com.renbera.bymss.base.EngineFragment
import com.renbera.bymss.base.throttleClick
import com.renbera.bymss.databinding.FragmentClassBinding
import com.renbera.bymss.splash.SerialConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ClassFragment : EngineFragment<FragmentClassBinding>(R.layout.fragment_class) {

    /**
     * Stays null until initView builds it; every use goes through a safe call, so calls made
     * before then do nothing.
     */
    private var recordAdapter: RecordAdapter? = null
    /**
     * The single player for the screen; playRecord releases the old one before creating another,
     * so at most one recording is loaded at a time.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Adapter index of the row that owns mediaPlayer, or -1 when none does; it stays set while
     * paused, which is how playRecord tells a resume from a fresh start.
     */
    private var currentPlayPosition = -1

    override fun initData() {}

    override fun initView() {
        initVolumeControl()
        initDeviceSelectors()
        initRecordingSettings()

        binding.rvRecordList.layoutManager = LinearLayoutManager(requireContext())
        // Starts empty; rows arrive in onResume through updateData.
        recordAdapter = RecordAdapter(
            arrayListOf(),
            onDelete = { recordEntity, position ->
                deleteRecord(recordEntity.path, position)
            },
            onPlay = { recordEntity, position ->
                playRecord(recordEntity, position)
            },
            onEffectChanged = { recordEntity, position ->
                if (currentPlayPosition == position && mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    applyPlaybackParams(mediaPlayer!!, recordEntity)
                }
            }
        )
        binding.rvRecordList.adapter = recordAdapter
    }

    private fun initVolumeControl() {
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // The slider range equals the stream's own step count, so progress is the volume index
        // itself; a max of 15 gives positions 0 to 15.
        binding.sbVolume.max = maxVolume
        binding.sbVolume.progress = currentVolume
        binding.tvMaxVolume.text = maxVolume.toString()
        binding.tvVolume.text = currentVolume.toString()

        binding.sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                binding.tvVolume.text = progress.toString()
                // Only user drags write the stream volume; programmatic progress changes just
                // refresh the label. Flag 0 asks for no system volume UI.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // The feed ad is requested only when adFlag is exactly 1.
        if (SerialConfig.adFlag == 1) {
            AdUtil.requestFeedsAd(requireActivity(), binding.feedContainer)
        }
    }

    private fun initRecordingSettings() {
        val prefs = requireContext().getSharedPreferences("RecordingSettings", Context.MODE_PRIVATE)
        // Both settings default to true when nothing is saved, so a first launch shows MP3 and
        // high quality.
        val isMp3 = prefs.getBoolean("isMp3", true)
        val isHighQuality = prefs.getBoolean("isHighQuality", true)
        
        // save = false repaints the toggles without writing the values back or showing a toast.
        selectFormat(isMp3, save = false)
        selectQuality(isHighQuality, save = false)
    }

    private fun initDeviceSelectors() {
        // Recording Format
        binding.tvFormatMp3.setOnClickListener { selectFormat(true) }
        binding.tvFormatWav.setOnClickListener { selectFormat(false) }
        
        // Quality
        binding.tvQualityHigh.setOnClickListener { selectQuality(true) }
        binding.tvQualityNormal.setOnClickListener { selectQuality(false) }

        // Microphone
        val micDevices = arrayOf(Build.MODEL, "内置麦克风", "外接声卡")
        // 初始化第一个设备为当前设备型号
        val firstChild = binding.llMic.getChildAt(0)
        if (firstChild is TextView) {
            firstChild.text = micDevices[0]
        }
        
        binding.llMic.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("选择麦克风设备")
                .setItems(micDevices) { _, which ->
                    val selectedMic = micDevices[which]
                    if (firstChild is TextView) {
                        firstChild.text = selectedMic
                    }
                    Toast.makeText(requireContext(), "已切换麦克风: $selectedMic", Toast.LENGTH_SHORT).show()
                }
                .show()
        }

        // Speaker
        val speakerDevices = arrayOf("earpods", "系统默认", "蓝牙音箱")
        binding.llSpeaker.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("选择扬声器设备")
                .setItems(speakerDevices) { _, which ->
                    val selectedSpeaker = speakerDevices[which]
                    // Unlike the microphone row, the speaker label view is looked up each time an
                    // item is picked; again only the label and a toast change.
                    val firstChild = binding.llSpeaker.getChildAt(0)
                    if (firstChild is TextView) {
                        firstChild.text = selectedSpeaker
                    }
                    Toast.makeText(requireContext(), "已切换扬声器: $selectedSpeaker", Toast.LENGTH_SHORT).show()
                }
                .show()
        }

        // Gang Button
        binding.llGang.throttleClick {
            PianoActivity.start(requireActivity())
        }
    }

    /**
     * The chosen side gets the selected drawable and white text, the other a transparent
     * background and grey text; save writes the preference and toasts, and is false only when
     * restoring.
     */
    private fun selectFormat(isMp3: Boolean, save: Boolean = true) {
        if (isMp3) {
            binding.tvFormatMp3.setBackgroundResource(R.drawable.shape_segment_selected)
            binding.tvFormatMp3.setTextColor(Color.WHITE)
            binding.tvFormatWav.setBackgroundResource(android.R.color.transparent)
            binding.tvFormatWav.setTextColor(Color.parseColor("#666666"))
        } else {
            binding.tvFormatWav.setBackgroundResource(R.drawable.shape_segment_selected)
            binding.tvFormatWav.setTextColor(Color.WHITE)
            binding.tvFormatMp3.setBackgroundResource(android.R.color.transparent)
            binding.tvFormatMp3.setTextColor(Color.parseColor("#666666"))
        }
        
        if (save) {
            requireContext().getSharedPreferences("RecordingSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("isMp3", isMp3).apply()
            Toast.makeText(requireContext(), if (isMp3) "已切换为 MP3 格式" else "已切换为 WAV 格式", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same segment logic as selectFormat, kept under the isHighQuality key.
     */
    private fun selectQuality(isHigh: Boolean, save: Boolean = true) {
        if (isHigh) {
            binding.tvQualityHigh.setBackgroundResource(R.drawable.shape_segment_selected)
            binding.tvQualityHigh.setTextColor(Color.WHITE)
            binding.tvQualityNormal.setBackgroundResource(android.R.color.transparent)
            binding.tvQualityNormal.setTextColor(Color.parseColor("#666666"))
        } else {
            binding.tvQualityNormal.setBackgroundResource(R.drawable.shape_segment_selected)
            binding.tvQualityNormal.setTextColor(Color.WHITE)
            binding.tvQualityHigh.setBackgroundResource(android.R.color.transparent)
            binding.tvQualityHigh.setTextColor(Color.parseColor("#666666"))
        }
        
        if (save) {
            requireContext().getSharedPreferences("RecordingSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("isHighQuality", isHigh).apply()
            Toast.makeText(requireContext(), if (isHigh) "已切换为 高清 音质" else "已切换为 普通 音质", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so files added or removed while away show up on return; the
        // list and the empty label are toggled so exactly one is visible.
        val recordings = getRecordings()
        recordAdapter?.updateData(recordings)
        
        if (recordings.isNotEmpty()) {
            binding.rvRecordList.visibility = View.VISIBLE
            binding.tvEmptyRecord.visibility = View.GONE
        } else {
            binding.rvRecordList.visibility = View.GONE
            binding.tvEmptyRecord.visibility = View.VISIBLE
        }
    }

    /**
     * Three cases: tapping the playing row pauses it, tapping the paused row reapplies its
     * settings and resumes, and any other tap releases the old player, clears the old row's flag
     * and loads the new file.
     */
    private fun playRecord(record: RecordEntity, position: Int) {
        // Pausing keeps the player and currentPlayPosition, so the next tap on the same row takes
        // the resume branch below.
        if (currentPlayPosition == position && mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            recordAdapter?.updatePlayingState(position, false)
            return
        }

        try {
            if (currentPlayPosition == position && mediaPlayer != null) {
                // Changes made to the row while it was paused apply from here.
                applyPlaybackParams(mediaPlayer!!, record)
                mediaPlayer?.start()
                recordAdapter?.updatePlayingState(position, true)
                return
            }

            // The old player is released before a new one exists, and the previous row's playing
            // flag is cleared so two rows never show as playing.
            mediaPlayer?.release()
            mediaPlayer = null
            if (currentPlayPosition != -1) {
                recordAdapter?.updatePlayingState(currentPlayPosition, false)
            }

            // Held before loading, so a player that fails to load is released below.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(record.path)
                prepare()
                
                applyPlaybackParams(this, record)
                
                start()
                // Completion clears the row's flag and position but keeps the player until the
                // next fresh play or teardown.
                setOnCompletionListener {
                    recordAdapter?.updatePlayingState(currentPlayPosition, false)
                    currentPlayPosition = -1
                }
            }
            // Set only after load and start succeed; a failure goes to the catch, which leaves the
            // position at -1.
            currentPlayPosition = position
            recordAdapter?.updatePlayingState(position, true)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "播放失败", Toast.LENGTH_SHORT).show()
            mediaPlayer?.release()
            mediaPlayer = null
            recordAdapter?.updatePlayingState(position, false)
            currentPlayPosition = -1
        }
    }

    override fun onPause() {
        super.onPause()
        // The player and position are kept, so tapping the same row after returning resumes from
        // the paused point.
        mediaPlayer?.pause()
        if (currentPlayPosition != -1) {
            recordAdapter?.updatePlayingState(currentPlayPosition, false)
        }
    }

    private fun applyPlaybackParams(player: MediaPlayer, record: RecordEntity) {
        // Volume
        val volume = record.volumeProgress / 100f
        player.setVolume(volume, volume)

        // Pitch & Speed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val params = PlaybackParams()
            
            // For this effect name pitch and speed come from the row's own sliders; every other
            // name uses a fixed pair below.
            if (record.effectName == "原声") {
                // Progress 10 is neutral; each step above adds 0.1 and each step below removes
                // 0.05, so 15 gives 1.5, 4 gives 0.7 and 0 gives 0.5.
                val pitchMultiplier = if (record.pitchProgress == 10) 1f else {
                    val diff = record.pitchProgress - 10
                    1f + if (diff > 0) diff * 0.1f else diff * 0.05f
                }
                
                // Speed is progress over 10: 10 gives 1.0, 15 gives 1.5, and 0 gives 0, which the
                // next lines raise to 0.1.
                val speedMultiplier = record.speedProgress / 10f
                
                // Non-positive results are replaced by 0.1 before they reach the player.
                params.pitch = if (pitchMultiplier > 0) pitchMultiplier else 0.1f
                params.speed = if (speedMultiplier > 0) speedMultiplier else 0.1f
            } else {
                // 逻辑分支：根据不同的特效名称设置不同音频参数
                when (record.effectName) {
                    "低沉大叔音" -> {
                        params.pitch = 0.6f
                        params.speed = 1.0f
                    }
                    "可爱萝莉音" -> {
                        params.pitch = 1.5f
                        params.speed = 1.0f
                    }
                    "机器人音效" -> {
                        params.pitch = 0.8f
                        params.speed = 1.0f
                    }
                    "卡通人物音" -> {
                        params.pitch = 1.3f
                        params.speed = 1.2f
                    }
                    "外星人音效" -> {
                        params.pitch = 0.5f
                        params.speed = 0.8f
                    }
                    "六氟化硫" -> {
                        params.pitch = 0.5f
                        params.speed = 1.0f
                    }
                    "电音效果" -> {
                        params.pitch = 1.2f
                        params.speed = 1.1f
                    }
                    "回声效果" -> {
                        params.pitch = 1.0f
                        params.speed = 1.0f
                    }
                    "太空音效" -> {
                        params.pitch = 0.9f
                        params.speed = 0.9f
                    }
                    "恐怖音效" -> {
                        params.pitch = 0.4f
                        params.speed = 0.8f
                    }
                    "快速播放" -> {
                        params.pitch = 1.0f
                        params.speed = 1.5f
                    }
                    "慢速播放" -> {
                        params.pitch = 1.0f
                        params.speed = 0.5f
                    }
                    "水下音效" -> {
                        params.pitch = 0.6f
                        params.speed = 0.7f
                    }
                    "氦气音效" -> {
                        params.pitch = 1.8f
                        params.speed = 1.3f
                    }
                    else -> {
                        // 默认情况
                        params.pitch = 1.0f
                        params.speed = 1.0f
                    }
                }
            }
            
            // If the player rejects the params, the error is only logged; the volume set above
            // still stands.
            try {
                player.playbackParams = params
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing here and resetting the position means a rebuilt view starts with no row marked
        // as playing.
        mediaPlayer?.release()
        mediaPlayer = null
        currentPlayPosition = -1
    }

    private fun deleteRecord(path: String, position: Int) {
        try {
            val file = File(path)
            // The file is deleted first, and the row is removed only if that succeeds; a missing
            // file or a refused delete leaves the row and shows the failure toast.
            if (file.exists() && file.delete()) {
                recordAdapter?.removeItem(position)
                // The playing row goes with its player; a row below it moves up one.
                if (position == currentPlayPosition) {
                    mediaPlayer?.release()
                    mediaPlayer = null
                    currentPlayPosition = -1
                } else if (position < currentPlayPosition) {
                    // If row 3 is playing and row 1 is deleted, the playing row is now index 2, so
                    // the position drops by one.
                    currentPlayPosition--
                }
                Toast.makeText(requireContext(), "已删除录音", Toast.LENGTH_SHORT).show()
                // Removing the last row swaps to the empty label without waiting for the next
                // onResume.
                if (recordAdapter?.itemCount == 0) {
                    binding.rvRecordList.visibility = View.GONE
                    binding.tvEmptyRecord.visibility = View.VISIBLE
                }
            } else {
                Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getRecordings(): List<RecordEntity> {
        val records = ArrayList<RecordEntity>()
        
        try {
            // Use MediaStore to find recordings in the Bymss folder
            val projection = arrayOf(
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DURATION
            )
            
            // Search for files in the "Bymss" folder
            val selection = "${MediaStore.Audio.Media.DATA} LIKE ?"
            val selectionArgs = arrayOf("%Bymss%")
            val sortOrder = "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
            
            requireContext().contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )?.use { cursor ->
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                
                while (cursor.moveToNext()) {
                    // A null display name gets a placeholder; the path is read as is.
                    val name = cursor.getString(nameColumn) ?: "未知录音"
                    val path = cursor.getString(dataColumn)
                    var dateMillis = cursor.getLong(dateColumn)
                    val durationMs = cursor.getLong(durationColumn)
                    
                    // Values below this threshold are treated as seconds and converted to milliseconds
                    if (dateMillis < 10000000000L) {
                        dateMillis *= 1000
                    }
                    
                    // Date needs milliseconds, so this format runs after the conversion above.
                    val dateFormatted = SimpleDateFormat("HH:mm · yyyy-MM-dd", Locale.getDefault()).format(Date(dateMillis))
                    
                    // 125,000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as "02:05";
                    // minutes do not wrap, so 61 minutes shows as "61".
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs)
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60
                    val timeFormatted = String.format("%02d:%02d", minutes, seconds)
                    
                    // A zero or negative duration drops the time part and shows only the date.
                    val finalDate = if (durationMs > 0) "$timeFormatted  ·  $dateFormatted" else dateFormatted

                    records.add(
                        RecordEntity(
                            name = name.replace(".3gp", "", ignoreCase = true), 
                            date = finalDate, 
                            path = path
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Fall back to scanning the music directory if MediaStore yields nothing
        if (records.isEmpty()) {
            try {
                val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                val recordingDir = File(musicDir, "Bymss")
                if (recordingDir.exists() && recordingDir.isDirectory) {
                    // listFiles can return null on an I/O error; the safe-call chain then adds
                    // nothing and an empty list is returned.
                    val files = recordingDir.listFiles()
                    files?.filter { it.extension.equals("3gp", ignoreCase = true) }
                        ?.sortedByDescending { it.lastModified() }
                        ?.forEach { file ->
                            val date = SimpleDateFormat("HH:mm · yyyy-MM-dd", Locale.getDefault()).format(Date(file.lastModified()))
                            
                            records.add(
                                RecordEntity(
                                    name = file.nameWithoutExtension,
                                    date = date,
                                    path = file.absolutePath
                                )
                            )
                        }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return records
    }
}
