/*
 * Key function that returns null for every item passed in.
 */
package com.example.safeboard

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
