package com.zaldetec.nativa.datos

/** El guardado entero de las listas. Casco de `ListasSeg.guardarListas`. */
internal suspend fun guardarListas(s: Seguimiento.Servicio, listas: List<ListasSeg.Lista>) =
            ListasSeg.guardarListas(s.k, listas)
