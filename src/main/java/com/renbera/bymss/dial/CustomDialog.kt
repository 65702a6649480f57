package com.renbera.bymss.dial

import android.app.Dialog
import android.content.Context

/** A dialog in the theme [themeResId] whose content is the layout [layoutResId]. */
class CustomDialog(context: Context, themeResId: Int, layoutResId: Int) : Dialog(context, themeResId) {
    init {
        setContentView(layoutResId)
    }
}
