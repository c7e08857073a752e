package com.example.safeboard

import androidx.compose.material3.DrawerState

/**
 * Closes the drawer and suspends the caller until the close completes.
 */
internal suspend fun closeDrawerMenu(drawerState: DrawerState) {
    drawerState.close()
}
