/*
 * Wraps an index flow and forwards only indices within the last five posts, reading the list at
 * each emission: with 40 posts, 35 passes and 34 is dropped.
 */
package com.example.safeboard

import androidx.compose.runtime.State
import com.example.safeboard.data.BooruPost
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NearEndFilterFlow(
    private val upstream: Flow<Int>,
    private val posts: State<List<BooruPost>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(NearEndFilterCollector(collector, posts))
    }
}
