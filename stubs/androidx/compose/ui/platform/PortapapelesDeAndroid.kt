// Stand-in for Compose UI's Android clipboard (AndroidClipboard): on Android the composition's Clipboard is the
// system's android.content.ClipboardManager, so that text copied anywhere is what a text field pastes. Desktop
// Compose holds a clip entry as an AWT Transferable: the clip's text goes in and out as one.
package androidx.compose.ui.platform

import android.content.ClipData
import android.content.ClipboardManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class PortapapelesDeAndroid(private val sistema: ClipboardManager) : Clipboard {
    override suspend fun getClipEntry(): ClipEntry? =
        sistema.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.let { ClipEntry(StringSelection(it.toString())) }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        val texto = clipEntry?.asAwtTransferable?.getTransferData(DataFlavor.stringFlavor) as? String
        if (texto == null) sistema.clearPrimaryClip() else sistema.setPrimaryClip(ClipData.newPlainText(null, texto))
    }
}
