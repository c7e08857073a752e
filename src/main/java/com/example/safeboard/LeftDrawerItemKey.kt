/*
 * Turns a per-item key function into a key lookup by index over the given list.
 */
package com.example.safeboard

internal class LeftDrawerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
