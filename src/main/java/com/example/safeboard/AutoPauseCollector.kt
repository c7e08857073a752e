/*
 * Pauses all pooled video players whenever the flow emits true; false is ignored.
 */
package com.example.safeboard

import kotlinx.coroutines.flow.FlowCollector

object AutoPauseCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) VideoPlayerPool.pauseAll()
    }
}
