/*
 * Calls onLoadMore once for each emitted index and ignores the index itself, so any filtering must
 * happen upstream.
 */
package com.example.safeboard

import kotlinx.coroutines.flow.FlowCollector

class LoadMoreCollector(private val onLoadMore: () -> Unit) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onLoadMore()
    }
}
