/*
 * Launches MainActivity with its default boards and checks that every feed tab label is on screen.
 * It then opens the drawer through Menü and checks every section title.
 */
package com.example.safeboard

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.safeboard.viewmodel.FeedTab
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsFeedTabsAndDrawerSections() {
        // Labels come from FeedTab.entries, so any entry without a visible label fails here.
        FeedTab.entries.forEach { rule.onNodeWithText(it.label).assertIsDisplayed() }
        rule.onNodeWithContentDescription("Menü").performClick()
        DrawerNavTab.entries.forEach { rule.onNodeWithText(it.title).assertIsDisplayed() }
    }
}
