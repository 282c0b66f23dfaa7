// Stand-in for androidx.core.view.WindowInsetsCompat (Jetpack core, Android only): the framework's
// WindowInsets, with the inset types the app asks about.
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat internal constructor(private val insets: WindowInsets) {

    fun isVisible(typeMask: Int): Boolean = insets.isVisible(typeMask)

    object Type {
        @JvmStatic fun ime(): Int = WindowInsets.Type.ime()
        @JvmStatic fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
