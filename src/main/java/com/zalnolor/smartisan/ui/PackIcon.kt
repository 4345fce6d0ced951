/*
 * An immutable holder that pairs an index with three strings: name, firstPackage and
 * haystack.
 */
package com.zalnolor.smartisan.ui

internal class PackIcon(
    val index: Int,
    val name: String,
    val firstPackage: String,
    val haystack: String,
)
