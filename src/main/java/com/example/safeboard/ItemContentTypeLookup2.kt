/*
 * Resolves an index's content type by applying contentType to items[index].
 */
package com.example.safeboard

internal class ItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
