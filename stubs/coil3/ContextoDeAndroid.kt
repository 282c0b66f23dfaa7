// Stand-in for coil3's Android signature SingletonImageLoader.get(Context): on Android a Context is
// coil's PlatformContext; on the JVM there is one PlatformContext, PlatformContext.INSTANCE.
package coil3

import android.content.Context

@Suppress("UNUSED_PARAMETER")
fun SingletonImageLoader.get(context: Context): ImageLoader = SingletonImageLoader.get(PlatformContext.INSTANCE)
