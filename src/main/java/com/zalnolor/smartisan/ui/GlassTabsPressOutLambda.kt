/*
 * Wraps the release of a tab press as a suspending function object. It springs the same press
 * value back to 0.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

import kotlinx.coroutines.CoroutineScope

internal class GlassTabsPressOutLambda(private val press: Animatable<Float, AnimationVector1D>, private val pressSpec: SpringSpec<Float>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Mirrors the press-in animation. Whichever of the two starts last cancels the other's
        // running animation.
        press.animateTo(0f, pressSpec)
    }
}
