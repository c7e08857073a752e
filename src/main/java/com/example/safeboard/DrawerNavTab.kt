/*
 * Defines the fixed set of drawer tabs, each pairing a display title with a German subtitle; Saved
 * shows the title Posts.
 */
package com.example.safeboard

enum class DrawerNavTab(
    val title: String,
    val subtitle: String,
) {
    Boorus("Boorus", "Quellen & Status"),
    Filter("Filter", "Tags & Empfehlungen"),
    Video("Video", "Player & Debug"),
    Ads("Ads", "Werbung & Monetarisierung"),
    Updates("Updates", "App-Version"),
    Saved("Posts", "Gespeichert & Für dich"),
}
