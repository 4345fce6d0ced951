/*
 * A function object that ignores its argument and always returns null.
 */
package com.zalnolor.smartisan.ui

internal object RequestItemNoKey : (Any) -> Nothing? {
    override fun invoke(index: Any): Nothing? = null
}
