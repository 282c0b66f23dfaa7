package com.zaldetec.nativa.usenet

import com.zaldetec.nativa.motor.Dentro
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Una publicación Usenet entera: el NZB ya bajado y una conexión.
 * Lo lento es `suspend` y corre en el dispatcher de IO.
 */
class Publicacion(val nzb: Nzb, val cliente: Cliente) {
    constructor(nzbXml: ByteArray, cliente: Cliente) : this(Nzb.leer(nzbXml), cliente)

    val archivos = nzb.archivos

    /** Los archivos que de verdad sirven, y de qué es. Si "video", es uno solo. */
    var principal: List<ArchivoNzb> = emptyList()
        private set
    var clase: String = ""               // "video" | "rar" | "partido"
        private set

    // tamaño de cada archivo según el listado del PAR2, por nombre
    private val tamPar2 = HashMap<String, Long>()

    // aplica f a cada archivo en paralelo en IO; cada fallo queda como Result fallido
    private suspend fun <T> enParalelo(xs: List<ArchivoNzb>, f: (ArchivoNzb) -> T): List<Result<T>> =
        coroutineScope {
            // runCatching keeps one failure from cancelling the others, and results keep the order
            // of xs.
            xs.map { a -> async(Dispatchers.IO) { runCatching { f(a) } } }.awaitAll()
        }

    /**
     * Saca el nombre real de los archivos con nombre ofuscado. Si hay par2,
     * su listado da nombres, tamaños y el md5 de los primeros 16k de cada
     * archivo; si no, se toma el nombre de la cabecera del primer artículo.
     */
    private suspend fun nombresReales() {
        val dudosos = archivos.filter { ofuscado(it.nombre) }
        val par2 = archivos.filter { it.nombre.lowercase().endsWith(".par2") }.toMutableList()
        // There is nothing to rename and no par2 to read sizes from.
        if (dudosos.isEmpty() && par2.isEmpty()) return

        if (par2.isEmpty()) {
            // sin .par2 a la vista: puede haberlos con nombre ofuscado entre los
            // archivos pequeños; se prueban los 4 menores de como mucho 3 segmentos
            for (a in dudosos.filter { it.segmentos.size <= 3 }.sortedBy { it.bytes }.take(4)) {
                // A failed fetch only skips this candidate.
                val dato = try { cliente.articulo(a.segmentos[0].id).datos } catch (_: Exception) { continue }
                // Marking real as "par2" keeps this file out of pendientes and out of the video
                // candidates in analizar.
                if (Par2.esPar2(dato)) { par2.add(a); a.real = "par2" }
            }
        }

        // el listado del par2 más pequeño: de ahí salen nombres, tamaños y md5s
        val pequeno = par2.minByOrNull { it.bytes }
        val desc = (pequeno?.let { a ->
            try {
                val out = ByteArrayOutputStream()
                // Only the first 8 segments are joined and parsed. Any download or parse failure
                // leaves the listing empty.
                for (s in a.segmentos.take(8)) out.write(cliente.articulo(s.id).datos)
                Par2.leer(out.toByteArray())
            } catch (_: Exception) { null }
        } ?: emptyList())
            .also { ds -> for (d in ds) tamPar2[d.nombre] = d.tamano }
        val pendientes = dudosos.filter { it.real != "par2" }.toMutableList()
        if (pendientes.isEmpty()) return

        if (desc.isEmpty()) {
            // sin listado del par2: el nombre que traiga la cabecera del primer artículo
            val muestra = pendientes.sortedWith(compareBy({ it.idx }, { archivos.indexOf(it) })).take(MAX_SIN_PAR2)
            for ((a, r) in muestra.zip(enParalelo(muestra) { cliente.articulo(it.segmentos[0].id).info.nombre }))
                // A header name that is empty or has no known extension is ignored.
                r.getOrNull()?.takeIf { it.isNotEmpty() && !ofuscado(it) }?.let { n -> a.real = n }
            // Only files that got a name are renamed. The rest keep their current name.
            for (a in pendientes) a.real?.let { a.nombre = it }
            return
        }

        val porMd5 = desc.associateBy { it.md5de16k }
        // Si el par2 nombra tantos archivos como quedan sin resolver y los
        // extremos cuadran por md5, se mapea posición a posición; si no,
        // cada archivo por el md5 de sus primeros 16k.
        val nombresSec = desc.map { it.nombre }.filterNot { it.lowercase().endsWith(".par2") }
            .sortedWith(compareBy({ baseVol(it) }, { ordenVol(it).first }, { ordenVol(it).second }))
        val secuencia = pendientes.sortedWith(compareBy({ it.idx }, { archivos.indexOf(it) }))
        var mapear = false
        // Positional mapping needs at least two files and equal counts on both sides. Only the
        // first and last are checked by md5, so the interior files are assumed to follow the same
        // sorted order.
        if (secuencia.size == nombresSec.size && secuencia.size >= 2) {
            // solo se comprueban el primero y el último
            val primDefin = secuencia.first() to secuencia.last()
            val extremos = enParalelo(listOf(primDefin.first, primDefin.second)) {
                Par2.md5de16k(cliente.articulo(it.segmentos[0].id).datos)
            }
            // A failed download gives null, which matches no entry in porMd5, so positional
            // mapping is dropped.
            mapear = porMd5[extremos[0].getOrNull()]?.nombre == nombresSec.first() &&
                     porMd5[extremos[1].getOrNull()]?.nombre == nombresSec.last()
        }
        if (mapear) {
            for ((a, d) in secuencia.zip(nombresSec)) a.real = d
        } else {
            for ((a, r) in secuencia.zip(enParalelo(secuencia) { Par2.md5de16k(cliente.articulo(it.segmentos[0].id).datos) }))
                // A file whose fetch failed or whose md5 is not in the listing keeps real unset
                // and its current name.
                porMd5[r.getOrNull()]?.let { a.real = it.nombre }
        }
        for (a in pendientes) a.real?.let { a.nombre = it }
    }

