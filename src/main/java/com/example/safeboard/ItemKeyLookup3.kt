/*
 * Resolves an index to its item's key; the index must be within items.
 */
package com.example.safeboard

internal class ItemKeyLookup3(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
