/*
 * Adapts a per-item key function to a lookup by index over a fixed list.
 */
package com.zalnolor.smartisan.ui

internal class RequestItemKey(
    private val key: (RequestableApp) -> Any,
    private val items: List<RequestableApp>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
