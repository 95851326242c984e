/*
 * Serves a fixed list of six welcome fragments, built once with the adapter. List order, not class
 * name, decides page order, and only the current page is resumed.
 */
package co.beldaro.liahona

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class WelcomePager(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    val pages = arrayListOf(Welcome1Fragment(), Welcome2Fragment(), Welcome3Fragment(), Welcome5Fragment(), Welcome4Fragment(), Welcome6Fragment())

    override fun getItem(position: Int): WelcomeFragment {
        return pages[position]
    }

    override fun getCount() = pages.size

}
