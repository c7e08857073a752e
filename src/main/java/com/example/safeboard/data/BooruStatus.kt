package com.example.safeboard.data

/**
 * Reachability of one board. The two-argument form is a board that has not been checked yet;
 * latencyMs is null until a check has finished.
 */
data class BooruStatus(
    val providerId: String,
    val displayName: String,
    val state: ProviderStatusState = ProviderStatusState.CHECKING,
    val message: String = "Noch nicht geprüft",
    val checkedAt: Long = 0L,
    val latencyMs: Long? = null
)

enum class ProviderStatusState {
    CHECKING,
    ONLINE,
    OFFLINE
}
