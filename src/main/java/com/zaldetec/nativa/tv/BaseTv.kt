package com.zaldetec.nativa.tv

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * La base de la tele (SQLite): los canales de cada fuente, los canales de cada guía y sus
 * programas. Todos los valores van como parámetros.
 */
class BaseTv(ctx: Context) : SQLiteOpenHelper(ctx, "tv.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE canales (id INTEGER PRIMARY KEY AUTOINCREMENT, fuente TEXT NOT NULL, clave TEXT NOT NULL, " +
                "orden INTEGER NOT NULL, nombre TEXT NOT NULL, grupo TEXT NOT NULL, logo TEXT NOT NULL, numero INTEGER, " +
                "tvg_id TEXT NOT NULL, tvg_nombre TEXT NOT NULL, junta TEXT NOT NULL, url TEXT NOT NULL, cabeceras TEXT, " +
                "archivo TEXT, proteccion TEXT, protegido INTEGER NOT NULL, deporte TEXT, guia TEXT, guia_canal TEXT, " +
                "principal INTEGER, seguido INTEGER)",
        )
        db.execSQL("CREATE INDEX canales_fuente ON canales (fuente, orden)")
        db.execSQL("CREATE INDEX canales_clave ON canales (fuente, clave)")
        db.execSQL("CREATE INDEX canales_junta ON canales (junta)")
        db.execSQL("CREATE TABLE guia_canales (guia TEXT NOT NULL, id TEXT NOT NULL, nombres TEXT NOT NULL, icono TEXT NOT NULL)")
        db.execSQL("CREATE INDEX guia_canales_guia ON guia_canales (guia)")
        db.execSQL(
            "CREATE TABLE programas (guia TEXT NOT NULL, canal TEXT NOT NULL, inicio INTEGER NOT NULL, fin INTEGER NOT NULL, " +
                "titulo TEXT NOT NULL, sub TEXT NOT NULL, descr TEXT NOT NULL, categoria TEXT NOT NULL)",
        )
        db.execSQL("CREATE INDEX programas_canal ON programas (guia, canal, inicio)")
    }

    override fun onUpgrade(db: SQLiteDatabase, antes: Int, ahora: Int) {}

    /** Escribe los canales de una fuente (o los de una guía) dentro de una transacción. */
    inner class Escritura(private val db: SQLiteDatabase, private val fuente: String) {
        /** Cuántos canales (o programas) lleva escritos. */
        var n = 0
            private set
        private val vistas = HashMap<String, Int>()

        fun poner(
            clave: String, nombre: String, grupo: String, logo: String, numero: Int?, tvgId: String,
            tvgNombre: String, url: String, cabeceras: Map<String, String>, archivo: JSONObject?,
            proteccion: Map<String, String>,
        ) {
            // Una clave repetida en la misma lectura se distingue con "#n".
            val veces = (vistas[clave] ?: 0) + 1
            vistas[clave] = veces
            val v = ContentValues()
            v.put("fuente", fuente); v.put("clave", if (veces == 1) clave else "$clave#$veces")
            v.put("orden", n); v.put("nombre", nombre); v.put("grupo", grupo); v.put("logo", logo)
            v.put("numero", numero); v.put("tvg_id", tvgId); v.put("tvg_nombre", tvgNombre)
            v.put("junta", Cruce.normal(tvgNombre.ifEmpty { nombre })); v.put("url", url)
            v.put("cabeceras", if (cabeceras.isEmpty()) null else JSONObject(cabeceras).toString())
            v.put("archivo", archivo?.toString())
            v.put("proteccion", if (proteccion.isEmpty()) null else JSONObject(proteccion).toString())
            v.put("protegido", if (proteccion.keys.any { it in setOf("tipo", "clave", "legado", "drm") }) 1 else 0)
            v.put("deporte", Deportes.deCanal(nombre, grupo))
            db.insertOrThrow("canales", null, v)
            n++
        }

        /** Un canal de la guía, con sus nombres. */
        fun canalGuia(c: CanalGuia) {
            val v = ContentValues()
            v.put("guia", fuente); v.put("id", c.id); v.put("nombres", c.nombres.joinToString("\n")); v.put("icono", c.icono)
            db.insertOrThrow("guia_canales", null, v)
        }

        /** Un programa de la guía. */
        fun programa(p: ProgramaGuia) {
            val v = ContentValues()
            v.put("guia", fuente); v.put("canal", p.canal); v.put("inicio", p.inicio); v.put("fin", p.fin)
            v.put("titulo", p.titulo); v.put("sub", p.sub); v.put("descr", p.desc); v.put("categoria", p.categoria)
            db.insertOrThrow("programas", null, v)
            n++
        }
    }

    /** Cambia los canales de [fuente] por los que escriba [escribir]; devuelve cuántos. */
    fun reponerCanales(fuente: String, escribir: (Escritura) -> Unit): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("canales", "fuente = ?", arrayOf(fuente))
            val e = Escritura(db, fuente)
            escribir(e)
            juntar(db, fuente)
            db.setTransactionSuccessful()
            return e.n
        } finally {
            db.endTransaction()
        }
    }

    /** Cambia la guía [guia] por lo que escriba [escribir]; devuelve cuántos programas. */
    fun reponerGuia(guia: String, escribir: (Escritura) -> Unit): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("guia_canales", "guia = ?", arrayOf(guia))
            db.delete("programas", "guia = ?", arrayOf(guia))
            val e = Escritura(db, guia)
            escribir(e)
            db.setTransactionSuccessful()
            return e.n
        } finally {
            db.endTransaction()
        }
    }

    /** Marca los repetidos de la fuente (su principal) y numera los canales seguidos. */
    private fun juntar(db: SQLiteDatabase, fuente: String) {
        val filas = db.rawQuery("SELECT id, tvg_id, junta FROM canales WHERE fuente = ? ORDER BY orden", arrayOf(fuente)).use { c ->
            lista(c) { Juntar.Fila(it.getLong(0), fuente, it.getString(1), it.getString(2)) }
        }
        val dup = Juntar.INSTANCE.principales(filas)
        val seguidos = Juntar.INSTANCE.seguidos(filas, dup)
        for (f in filas) {
            val v = ContentValues()
            v.put("principal", dup[f.id]); v.put("seguido", seguidos[f.id])
            db.update("canales", v, "id = ?", arrayOf(f.id.toString()))
        }
    }

    /** Cuántos canales tiene la fuente y cuántos repiten otro. */
    fun cuenta(fuente: String): Pair<Int, Int> =
        readableDatabase.rawQuery(
            "SELECT COUNT(*), COUNT(principal) FROM canales WHERE fuente = ?", arrayOf(fuente),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) to c.getInt(1) else 0 to 0 }

    /** Cruza los canales de [fuente] con los de las [guias]; devuelve cuántos quedaron con guía. */
    fun cruzar(fuente: String, guias: List<String>): Int {
        val urlEs = HashMap<String, String>()
        val urlEsPorId = HashMap<String, String>()
        // La primera guía de la lista manda en un nombre repetido.
        for (g in guias.reversed()) {
            readableDatabase.rawQuery("SELECT id, nombres FROM guia_canales WHERE guia = ?", arrayOf(g)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val valor = "$g\u0000$id"
                    urlEs[id] = valor; urlEs[id.lowercase()] = valor
                    for (nombre in c.getString(1).split('\n').filter { it.isNotEmpty() }) {
                        urlEs[nombre] = valor
                        urlEsPorId[Cruce.normal(nombre)] = valor
                    }
                }
            }
        }
        val db = writableDatabase
        var con = 0
        db.beginTransaction()
        try {
            val filas = db.rawQuery("SELECT id, tvg_id, tvg_nombre, nombre FROM canales WHERE fuente = ?", arrayOf(fuente)).use { c ->
                lista(c) { Triple(it.getLong(0), it.getString(1), listOf(it.getString(2), it.getString(3)).filter { s -> s.isNotEmpty() }) }
            }
            for ((id, tvgId, nombres) in filas) {
                val hallado = Cruce.buscar(tvgId, nombres, urlEs, urlEsPorId)
                val v = ContentValues()
                v.put("guia", hallado?.substringBefore('\u0000')); v.put("guia_canal", hallado?.substringAfter('\u0000'))
                db.update("canales", v, "id = ?", arrayOf(id.toString()))
                if (hallado != null) con++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return con
    }

    /** Las guías guardadas cuyo id empieza por [prefijo] (las propias de una fuente). */
    fun guiasDe(prefijo: String): List<String> =
        readableDatabase.rawQuery("SELECT DISTINCT guia FROM guia_canales WHERE guia LIKE ? ESCAPE '\\'", arrayOf(escapar(prefijo) + "%"))
            .use { c -> lista(c) { it.getString(0) } }

    private val COLUMNAS = "id, fuente, clave, orden, nombre, grupo, logo, numero, tvg_id, tvg_nombre, guia, guia_canal, archivo, protegido, seguido"

    private fun fila(c: Cursor): FilaCanal {
        val archivo = c.getString(12)?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        return FilaCanal(
            c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6),
            if (c.isNull(7)) null else c.getInt(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11),
            archivo != null, c.getInt(13) != 0, archivo?.optInt("dias") ?: 0, if (c.isNull(14)) null else c.getInt(14),
        )
    }

    /** Las filas de esos ids. */
    fun canales(ids: LongArray): Map<Long, FilaCanal> {
        val r = HashMap<Long, FilaCanal>(ids.size)
        for (t in ids.indices step 500) {
            val lote = ids.slice(t until minOf(t + 500, ids.size))
            readableDatabase.rawQuery(
                "SELECT $COLUMNAS FROM canales WHERE id IN (${lote.joinToString(",") { "?" }})",
                lote.map { it.toString() }.toTypedArray(),
            ).use { c -> while (c.moveToNext()) fila(c).let { r[it.id] = it } }
        }
        return r
    }

    // Con "juntar", los repetidos no se ven: cuenta su principal.
    private fun visibles() = if (Canales.juntar()) " AND principal IS NULL" else ""

    /** Los ids de las claves "fuente|clave", en su orden y sin repetir. */
    fun idsDeClaves(claves: List<String>): LongArray {
        val juntar = Canales.juntar()
        val r = LinkedHashSet<Long>()
        for (k in claves) {
            readableDatabase.rawQuery(
                "SELECT id, principal FROM canales WHERE fuente = ? AND clave = ?",
                arrayOf(k.substringBefore('|'), k.substringAfter('|')),
            ).use { c -> if (c.moveToFirst()) r += if (juntar && !c.isNull(1)) c.getLong(1) else c.getLong(0) }
        }
        return r.toLongArray()
    }

    /** La clave con la que cuenta un canal: la de su principal si es un repetido; null si no está. */
    fun claveCanonica(s: String): String? =
        readableDatabase.rawQuery(
            "SELECT c.principal, p.fuente, p.clave FROM canales c LEFT JOIN canales p ON p.id = c.principal WHERE c.fuente = ? AND c.clave = ?",
            arrayOf(s.substringBefore('|'), s.substringAfter('|')),
        ).use { c ->
            when {
                !c.moveToFirst() -> null
                c.isNull(0) || !Canales.juntar() -> s
                else -> "${c.getString(1)}|${c.getString(2)}"
            }
        }

    /** Todos los canales de las fuentes, en su orden. */
    fun idsDeFuentes(fuentes: List<String>): LongArray =
        fuentes.flatMap { f ->
            readableDatabase.rawQuery("SELECT id FROM canales WHERE fuente = ?${visibles()} ORDER BY orden", arrayOf(f))
                .use { c -> lista(c) { it.getLong(0) } }
        }.toLongArray()

    /** Los canales de las fuentes cuyo nombre contiene [q]. */
    fun buscar(q: String, fuentes: List<String>): LongArray =
        fuentes.flatMap { f ->
            readableDatabase.rawQuery(
                "SELECT id FROM canales WHERE fuente = ? AND nombre LIKE ? ESCAPE '\\'${visibles()} ORDER BY orden",
                arrayOf(f, "%" + escapar(q) + "%"),
            ).use { c -> lista(c) { it.getLong(0) } }
        }.toLongArray()

    /** Los canales de la fuente que están en el grupo. */
    fun idsDeGrupo(fuente: String, grupo: String): LongArray =
        readableDatabase.rawQuery("SELECT id, grupo FROM canales WHERE fuente = ?${visibles()} ORDER BY orden", arrayOf(fuente))
            .use { c -> lista(c) { it.getLong(0) to it.getString(1) } }
            .filter { grupo in OrdenTv.grupos(it.second) }.map { it.first }.toLongArray()

    /** Los grupos de la fuente con cuántos canales tiene cada uno, por orden de aparición. */
    fun grupos(fuente: String): List<Pair<String, Int>> {
        val r = LinkedHashMap<String, Int>()
        readableDatabase.rawQuery("SELECT grupo FROM canales WHERE fuente = ?${visibles()} ORDER BY orden", arrayOf(fuente)).use { c ->
            while (c.moveToNext()) for (g in OrdenTv.grupos(c.getString(0))) r[g] = (r[g] ?: 0) + 1
        }
        return r.toList()
    }

    /** Los ids del mismo canal (su misma junta) en cada fuente que lo emite; el suyo primero. */
    fun emisiones(id: Long): LongArray {
        val junta = readableDatabase.rawQuery("SELECT junta, tvg_id FROM canales WHERE id = ?", arrayOf(id.toString()))
            .use { c -> if (c.moveToFirst()) c.getString(0) to c.getString(1) else null } ?: return longArrayOf(id)
        val otros = readableDatabase.rawQuery(
            "SELECT id FROM canales WHERE id <> ? AND ((junta <> '' AND junta = ?) OR (tvg_id <> '' AND tvg_id = ?)) ORDER BY fuente, orden",
            arrayOf(id.toString(), junta.first, junta.second),
        ).use { c -> lista(c) { it.getLong(0) } }
        return (listOf(id) + otros).toLongArray()
    }

    /** Los canales de deporte de las fuentes: (id, deporte). */
    fun canalesDeDeporte(fuentes: List<String>): List<Pair<Long, String>> =
        fuentes.flatMap { f ->
            readableDatabase.rawQuery(
                "SELECT id, deporte FROM canales WHERE fuente = ? AND deporte IS NOT NULL${visibles()} ORDER BY orden", arrayOf(f),
            ).use { c -> lista(c) { it.getLong(0) to it.getString(1) } }
        }

    /** Los partidos entre [desde] y [hasta] en los canales de deporte de las fuentes. */
    fun deportes(desde: Long, hasta: Long, fuentes: List<String>): List<Partido> =
        fuentes.flatMap { f ->
            readableDatabase.rawQuery(
                "SELECT c.id, p.canal, p.inicio, p.fin, p.titulo, p.sub, p.descr, p.categoria FROM canales c " +
                    "JOIN programas p ON p.guia = c.guia AND p.canal = c.guia_canal " +
                    "WHERE c.fuente = ? AND c.deporte IS NOT NULL AND p.fin > ? AND p.inicio < ?${visibles().replace("principal", "c.principal")} ORDER BY p.inicio",
                arrayOf(f, desde.toString(), hasta.toString()),
            ).use { c -> lista(c) { it.getLong(0) to programa(it, 1) } }
        }.mapNotNull { (canal, p) -> Deportes.deporte(p.titulo, p.categoria, p.desc)?.let { Partido(p, it, canal) } }
            .sortedBy { it.p.inicio }

    private fun programa(c: Cursor, i: Int) =
        ProgramaGuia(c.getString(i), c.getLong(i + 1), c.getLong(i + 2), c.getString(i + 3), c.getString(i + 4), c.getString(i + 5), c.getString(i + 6))

    /** Los [n] programas del canal de la guía que aún no acabaron a las [ahora]. */
    fun programas(guia: String, canal: String, ahora: Long, n: Int): List<ProgramaGuia> =
        readableDatabase.rawQuery(
            "SELECT canal, inicio, fin, titulo, sub, descr, categoria FROM programas WHERE guia = ? AND canal = ? AND fin > ? ORDER BY inicio LIMIT ?",
            arrayOf(guia, canal, ahora.toString(), n.toString()),
        ).use { c -> lista(c) { programa(it, 0) } }

    /** Los programas del canal de la guía que se emiten entre [desde] y [hasta]. */
    fun programasEntre(guia: String, canal: String, desde: Long, hasta: Long): List<ProgramaGuia> =
        readableDatabase.rawQuery(
            "SELECT canal, inicio, fin, titulo, sub, descr, categoria FROM programas WHERE guia = ? AND canal = ? AND fin > ? AND inicio < ? ORDER BY inicio",
            arrayOf(guia, canal, desde.toString(), hasta.toString()),
        ).use { c -> lista(c) { programa(it, 0) } }

    /** Cómo se abre el canal: su dirección, cabeceras, archivo y protección. */
    fun secreto(id: Long): SecretoCanal? =
        readableDatabase.rawQuery("SELECT url, cabeceras, archivo, proteccion FROM canales WHERE id = ?", arrayOf(id.toString())).use { c ->
            if (!c.moveToFirst()) return null
            val cab = c.getString(1)?.let { JSONObject(it) }
            SecretoCanal(
                c.getString(0),
                cab?.keys()?.asSequence()?.associateWith { cab.optString(it) } ?: emptyMap(),
                c.getString(2)?.let { JSONObject(it) },
                c.getString(3)?.let { JSONObject(it) },
            )
        }

    /** Las fuentes que tienen algo guardado (canales o guías). */
    fun fuentesGuardadas(): List<String> =
        readableDatabase.rawQuery(
            "SELECT DISTINCT fuente FROM canales UNION SELECT DISTINCT guia FROM guia_canales", null,
        ).use { c -> lista(c) { it.getString(0).substringBefore('#') } }.distinct()

    /** Borra los canales de la fuente y sus guías. */
    fun borrarFuente(fuente: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("canales", "fuente = ?", arrayOf(fuente))
            for (t in listOf("guia_canales", "programas"))
                db.delete(t, "guia = ? OR guia LIKE ? ESCAPE '\\'", arrayOf(fuente, escapar(fuente) + "#%"))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Cuántos programas guarda la guía. */
    fun programasDe(guia: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM programas WHERE guia = ?", arrayOf(guia))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    private fun escapar(s: String) = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    private inline fun <T> lista(c: Cursor, de: (Cursor) -> T): List<T> {
        val r = ArrayList<T>(c.count.coerceAtLeast(0))
        while (c.moveToNext()) r.add(de(c))
        return r
    }
}
