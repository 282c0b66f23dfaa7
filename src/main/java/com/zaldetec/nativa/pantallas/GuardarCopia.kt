package com.zaldetec.nativa.pantallas

import android.content.Context

import com.zaldetec.nativa.datos.Copia

/** Escribe la copia de [perfil] y devuelve dónde se ha guardado. */
internal fun guardarCopia(copia: Copia, ctx: Context, perfil: String): String =
    copia.guardar(ctx, copia.nombreDeArchivo(perfil), copia.exportar(perfil))
