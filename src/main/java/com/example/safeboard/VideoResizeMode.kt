/*
 * Lists three video scaling choices, each labeled with its own name.
 */
package com.example.safeboard

internal enum class VideoResizeMode(val label: String) {
    FIT("FIT"),
    FILL("FILL"),
    CENTER("CENTER")
}
