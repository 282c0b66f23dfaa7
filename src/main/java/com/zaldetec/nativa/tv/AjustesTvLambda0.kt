/*
 * Turns a kind code and two captured mutable states into one single-argument function object, so
 * one class can stand in for eight text-handling bodies. Each call casts its argument to String,
 * then passes both states and that text to the body picked by kind.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState

/** Text callback that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda0(
    val kind: Int,
    val firstState: MutableState<Any?>,
    val secondState: MutableState<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Any argument that is not a String, null included, makes this cast throw before any body
        // runs.
        val text = p1 as String
        // Kinds 0 to 6 each have their own branch. Every other value, for example 7 or -1, falls
        // to the else body.
        return when (kind) {
            0 -> `$r8$lambda$Npg3AHnzNwGzVXJAOLdZpKt7Oyw`(firstState, secondState, text)
            1 -> `$r8$lambda$XkcOoWTsAwDmBIUO0LBU54kCinM`(firstState, secondState, text)
            2 -> `$r8$lambda$ovURFWKJHoZGpXk_zSsEuAQNa8w`(firstState, secondState, text)
            3 -> `$r8$lambda$3gSPYcbBWnB4YeWzyZlzOIaTD7g`(firstState, secondState, text)
            4 -> `$r8$lambda$UW55WIZ_AfA8wUBHwD_2eAfTZt4`(firstState, secondState, text)
            5 -> `$r8$lambda$w67vJpb_0kTO282H1DOeDonywZk`(firstState, secondState, text)
            6 -> `$r8$lambda$zbDUqOwsdUCdGc4mKrWuB0BVlXo`(firstState, secondState, text)
            else -> `$r8$lambda$MpeBKdC5Dt8bzDk4FsMqqJEJUhs`(firstState, secondState, text)
        }
    }
}
