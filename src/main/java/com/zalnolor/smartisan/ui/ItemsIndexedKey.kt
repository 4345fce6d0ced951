/*
 * Adapts a per-item key lambda into the index-only key function lazy lists take.
 */
package com.zalnolor.smartisan.ui

private class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
