/*
 * Checks that the activity opens on HomePageFragment with 15 effect rows, then that clicking the
 * perform and record tabs swaps the container between ClassFragment and HomePageFragment.
 */
package com.renbera.bymss

import androidx.recyclerview.widget.RecyclerView
import com.renbera.bymss.homepage.HomePageFragment
import com.renbera.bymss.performance.ClassFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun opensOnRecordScreenAndSwitchesScreens() {
        // Looked up anew on each call, so every assertion sees whichever fragment the latest click
        // left in the container.
        fun current() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(current() is HomePageFragment)
        assertEquals(15, view<RecyclerView>(R.id.rv_effects).childCount)

        click(R.id.tv_tab_perform)
        assertTrue(current() is ClassFragment)
        click(R.id.tv_tab_record)
        assertTrue(current() is HomePageFragment)
    }
}
