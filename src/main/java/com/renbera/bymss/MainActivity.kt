/*
 * Hosts two fragments in one container: the record screen at launch and on the record tab, the
 * performance screen on the other tab. Each tap builds a fresh fragment rather than reusing one.
 */
package com.renbera.bymss

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.renbera.bymss.homepage.HomePageFragment
import com.renbera.bymss.performance.ClassFragment

/**
 * The launcher: holds the record screen and the performance screen, switched by the two labels
 * below them.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a first start: after recreation the fragment manager restores whatever fragment
        // was showing, and adding the home page again would replace it.
        if (savedInstanceState == null) {
            show(HomePageFragment())
        }
        findViewById<View>(R.id.tv_tab_record).setOnClickListener { show(HomePageFragment()) }
        findViewById<View>(R.id.tv_tab_perform).setOnClickListener { show(ClassFragment()) }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
