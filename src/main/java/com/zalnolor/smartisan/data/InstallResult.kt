/*
 * Three possible install outcomes: started, needs permission, or failed.
 */
package com.zalnolor.smartisan.data

enum class InstallResult { Started, NeedsPermission, Failed }
