/*
 * Key function that ignores its argument and always yields null.
 */
package com.example.safeboard

internal object LeftDrawerNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
