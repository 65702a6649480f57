/*
 * Binds each RecordEntity in list to a row and routes taps and slider moves to the owner's
 * callbacks. Every listener is attached once per holder and resolves the row's record at event
 * time through withRecord. The adapter edits the RecordEntity objects in place and tracks only
 * which row shows 暂停, in playingPosition. The owner keeps that in step through updatePlayingState,
 * removeItem and updateData; updateData refills the very list object passed to the constructor.
 */
package com.renbera.bymss.performance

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.bymss.R

/**
 * The saved recordings: each row plays or deletes its file and sets its own effect, volume, pitch
 * and speed. Every change by the user updates the row's RecordEntity and calls onEffectChanged.
 */
class RecordAdapter(
    private val list: ArrayList<RecordEntity>,
    private val onDelete: (RecordEntity, Int) -> Unit,
    private val onPlay: (RecordEntity, Int) -> Unit,
    private val onEffectChanged: (RecordEntity, Int) -> Unit
) : RecyclerView.Adapter<RecordAdapter.ViewHolder>() {

    /** The row whose play control reads 暂停, or -1. */
    private var playingPosition = -1

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val tvDate: TextView = view.findViewById(R.id.tv_date)
        val tvEffect: TextView = view.findViewById(R.id.tv_effect)
        val tvPlay: TextView = view.findViewById(R.id.tv_play)
        val tvDelete: TextView = view.findViewById(R.id.tv_delete)
        val sbVolume: SeekBar = view.findViewById(R.id.sb_row_volume)
        val sbPitch: SeekBar = view.findViewById(R.id.sb_pitch)
        val sbSpeed: SeekBar = view.findViewById(R.id.sb_speed)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false))
        holder.tvPlay.setOnClickListener { holder.withRecord(onPlay) }
        holder.tvDelete.setOnClickListener { holder.withRecord(onDelete) }
        // The chosen item's index selects from EFFECTS. The row is looked up when an item is
        // picked, not when the dialog opens, and the label is set directly rather than through a
        // rebind.
        holder.tvEffect.setOnClickListener {
            AlertDialog.Builder(it.context)
                .setItems(EFFECTS) { _, which ->
                    holder.withRecord { record, position ->
                        record.effectName = EFFECTS[which]
                        holder.tvEffect.text = record.effectName
                        onEffectChanged(record, position)
                    }
                }
                .show()
        }
        holder.track(holder.sbVolume) { record, progress -> record.volumeProgress = progress }
        holder.track(holder.sbPitch) { record, progress -> record.pitchProgress = progress }
        holder.track(holder.sbSpeed) { record, progress -> record.speedProgress = progress }
        return holder
    }

    /**
     * Skips the action when the holder has no adapter position, as during a removal, so a stale
     * tap does not index list.
     */
    private fun ViewHolder.withRecord(action: (RecordEntity, Int) -> Unit) {
        val position = bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) action(list[position], position)
    }

    private fun ViewHolder.track(seekBar: SeekBar, update: (RecordEntity, Int) -> Unit) {
        // Only moves made by the user count. onBindViewHolder sets progress on recycled bars,
        // which reports fromUser false and so neither edits the record nor calls onEffectChanged.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    withRecord { record, position ->
                        update(record, progress)
                        onEffectChanged(record, position)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = list[position]
        holder.tvName.text = record.name
        holder.tvDate.text = record.date
        holder.tvEffect.text = record.effectName
        // The label comes from playingPosition alone, so it is correct after any rebind.
        holder.tvPlay.text = if (position == playingPosition) "暂停" else "播放"
        holder.sbVolume.progress = record.volumeProgress
        holder.sbPitch.progress = record.pitchProgress
        holder.sbSpeed.progress = record.speedProgress
    }

    override fun getItemCount() = list.size

    fun updateData(records: List<RecordEntity>) {
        list.clear()
        list.addAll(records)
        // Positions in the old list mean nothing in the new one, so the 暂停 label is cleared.
        playingPosition = -1
        notifyDataSetChanged()
    }

    /**
     * Starting playback moves playingPosition to position. Stopping clears it only if that row
     * held it: with row 2 playing, a stop for row 1 leaves 2. Only position is rebound.
     */
    fun updatePlayingState(position: Int, playing: Boolean) {
        if (playing) {
            playingPosition = position
        } else if (playingPosition == position) {
            playingPosition = -1
        }
        notifyItemChanged(position)
    }

    fun removeItem(position: Int) {
        list.removeAt(position)
        // Keeps playingPosition on the same record. With row 3 playing, removing row 1 makes it 2,
        // removing row 3 makes it -1, and removing row 5 leaves it at 3.
        if (position == playingPosition) playingPosition = -1 else if (position < playingPosition) playingPosition--
        notifyItemRemoved(position)
    }

    companion object {
        /** 原声 and the presets of ClassFragment.applyPlaybackParams. */
        private val EFFECTS = arrayOf(
            "原声", "低沉大叔音", "可爱萝莉音", "机器人音效", "卡通人物音", "外星人音效", "六氟化硫",
            "电音效果", "回声效果", "太空音效", "恐怖音效", "快速播放", "慢速播放", "水下音效", "氦气音效"
        )
    }
}
