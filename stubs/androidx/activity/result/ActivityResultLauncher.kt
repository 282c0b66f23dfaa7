// Stand-in for androidx.activity.result.ActivityResultLauncher (Jetpack activity, Android only):
// what registerForActivityResult gives back; launch starts the activity for its result.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}
