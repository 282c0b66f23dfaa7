// Stand-in for Compose UI's Android-only androidx.compose.ui.text.font.Font(resId, weight, style): the
// font file of res/font, read from the application's Resources when the text first needs it, and
// loaded by desktop Compose's Skia fonts.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    androidx.compose.ui.text.platform.Font(
        "res:$resId",
        { ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
        weight,
        style,
    )
