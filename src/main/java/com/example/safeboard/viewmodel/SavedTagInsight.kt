/*
 * Holds a tag together with an integer count and a fractional weight.
 */
package com.example.safeboard.viewmodel

data class SavedTagInsight(
    val tag: String,
    val count: Int,
    val weight: Double
)