    /**
     * El tamaño de cada parte. Si el listado del par2 los da todos, salen de
     * ahí; si no, se abren la primera, la segunda, la última y las interiores
     * que no se parezcan a la segunda, y las que sigan sin tamaño toman el de
     * la segunda.
     */
    private suspend fun tamanos(partes: List<ArchivoUsenet>): List<Long> {
        val falta = partes.any { (tamPar2[it.nombre] ?: 0L) <= 0L }
        if (falta) {
            val idx = listOf(0, 1, partes.size - 1).filter { it in partes.indices }
            val interno = (2 until partes.size - 1).filter { i ->
                // las de igual número de segmentos y tamaño a menos de un 1% de la segunda no se abren
                val a = partes[i].nzb; val b = partes[1].nzb
                // For example, if the second part is 1,000,000 bytes, an interior part with the
                // same segment count and 995,000 bytes differs by 5,000, which is within 10,000,
                // so it is not opened.
                !(a.segmentos.size == b.segmentos.size && abs(a.bytes - b.bytes) <= b.bytes / 100)
            }
            // The index lists can repeat an index: with one part it is 0 twice, and with two parts
            // it is 1 twice. distinct keeps each part from being opened twice.
            val abrir = (idx + interno).distinct()
            coroutineScope {
                abrir.map { i -> async(Dispatchers.IO) { partes[i].abrir() } }.awaitAll()
            }
        } else {
            // Every name has a positive size in tamPar2 here, because falta was false, so the !!
            // cannot throw.
            return partes.map { tamPar2[it.nombre]!! }
        }
        // Parts left unopened still have a size of zero or less, so they take the second part's
        // size. The filter above opened every part that differs from it by more than 1% or in
        // segment count.
        return partes.map { a -> (if (a.tamano > 0) a else partes[1]).tamano }
    }

