package com.renbera.bymss

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.bymss.homepage.HomePageFragment
import com.renbera.bymss.performance.ClassFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnRecordScreenAndSwitchesScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun current() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

        assertTrue(current() is HomePageFragment)
        val effects = activity.findViewById<RecyclerView>(R.id.rv_effects)
        assertEquals(15, effects.adapter!!.itemCount)
        assertEquals("无音效", activity.findViewById<TextView>(R.id.tv_current_style).text)

        activity.findViewById<TextView>(R.id.tv_tab_perform).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(current() is ClassFragment)

        activity.findViewById<TextView>(R.id.tv_tab_record).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(current() is HomePageFragment)
    }
}
