package com.renbera.bymss.performance

/**
 * A saved recording and the playback settings of its row. Volume runs 0–100; pitch and speed run
 * 0–20 with 10 neutral; effectName is 原声 (the sliders rule) or a preset.
 */
data class RecordEntity(val name: String, val date: String, val path: String) {
    var volumeProgress = 100
    var pitchProgress = 10
    var speedProgress = 10
    var effectName = "原声"
}
