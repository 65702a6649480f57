package com.renbera.bymss.base

import android.os.SystemClock
import android.view.View

/** A click listener that drops any click within [interval] ms of the last one it let through. */
fun View.throttleClick(interval: Long = 500, block: (View) -> Unit) {
    var last = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= interval) {
            last = now
            block(it)
        }
    }
}
