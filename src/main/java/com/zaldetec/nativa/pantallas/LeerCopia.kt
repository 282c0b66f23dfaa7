/*
 * Reads a backup's bytes with Copia.leer, choosing the backup either by index from a list of name
 * and Uri pairs or from the one Uri that LeerCopia holds.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import android.net.Uri
import com.zaldetec.nativa.datos.Copia

/** Lee los bytes de la copia [i] de [copias]. */
internal fun leerCopia(copia: Copia, ctx: Context, copias: List<Pair<String, Uri>>, i: Int): ByteArray =
    copia.leer(ctx, copias[i].second)


internal class LeerCopia(private val copia: Copia, private val ctx: Context, private val uri: Uri) {
    // Each call reads the stored uri again through copia.leer, and nothing is cached between
    // calls.
    suspend operator fun invoke(): ByteArray {
        return copia.leer(ctx, uri)
    }
}
