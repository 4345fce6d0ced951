/*
 * Gives every index a null content type, yet still reads the item.
 */
package com.zalnolor.smartisan.ui

private class ItemsIndexedContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
