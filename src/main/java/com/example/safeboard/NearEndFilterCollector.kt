package com.example.safeboard

import androidx.compose.runtime.State
import com.example.safeboard.data.BooruPost
import kotlinx.coroutines.flow.FlowCollector

class NearEndFilterCollector(
    private val collector: FlowCollector<Int>,
    private val posts: State<List<BooruPost>>
) : FlowCollector<Int> {
    // Only passes on indices within the last five posts of a non-empty list.
    override suspend fun emit(value: Int) {
        // With 20 posts, indices 15 and up pass; index 14 and below are dropped.
        if (posts.value.isNotEmpty() && value >= posts.value.size - 5) {
            collector.emit(value)
        }
    }
}
