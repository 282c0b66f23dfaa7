// Stand-in for coil3's Android-only request options (imageRequests.android.kt): allowHardware and
// allowRgb565. They are kept in the request's or loader's extras like on Android; desktop Skia
// bitmaps are never hardware-backed nor RGB_565, so no decoder reads them.
package coil3.request

import coil3.Extras
import coil3.ImageLoader

private val permitirHardware = Extras.Key(default = true)
private val permitirRgb565 = Extras.Key(default = false)

fun ImageRequest.Builder.allowHardware(enable: Boolean) = apply { extras[permitirHardware] = enable }

fun ImageLoader.Builder.allowRgb565(enable: Boolean) = apply { extras[permitirRgb565] = enable }
