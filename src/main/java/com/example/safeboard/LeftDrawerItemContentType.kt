/*
 * Wraps a per-item content-type function as a lookup by index into a fixed item list.
 */
package com.example.safeboard

internal class LeftDrawerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
