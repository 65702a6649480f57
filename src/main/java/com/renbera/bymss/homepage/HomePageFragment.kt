/*
 * Records microphone audio into a cache file, replays it with a chosen pitch and speed preset, and
 * copies it into the shared Music collection. The record icon, preview area, save button and
 * effect grid all work through one shared state. recordedFilePath names the latest take, and the
 * mediaRecorder/isRecording and mediaPlayer/isPlaying pairs track what is active. Permission
 * checks come before recording and, below API 29, before saving; the launchers resume
 * startRecording or saveRecording once permission is granted. Choosing an effect writes its name
 * into tvCurrentStyle, and startPlaying reads that label back to pick its preset, so the label
 * text is the only link between selection and playback.
 */
package com.renbera.bymss.homepage

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.os.Build
import android.view.animation.LinearInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.renbera.bymss.R
import com.renbera.bymss.ad.AdUtil
import com.renbera.bymss.base.EngineFragment
import com.renbera.bymss.databinding.FragmentRatioBinding
import com.renbera.bymss.dial.CustomDialog
import com.renbera.bymss.splash.SerialConfig
import java.io.File
import java.io.IOException

class HomePageFragment : EngineFragment<FragmentRatioBinding>(R.layout.fragment_ratio) {

    /**
     * Display order of the effect grid. startPlaying matches these exact strings through
     * tvCurrentStyle, so renaming an entry without changing its when branch sends it to the
     * default pitch 1.0 and speed 1.0.
     */
    private val effectsList = listOf(
        "无音效", "氦气音效", "六氟化硫", "可爱萝莉音",
        "低沉大叔音", "机器人音效", "外星人音效", "回声效果",
        "卡通人物音", "恐怖音效", "电音效果", "太空音效",
        "水下音效", "慢速播放", "快速播放"
    )

    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var isRecording = false
    private var isPlaying = false
    private var recordAnimator: ObjectAnimator? = null
    
    /**
     * Absolute path of the latest take, empty until the first startRecording. Every caller checks
     * that it is non-empty and that the file exists before using it.
     */
    var recordedFilePath: String = ""

