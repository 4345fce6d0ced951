/*
 * Wraps the start of a tab press as a suspending function object. It animates the shared press
 * value up to 1 with the given spring.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

import kotlinx.coroutines.CoroutineScope

internal class GlassTabsPressInLambda(private val press: Animatable<Float, AnimationVector1D>, private val pressSpec: SpringSpec<Float>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the value reaches 1f. It ends early if another animateTo on the same
        // Animatable takes over.
        press.animateTo(1f, pressSpec)
    }
}
