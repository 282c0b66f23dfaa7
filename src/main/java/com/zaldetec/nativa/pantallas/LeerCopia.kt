package com.zaldetec.nativa.pantallas

import android.content.Context
import android.net.Uri

import com.zaldetec.nativa.datos.Copia

/** Lee los bytes de la copia [i] de [copias]. */
internal fun leerCopia(copia: Copia, ctx: Context, copias: List<Pair<String, Uri>>, i: Int): ByteArray =
    copia.leer(ctx, copias[i].second)
