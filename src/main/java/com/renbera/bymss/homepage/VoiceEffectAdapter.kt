/*
 * Shows one TextView cell per entry of effects and reports each tap by name and position. The
 * adapter only reads the list, so its size is the item count.
 */
package com.renbera.bymss.homepage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.bymss.R

/** The effect grid: one cell per effect name; a tap hands the name and its position to [onClick]. */
class VoiceEffectAdapter(
    private val effects: List<String>,
    private val onClick: (String, Int) -> Unit
) : RecyclerView.Adapter<VoiceEffectAdapter.ViewHolder>() {

    class ViewHolder(val tvEffect: TextView) : RecyclerView.ViewHolder(tvEffect)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_voice_effect, parent, false) as TextView
        )
        /**
         * Set once per holder rather than on every bind. The position is read at tap time, so a
         * recycled holder reports the row it shows now, and a tap on a holder with NO_POSITION,
         * such as one being removed, is dropped.
         */
        holder.tvEffect.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onClick(effects[position], position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvEffect.text = effects[position]
    }

    override fun getItemCount() = effects.size
}
