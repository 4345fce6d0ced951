/*
 * Holds a named guide with an optional note and ordered steps.
 */
package com.zalnolor.smartisan.ui

internal data class Guide(val name: String, val note: String? = null, val steps: List<String>)
