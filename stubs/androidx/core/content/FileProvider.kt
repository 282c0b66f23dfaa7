// Stand-in for androidx.core.content.FileProvider (Jetpack core, Android only): a ContentProvider that
// serves the files under the roots named in its android.support.FILE_PROVIDER_PATHS meta-data
// (cache-path, files-path) as content://<authority>/<root name>/<path> URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Unlike androidx, this stub has no attachInfo check, so an exported provider, or one without
 * grantUriPermissions, is not rejected.
 */
open class FileProvider : ContentProvider() {

    override fun onCreate() = true

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(archivo(uri).extension) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val f = archivo(uri)
        val columnas = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columnas, 1).apply {
            // androidx keeps only the display-name and size columns of a projection; here each
            // other requested column stays, with a null value.
            addRow(columnas.map { if (it == OpenableColumns.SIZE) f.length() else if (it == OpenableColumns.DISPLAY_NAME) f.name else null })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = if (archivo(uri).delete()) 1 else 0

    private fun archivo(uri: Uri): File {
        val raiz = raices(context!!, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val f = File(raiz, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!f.path.startsWith(raiz.path)) throw SecurityException("Resolved path jumped beyond configured root")
        return f
    }

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val ruta = file.canonicalPath
            val (nombre, raiz) = raices(context, authority).entries
                .filter { ruta == it.value.path || ruta.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $ruta")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(nombre) + "/" + Uri.encode(ruta.substring(raiz.path.length).trimStart('/'), "/"))
                .build()
        }

        // Root name → directory, from the provider's paths XML.
        private fun raices(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val raices = HashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // This stub reads only cache-path and files-path; androidx also reads root-path
                // and the external-* tags, which are skipped here.
                val base = when (xml.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                raices[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return raices
        }
    }
}
