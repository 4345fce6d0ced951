/*
 * Supplies a suspending Boolean-to-Boolean function object that does nothing but return its
 * argument.
 */
package com.zalnolor.smartisan.ui

/** Passes the flag through unchanged. */
internal class GlassTabsBooleanLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean {
        return value
    }
}