    /**
     * Abre la principal y localiza el vídeo dentro: directo, dentro de los
     * volúmenes RAR o repartido entre las partes. Si va comprimido, falla.
     */
    suspend fun abrir(): Abierta {
        return withContext(Dispatchers.IO) {
            // The first call to abrir runs the analysis if it has not been done yet.
            if (principal.isEmpty()) analizar()
            val partes = principal.map { ArchivoUsenet(it, cliente) }
            if (clase == "video") {
                val u = partes[0].abrir()
                // dónde está el vídeo dentro del archivo, y si va comprimido
                val d = Dentro.dondeEsta({ a, l -> u.leer(a, l) }, u.tamano)
                if (d.comprimido != null) error("va comprimido")
                return@withContext Abierta(listOf(Tramo(u, 0, u.tamano)), d.desde, d.largo, d.nombre ?: u.nombre, d.formato)
            }
            val tams = tamanos(partes)
            val leer: suspend (Int, Long, Int) -> ByteArray = { i, a, l -> partes[i].leer(a, l) }
            // RAR de varios volúmenes: los tramos de cada volumen que son el contenido
            if (clase == "rar" && partes.size > 2) {
                val r = Dentro.volumenesDeRar(tams, leer, true)
                if (r.comprimido != null) error("el RAR va comprimido")
                // Volume ranges are used only when one was found for every part. Otherwise the
                // code falls through to deLasPartes.
                if (r.tramos != null && r.tramos.size == partes.size) {
                    val tramos = r.tramos.mapIndexed { i, p -> Tramo(partes[i], p.first, p.second) }
                    val todo = Abierta(tramos, 0, tramos.sumOf { it.largo }, r.nombre, null)
                    val d = Dentro.dondeEsta({ a, l -> todo.leerCrudo(a, l) }, todo.total)
                    if (d.comprimido == null)
                        return@withContext Abierta(tramos, d.desde, d.largo, d.nombre ?: r.nombre, d.formato)
                    error("va comprimido")
                }
            }
            val v = Dentro.deLasPartes(tams, leer)
            if (v.donde.comprimido != null) error("el RAR va comprimido")
            val tramos = v.tramos.mapIndexed { i, p -> Tramo(partes[i], p.first, p.second) }
            Abierta(tramos, v.donde.desde, v.donde.largo, v.donde.nombre ?: partes[0].nombre, v.donde.formato)
        }
    }

    /**
     * Decide qué archivos forman la principal y de qué clase es.
     */
    suspend fun analizar(): Publicacion {
        val partes = withContext(Dispatchers.IO) {
            // nombres reales antes de decidir nada
            nombresReales()

            val pelis = archivos.filter {
                !EXT_SOBRA.containsMatchIn(it.nombre) && it.real != "par2"
            }
            if (pelis.isEmpty()) throw ErrorUsenet("la publicación no trae ningún vídeo")
            // el mayor vídeo, salvo que un grupo de volúmenes sume más
            val video = pelis.filter { EXT_VIDEO.containsMatchIn(it.nombre) }.maxByOrNull { it.bytes }
            // volúmenes RAR o partidos, agrupados por nombre base
            val rarAny = pelis.filter { RAR_VOL.containsMatchIn(it.nombre) || PARTIDO.containsMatchIn(it.nombre) }
            val grupo = rarAny.groupBy { baseVol(it.nombre) }.maxByOrNull { it.value.sumOf { a -> a.bytes } }

            // On a tie the single video wins over the volume group.
            if (video != null && (grupo == null || video.bytes >= grupo.value.sumOf { it.bytes })) {
                principal = listOf(video)
                clase = "video"
            } else if (grupo != null) {
                principal = grupo.value.sortedWith(ORDEN)
                // RAR si el primero tiene nombre de volumen RAR; si no, partido.
                clase = if (RAR_VOL.containsMatchIn(principal[0].nombre)) "rar" else "partido"
            } else {
                // ni vídeo ni volúmenes: se miran los primeros bytes del primer archivo
                val primero = pelis.sortedWith(compareBy({ it.idx }, { archivos.indexOf(it) }))
                val datos = cliente.articulo(primero[0].segmentos[0].id).datos
                if (esRar(datos)) {
                    // This keeps files larger than a fifth of the first one. For example, if the
                    // first is 50 MB, anything over 10 MB stays.
                    principal = primero.filter { it.bytes > primero[0].bytes / 5 }
                    clase = "rar"
                } else {
                    // pelis is non-empty by the check above, so maxBy has an element.
                    val unico = primero.maxBy { it.bytes }
                    principal = listOf(unico)
                    clase = "video"
                }
            }
            this@Publicacion
        }
        return partes
    }

