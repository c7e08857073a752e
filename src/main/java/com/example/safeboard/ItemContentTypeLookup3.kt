/*
 * Returns the contentType of the item at an index, which must be within items.
 */
package com.example.safeboard

internal class ItemContentTypeLookup3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
