package com.example.safeboard

import com.example.safeboard.data.BooruProvider

// Click action that toggles whether a provider is enabled.
internal class ProviderToggleAction(
    private val onToggleProviderEnabled: (BooruProvider) -> Unit,
    private val provider: BooruProvider,
) : () -> Unit {

    /**
     * Always passes the provider fixed at construction.
     */
    override fun invoke() {
        onToggleProviderEnabled(provider)
    }
}
