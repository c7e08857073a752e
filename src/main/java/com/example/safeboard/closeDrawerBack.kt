/*
 * Suspends until the given drawer has finished closing.
 */
package com.example.safeboard

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBack(drawerState: DrawerState) {
    drawerState.close()
}