    /**
     * Registered as a field initialiser, so registration happens before the fragment starts, as
     * the Activity Result API requires. A grant goes straight into startRecording.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            startRecording()
        } else {
            Toast.makeText(requireContext(), "需要录音权限才能使用此功能", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only launched below API 29. A grant resumes the save the user already asked for.
     */
    private val requestStoragePermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            saveRecording()
        } else {
            Toast.makeText(requireContext(), "需要存储权限才能保存录音", Toast.LENGTH_SHORT).show()
        }
    }

    override fun initView() {
        // Three columns, so the 15 effects fill five rows.
        binding.rvEffects.layoutManager = GridLayoutManager(requireContext(), 3)
        
        // 默认选择第一个
        binding.tvCurrentStyle.text = effectsList[0]
        
        // The first two list entries apply at once. Every other entry, while SerialConfig.adFlag
        // is 1, applies only from the reward ad's onSuccess; with any other flag value it also
        // applies at once. Applying means updating the label and, if a take exists, restarting
        // playback so the new preset is heard.
        val adapter = VoiceEffectAdapter(effectsList) { effect, position ->
            if (effect == "无音效" || effect == "氦气音效") {
                binding.tvCurrentStyle.text = effect
                if (recordedFilePath.isNotEmpty() && File(recordedFilePath).exists()) {
                    // The current player is released before a new one is built, because this code
                    // sets the preset only while building a player.
                    stopPlaying()
                    startPlaying()
                } else {
                    Toast.makeText(requireContext(), "暂无录音，请点击图标开始录音", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (SerialConfig.adFlag == 1) {
                    val customDialog = CustomDialog(
                        requireActivity(),
                        R.style.customDialog, R.layout.medium_pop_ad
                    )
                    customDialog.show()
                    val cancel = customDialog.findViewById<TextView>(R.id.cancel)
                    val ok = customDialog.findViewById<TextView>(R.id.ok)
                    customDialog.findViewById<TextView>(R.id.tv_title).text = "此功能需观看视频解锁"
                    ok.text = "去观看"
                    cancel.text = "取消"
                    ok.setOnClickListener {
                        customDialog.dismiss()
                        // The dialog is closed before the ad request. If the ad fails, onFailure
                        // does nothing and the previous effect stays selected.
                        AdUtil.requestRewardAd(requireActivity(), object : AdUtil.AdListener {
                            override fun onSuccess() {
                                binding.tvCurrentStyle.text = effect
                                if (recordedFilePath.isNotEmpty() && File(recordedFilePath).exists()) {
                                    stopPlaying()
                                    startPlaying()
                                } else {
                                    Toast.makeText(requireContext(), "暂无录音，请点击图标开始录音", Toast.LENGTH_SHORT).show()
                                }
                            }

                            override fun onFailure() {
                            }
                        })
                    }
                    cancel.setOnClickListener {
                        customDialog.dismiss()
                    }
                } else {
                    binding.tvCurrentStyle.text = effect
                    if (recordedFilePath.isNotEmpty() && File(recordedFilePath).exists()) {
                        stopPlaying()
                        startPlaying()
                    } else {
                        Toast.makeText(requireContext(), "暂无录音，请点击图标开始录音", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        binding.rvEffects.adapter = adapter

        // 点击录音图标
        binding.flRecord.setOnClickListener {
            // The same icon toggles: when idle it starts recording after a permission check, and
            // while recording it stops.
            if (!isRecording) {
                // 检查权限
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    startRecording()
                } else {
                    // 需要手动确认权限，复用 CustomDialog
                    val customDialog = CustomDialog(
                        requireContext(),
                        R.style.customDialog, R.layout.medium_pop_with_title
                    )
                    // A rationale dialog comes before the system prompt. Cancelling leaves the
                    // permission unrequested and nothing recorded.
                    customDialog.show()
                    val cancel = customDialog.findViewById<TextView>(R.id.cancel)
                    val ok = customDialog.findViewById<TextView>(R.id.ok)
                    val tvContent = customDialog.findViewById<TextView>(R.id.tv_content)
                    customDialog.findViewById<TextView>(R.id.tv_title).text = "需要麦克风权限"
                    ok.text = "确认"
                    cancel.text = "取消"
                    tvContent.text = "录制音频需要您的麦克风权限"
                    ok.setOnClickListener {
                        customDialog.dismiss()
                        requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                    cancel.setOnClickListener {
                        customDialog.dismiss()
                    }
                }
            } else {
                stopRecording()
            }
        }

        // 点击保存按钮
        binding.tvSave.setOnClickListener {
            // Saving during recording is refused because the recorder is still writing the file.
            if (isRecording) {
                Toast.makeText(requireContext(), "请先结束录音再保存", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // API < 29 需要存储权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                 // From API 29 this branch is skipped and saveRecording runs directly.
                 val customDialog = CustomDialog(
                        requireContext(),
                        R.style.customDialog, R.layout.medium_pop_with_title
                    )
                    customDialog.show()
                    val cancel = customDialog.findViewById<TextView>(R.id.cancel)
                    val ok = customDialog.findViewById<TextView>(R.id.ok)
                    val tvContent = customDialog.findViewById<TextView>(R.id.tv_content)
                    customDialog.findViewById<TextView>(R.id.tv_title).text = "需要存储权限"
                    ok.text = "确认"
                    cancel.text = "取消"
                    tvContent.text = "保存音频需要您的存储权限，请授权以便我们将录音保存到您的设备上。"
                    ok.setOnClickListener {
                        customDialog.dismiss()
                         requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                    cancel.setOnClickListener {
                         customDialog.dismiss()
                    }
            } else {
                saveRecording()
            }
        }
        
        // Preview toggles on the fragment's isPlaying flag, which stopPlaying also clears when
        // playback completes.
        binding.llPreview.setOnClickListener {
             if (recordedFilePath.isNotEmpty() && File(recordedFilePath).exists()) {
                 if (!isPlaying) {
                     startPlaying()
                 } else {
                     stopPlaying()
                 }
             } else {
                 Toast.makeText(requireContext(), "暂无录音，请点击图标开始录音", Toast.LENGTH_SHORT).show()
             }
        }
    }

    override fun initData() {

    }

    private fun startRecording() {
        // Format and quality come from RecordingSettings, both true when unset. saveRecording
        // reads isMp3 again at save time, so changing it between recording and saving changes the
        // saved name and MIME type but not the bytes.
        val prefs = requireContext().getSharedPreferences("RecordingSettings", Context.MODE_PRIVATE)
        val isMp3 = prefs.getBoolean("isMp3", true)
        val isHighQuality = prefs.getBoolean("isHighQuality", true)
        val extension = if (isMp3) "mp3" else "wav"

        // The millisecond timestamp gives each take its own cache file, so an earlier take is left
        // on disk rather than overwritten.
        recordedFilePath = "${requireContext().externalCacheDir?.absolutePath}/record_${System.currentTimeMillis()}.$extension"
        // A recorder still held here is one whose prepare or start failed.
        mediaRecorder?.release()
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            // MediaRecorder has no MP3 output: AAC in an MPEG-4 container is written whatever the extension
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 128000 bit/s is 16000 bytes of audio per second and 64000 is 8000, so a 10 s take
            // holds about 160 KB in high quality versus 80 KB otherwise.
            if (isHighQuality) {
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
            } else {
                setAudioEncodingBitRate(64000)
                setAudioSamplingRate(22050)
            }
            
            // Source, format and encoder are set in that order and the output file is set before
            // prepare, as MediaRecorder's state machine requires.
            setOutputFile(recordedFilePath)

            try {
                prepare()
                start()
                // The flag and animation change only after start succeeds. On failure isRecording
                // stays false, so the next tap tries again.
                isRecording = true
                Toast.makeText(requireContext(), "开始录音", Toast.LENGTH_SHORT).show()
                startAnimation()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(requireContext(), "录音失败", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(requireContext(), "录音失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopRecording() {
        // With no recorder held, only the flag, toast and animation are reset.
        mediaRecorder?.apply {
            try {
                stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Released and cleared even when stop throws, so the next tap builds a fresh recorder.
            release()
            mediaRecorder = null
        }
        isRecording = false
        Toast.makeText(requireContext(), "录音结束", Toast.LENGTH_SHORT).show()
        stopAnimation()
    }

    private fun startAnimation() {
        // Built once and reused, because cancel in stopAnimation leaves the same animator ready to
        // start again.
        if (recordAnimator == null) {
            // Each one-second cycle goes 1.0 → 1.2 → 1.0 linearly, so the icon peaks at 120% size
            // at 500 ms.
            val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f, 1.0f)
            val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f, 1.0f)
            recordAnimator = ObjectAnimator.ofPropertyValuesHolder(binding.ivRecord, scaleX, scaleY).apply {
                duration = 1000
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
        }
        recordAnimator?.start()
    }

    private fun stopAnimation() {
        recordAnimator?.cancel()
        // cancel leaves the view at whatever scale it had reached, so the scale is reset by hand.
        binding.ivRecord.scaleX = 1.0f
        binding.ivRecord.scaleY = 1.0f
    }

    fun startPlaying() {
        if (recordedFilePath.isEmpty() || !File(recordedFilePath).exists()) {
            Toast.makeText(requireContext(), "暂无录音，请点击图标开始录音", Toast.LENGTH_SHORT).show()
            return
        }

        // A player still held here is one whose prepare failed.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            try {
                setDataSource(recordedFilePath)
                prepare()
                
                // From API 23, playback begins with the playbackParams assignment, because a
                // non-zero speed on a prepared player starts it. Below API 23 no preset is applied
                // and every effect plays the take unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The label, not the grid position, chooses the preset.
                    val effect = binding.tvCurrentStyle.text.toString()
                    val params = PlaybackParams()

                    // 设置播放参数即开始播放
                    when (effect) {
                        // 氦气音效 (高音调加速)
                        "氦气音效" -> {
                            // Pitch and speed are independent multipliers. 1.8 raises pitch by
                            // 80%, and 1.3 shortens a 10 s take to about 7.7 s.
                            params.pitch = 1.8f
                            params.speed = 1.3f
                        }
                        // 六氟化硫 (极低音调)
                        "六氟化硫" -> {
                            params.pitch = 0.5f // 极低音调
                            params.speed = 1.0f
                        }
                        // 可爱萝莉音 (高音调，中速)
                        "可爱萝莉音" -> {
                            params.pitch = 1.5f // 高音调
                            params.speed = 1.0f
                        }
                        // 低沉大叔音 (降调)
                        "低沉大叔音" -> {
                            params.pitch = 0.6f // 降调
                            params.speed = 1.0f
                        }
                        // 机器人音效 (低音调)
                        "机器人音效" -> {
                            params.pitch = 0.8f 
                            params.speed = 1.0f
                        }
                        // 外星人音效 (极低音调 + 减速)
                        "外星人音效" -> {
                            params.pitch = 0.5f
                            params.speed = 0.8f
                        }
                         "回声效果" -> { 
                             // Same values as the default branch, so this entry plays the take
                             // unaltered.
                             params.pitch = 1.0f 
                             params.speed = 1.0f
                         }
                        // 恐怖音效 (极度降调，减速)
                        "恐怖音效" -> {
                            params.pitch = 0.4f
                            params.speed = 0.8f
                        }
                        // 快速播放 (纯加速)
                        "快速播放" -> {
                            params.pitch = 1.0f
                            params.speed = 1.5f
                        }
                        // 慢速播放 (纯减速)
                        "慢速播放" -> {
                            params.pitch = 1.0f
                            // Speed 0.5 doubles the duration, so a 4 s take plays for 8 s, with
                            // pitch kept at 1.0.
                            params.speed = 0.5f
                        }
                         "水下音效" -> {
                             params.pitch = 0.6f // 沉闷
                             params.speed = 0.7f
                         }
                         "卡通人物音" -> {
                             params.pitch = 1.3f
                             params.speed = 1.2f
                         }
                         "太空音效" -> {
                             params.pitch = 0.9f
                             params.speed = 0.9f
                         }
                         "电音效果" -> {
                             params.pitch = 1.2f
                             params.speed = 1.1f
                         }
                        else -> {
                            // 恢复默认
                            params.pitch = 1.0f
                            params.speed = 1.0f
                        }
                    }
                    this.playbackParams = params
                } else {
                    start()
                }
                
                // Qualified because inside apply the bare name would resolve to
                // MediaPlayer.isPlaying.
                this@HomePageFragment.isPlaying = true
                Toast.makeText(requireContext(), "开始播放", Toast.LENGTH_SHORT).show()
                
                // Completion releases the player and clears the flag, so the next preview tap
                // starts a fresh player.
                setOnCompletionListener {
                    stopPlaying()
                }
            } catch (e: IOException) {
                // Only IOException from setDataSource or prepare is caught here. The flag then
                // stays false, and the next startPlaying releases the held player.
                e.printStackTrace()
                Toast.makeText(requireContext(), "播放失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun stopPlaying() {
        mediaPlayer?.apply {
            // Inside apply this isPlaying is the player's own state, so stop is skipped for a
            // player that has already completed. The fragment's flag is cleared after the block.
            if (isPlaying) {
                try {
                    stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Release runs whether or not stop ran or threw, so no player outlives this call.
            release()
        }
        mediaPlayer = null
        isPlaying = false
    }
    
    private fun saveRecording() {
        if (recordedFilePath.isEmpty() || !File(recordedFilePath).exists()) {
            Toast.makeText(requireContext(), "请先录音", Toast.LENGTH_SHORT).show()
            return  
        }

        try {
            val sourceFile = File(recordedFilePath)
            val prefs = requireContext().getSharedPreferences("RecordingSettings", Context.MODE_PRIVATE)
            val isMp3 = prefs.getBoolean("isMp3", true)
            val extension = if (isMp3) "mp3" else "wav"
            val mimeType = if (isMp3) "audio/mpeg" else "audio/wav"
            // A new timestamped name is made at save time, so saving the same take twice inserts
            // two separate entries.
            val displayName = "record_${System.currentTimeMillis()}.$extension"

            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Audio.Media.DISPLAY_NAME, displayName)
                put(android.provider.MediaStore.Audio.Media.MIME_TYPE, mimeType)
                
                // Android 10+ (Scoped Storage)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore places the file under Music/Bymss in shared storage and creates
                    // the folder itself.
                    put(android.provider.MediaStore.Audio.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_MUSIC + "/Bymss")
                } else {
                     // Legacy Storage (Android 9-)
                     val musicDir = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC), "Bymss")
                     // On the legacy path the folder is created by hand and the full file path
                     // goes into DATA.
                     if (!musicDir.exists()) musicDir.mkdirs()
                     val destFile = File(musicDir, displayName)
                     @Suppress("DEPRECATION")
                     put(android.provider.MediaStore.Audio.Media.DATA, destFile.absolutePath)
                }
            }

            // Insert creates the entry first; the bytes are copied into it afterwards through its
            // URI.
            val uri = requireContext().contentResolver.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            
            if (uri != null) {
                // use closes both streams even if copyTo throws, and the exception then reaches
                // the catch below.
                requireContext().contentResolver.openOutputStream(uri)?.use { outputStream ->
                    sourceFile.inputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                
                // 标记已保存
                // Set after every successful insert.
                prefs.edit().putBoolean("has_saved_record", true).apply()
                
                Toast.makeText(requireContext(), "保存成功至 Music/Bymss", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "保存失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Released without stop, so a take in progress is not finished the way stopRecording
        // finishes it.
        mediaRecorder?.release()
        mediaRecorder = null
        mediaPlayer?.release()
        mediaPlayer = null
        // The flags follow, so a view made again from the back stack starts idle.
        isRecording = false
        isPlaying = false
        // Cleared because the animator targets the destroyed view's ivRecord; startAnimation
        // builds a new one against the next binding.
        recordAnimator?.cancel()
        recordAnimator = null
    }

}
