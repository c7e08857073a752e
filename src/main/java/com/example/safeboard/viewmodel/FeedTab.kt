/*
 * Four feed tabs, each paired with a German display label.
 */
package com.example.safeboard.viewmodel

enum class FeedTab(val label: String) {
    FOR_YOU("Für dich"),
    NEW("Neu"),
    SEARCH("Suche"),
    SAVED("Gespeichert")
}
