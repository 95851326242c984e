/*
 * Tab configuration strategy whose onConfigureTab does nothing, so tabs get no text or icon here.
 */
package co.beldaro.liahona

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

internal object NoOpTabConfigurationStrategy : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {}
}