    companion object {
        // tope de archivos que se miran cuando no hay listado del par2
        const val MAX_SIN_PAR2 = 64

        val EXT_VIDEO = Regex("\\.(mkv|mp4|m4v|mov|avi|ts|m2ts|mts|webm|wmv|mpg|mpeg|vob|flv|ogv|3gp)$", RegexOption.IGNORE_CASE)
        val EXT_SOBRA = Regex("\\.(par2|nfo|sfv|srr|srs|nzb|jpg|jpeg|png|txt|url|md5|sha1|exe|db)$", RegexOption.IGNORE_CASE)
        val RAR_VOL = Regex("\\.(part\\d+\\.rar|rar|r\\d{2,3}|s\\d{2})$", RegexOption.IGNORE_CASE)
        // volúmenes partidos: .001, .002…
        val PARTIDO = Regex("\\.(\\d{3})$")

        // firma de un RAR: "Rar!" 1A 07
        private val FIRMA_RAR = "Rar!".toByteArray() + byteArrayOf(0x1A, 0x07)


        /** Nombre sin ninguna extensión conocida. */
        fun ofuscado(nombre: String) = !EXT_VIDEO.containsMatchIn(nombre) && !RAR_VOL.containsMatchIn(nombre) &&
            !EXT_SOBRA.containsMatchIn(nombre) && !PARTIDO.containsMatchIn(nombre)

        /** Nombre base de un volumen: sin la extensión de volumen y en minúsculas. */
        fun baseVol(n: String): String =
            n.replace(Regex("\\.part\\d+\\.rar$", RegexOption.IGNORE_CASE), "")
             .replace(Regex("\\.(rar|r\\d{2,3}|s\\d{2})$", RegexOption.IGNORE_CASE), "")
             .replace(PARTIDO, "").lowercase()

        /** ¿Los datos crudos son un RAR? Por la firma, no por el nombre. */
        fun esRar(d: ByteArray?): Boolean {
            // Null input or fewer than 6 bytes cannot hold the signature.
            if (d == null || d.size < 6) return false
            return (0 until 6).all { d[it] == FIRMA_RAR[it] }
        }

        /** (grupo, item) de orden, significativo solo dentro de un mismo grupo. */
        fun ordenVol(n: String): Pair<Int, Int> {
            Regex("\\.part(\\d+)\\.rar$", RegexOption.IGNORE_CASE).find(n)?.let { return 0 to it.groupValues[1].toInt() }
            val b = n.lowercase()
            // A bare .rar gets -1, so it sorts before the numbered .partN.rar volumes in group 0.
            if (b.endsWith(".rar")) return 0 to -1
            Regex("\\.r(\\d+)$", RegexOption.IGNORE_CASE).find(n)?.let { return 1 to it.groupValues[1].toInt() }
            Regex("\\.s(\\d+)$", RegexOption.IGNORE_CASE).find(n)?.let { return 2 to it.groupValues[1].toInt() }
            PARTIDO.find(n)?.let { return 3 to it.groupValues[1].toInt() }  // .001
            // Names that match no volume pattern sort after all the others.
            return 4 to 0
        }

        // orden de los volúmenes según ordenVol
        private val ORDEN = compareBy<ArchivoNzb>({ ordenVol(it.nombre).first }, { ordenVol(it.nombre).second })
    }
}
