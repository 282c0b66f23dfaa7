// Stand-in for androidx.core.view.ViewCompat (Jetpack core, Android only): the call the app makes, over
// the framework's View.
package androidx.core.view

import android.view.View

object ViewCompat {
    @JvmStatic
    fun getRootWindowInsets(view: View): WindowInsetsCompat? = view.rootWindowInsets?.let { WindowInsetsCompat(it) }
}
