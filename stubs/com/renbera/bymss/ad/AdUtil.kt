package com.renbera.bymss.ad

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView

/**
 * Stand-in for the ad service, which is not part of this project: a reward ad counts as watched
 * at once, and a feed ad is a plain placeholder view.
 */
object AdUtil {

    interface AdListener {
        fun onSuccess()
        fun onFailure()
    }

    fun requestRewardAd(activity: Activity, listener: AdListener) {
        listener.onSuccess()
    }

    fun requestFeedsAd(activity: Activity, container: ViewGroup) {
        container.addView(TextView(activity).apply { text = "广告" })
    }
}
