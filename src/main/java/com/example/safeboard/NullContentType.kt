/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.safeboard

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
