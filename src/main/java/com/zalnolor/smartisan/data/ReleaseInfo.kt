package com.zalnolor.smartisan.data

/** A release: its version, download URL, optional release notes and size. */
data class ReleaseInfo(val version: String, val url: String, val notes: String?, val size: Long)
