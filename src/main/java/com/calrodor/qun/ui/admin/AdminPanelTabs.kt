/*
 * Emits one Tab per name. A tab is selected when its index matches the stored selection, and
 * clicking it stores that index.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun AdminPanelTabs(
    tabs: List<String>,
    selectedTab: MutableIntState,
) {
    tabs.forEachIndexed { index, name ->
        Tab(
            selected = selectedTab.adminPanelSelectedTab() == index,
            onClick = { selectedTab.setAdminPanelSelectedTab(index) },
        ) { AdminPanelTabLabel(name) }
    }
}
