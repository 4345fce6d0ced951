/*
 * A private, immutable holder that pairs an index with three strings: name, firstPackage and
 * haystack.
 */
package com.zalnolor.smartisan.ui

private class PackIcon(
    val index: Int,
    val name: String,
    val firstPackage: String,
    val haystack: String,
)
