/*
 * Sorts each archive entry into videos or into reasons it cannot be seen, and answers whether the
 * entry covers at least half the window. Raw entries are sniffed from their first 4096 bytes, and
 * compressed ones from up to 1 MiB of packed data expanded by principioDe.
 */
package com.zaldetec.nativa.motor

import com.zaldetec.nativa.motor.Dentro.Entrada
import com.zaldetec.nativa.motor.Dentro.PorNombre
import com.zaldetec.nativa.motor.Dentro.Ventana
import com.zaldetec.nativa.motor.Dentro.principioDe
import com.zaldetec.nativa.motor.Dentro.queHay

internal class DentroElegirAlVer1(private val `$trabas`: ArrayList<Pair<Long, String>>, private val `$v`: Ventana, private val `$que`: String, private val `$videos`: ArrayList<Pair<Entrada, String>>) : suspend (Entrada) -> Boolean {

    override suspend fun invoke(e: Entrada): Boolean {
        // Long.MAX_VALUE as the size puts this reason above every other.
        if (e.partido) { `$trabas` += Long.MAX_VALUE to "es un volumen suelto de un RAR partido: faltan los demás"; return true }
        if (e.traba.isNotEmpty()) { `$trabas` += e.largo to e.traba; return e.largo * 2 >= `$v`.total }  // true si ocupa al menos la mitad del total
        // Empty entries are skipped, except in zip.
        if (e.largo <= 0L && `$que` != "zip") return false
        val c = e.comprimido
        val ddv = try {
            if (c == null)
                `$v`.trozo(e.desde, 4096)
            else {
                val vivo = `$v`.trozo(c.desde, minOf(c.empaquetado, 1L shl 20).toInt())
                principioDe(c, vivo, 4096)
            }
        } catch (x: NoSePuedeVer) { `$trabas` += e.largo to (x.message ?: ""); return e.largo * 2 >= `$v`.total }
        val (cual, extra) = queHay(ddv)
        if (cual == "video") `$videos` += e to extra
        else if (c != null) {
            // crudo lo dicen las magias al mirar el contenido; comprimido se pide el nombre
            val porNombre = if (ddv.isEmpty()) PorNombre.formato(e.nombre) else null
            if (porNombre != null) `$videos` += e to porNombre
            else `$trabas` += e.largo to "el ${`$que`} va comprimido y no he reconocido un vídeo dentro"
        }
        // Doubling avoids division: a 60-byte entry in a 100-byte window gives 120 >= 100, so
        // true.
        return e.largo * 2 >= `$v`.total
    }
}
