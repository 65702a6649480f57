/*
 * Wraps the views of layout fragment_class in typed fields. bind casts the root to ScrollView and
 * looks each child up once by id, so the fields keep those exact view objects for the binding's
 * lifetime. EngineFragment finds bind by reflection through its binding type argument and calls it
 * on the inflated view.
 */
package com.renbera.bymss.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.renbera.bymss.R

/** View binding of layout fragment_class. */
class FragmentClassBinding private constructor(
    private val rootView: ScrollView,
    val feedContainer: FrameLayout,
    val llGang: LinearLayout,
    val llMic: LinearLayout,
    val llSpeaker: LinearLayout,
    val rvRecordList: RecyclerView,
    val sbVolume: SeekBar,
    val tvEmptyRecord: TextView,
    val tvFormatMp3: TextView,
    val tvFormatWav: TextView,
    val tvMaxVolume: TextView,
    val tvQualityHigh: TextView,
    val tvQualityNormal: TextView,
    val tvVolume: TextView
) : ViewBinding {

    override fun getRoot(): ScrollView = rootView

    companion object {
        /**
         * Makes bind a static method of FragmentClassBinding itself. EngineFragment's
         * getMethod("bind", View) with a null receiver finds it only this way; if bind lived on
         * the companion alone, the lookup would throw NoSuchMethodException.
         */
        @JvmStatic
        fun bind(rootView: View) = FragmentClassBinding(
            rootView as ScrollView,
            rootView.findViewById(R.id.feed_container),
            rootView.findViewById(R.id.ll_gang),
            rootView.findViewById(R.id.ll_mic),
            rootView.findViewById(R.id.ll_speaker),
            rootView.findViewById(R.id.rv_record_list),
            rootView.findViewById(R.id.sb_volume),
            rootView.findViewById(R.id.tv_empty_record),
            rootView.findViewById(R.id.tv_format_mp3),
            rootView.findViewById(R.id.tv_format_wav),
            rootView.findViewById(R.id.tv_max_volume),
            rootView.findViewById(R.id.tv_quality_high),
            rootView.findViewById(R.id.tv_quality_normal),
            rootView.findViewById(R.id.tv_volume)
        )
    }
}
