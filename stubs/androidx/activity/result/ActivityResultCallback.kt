// Stand-in for androidx.activity.result.ActivityResultCallback (Jetpack activity, Android only).
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
