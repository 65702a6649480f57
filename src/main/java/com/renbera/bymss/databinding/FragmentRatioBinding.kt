/*
 * Follows the same pattern as FragmentClassBinding, for layout fragment_ratio. Its root must be a
 * LinearLayout or bind fails with a ClassCastException. The record screen tests reach the record
 * tile, preview row, effect grid, style label and save button through these ids.
 */
package com.renbera.bymss.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.renbera.bymss.R

/** View binding of layout fragment_ratio. */
class FragmentRatioBinding private constructor(
    private val rootView: LinearLayout,
    val flRecord: FrameLayout,
    val ivRecord: ImageView,
    val llPreview: LinearLayout,
    val rvEffects: RecyclerView,
    val tvCurrentStyle: TextView,
    val tvSave: TextView
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Static for the same reflective bind lookup in EngineFragment; without it the call fails
         * at runtime.
         */
        @JvmStatic
        fun bind(rootView: View) = FragmentRatioBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.fl_record),
            rootView.findViewById(R.id.iv_record),
            rootView.findViewById(R.id.ll_preview),
            rootView.findViewById(R.id.rv_effects),
            rootView.findViewById(R.id.tv_current_style),
            rootView.findViewById(R.id.tv_save)
        )
    }
}
