package com.example.safeboard

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation ends; it needs a coroutine scope.
    drawerState.open()
}
