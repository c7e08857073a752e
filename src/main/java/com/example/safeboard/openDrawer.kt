/*
 * Suspends until the drawer finishes opening.
 */
package com.example.safeboard

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
