// Stand-in for Compose foundation's Android-only WindowInsets.imeAnimationTarget: desktop Compose has
// no keyboard animation, so the target is the keyboard's inset as it stands (WindowInsets.ime).
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable

val WindowInsets.Companion.imeAnimationTarget: WindowInsets
    @Composable @NonRestartableComposable get() = WindowInsets.ime
