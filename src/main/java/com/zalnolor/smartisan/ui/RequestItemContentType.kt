/*
 * Turns a per-item content-type function into a lookup by index that reads items by position.
 */
package com.zalnolor.smartisan.ui

internal class RequestItemContentType(
    private val contentType: (RequestableApp) -> Any,
    private val items: List<RequestableApp>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
