/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.safeboard

internal object LeftDrawerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
