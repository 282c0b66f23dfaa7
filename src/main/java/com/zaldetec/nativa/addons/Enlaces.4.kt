package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonDeLaApp
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Enlaces {

    private val RES_4K: Regex
    private val RES_1080: Regex
    private val RES_720: Regex
    private val RES_480: Regex

    private val alcance: CoroutineScope

    /**
     * Convierte los streams de la app en enlaces montados, agrega al [vivo] los que aún no estaban
     * en [set] y, con [z], retira los que ya no vienen. Devuelve cuántos enlaces válidos llegaron.
     */
    internal suspend fun deLosMontados(
        set: HashSet<String>,
        app: AddonDeLaApp,
        s: String,
        vivo: EnVivo,
        list: List<JSONObject>,
        z: Boolean,
    ): Int {
        // Cada enlace guarda su posición en la lista original.
        val list2 =
            list.mapIndexed { i, it -> deStream(it, "app:${app.id}", s).copy(orden = i) }.filter {
                valeMontado(it)
            }
        // set.add is true only for keys not yet present, so known keys and repeats within the same
        // list are skipped.
        val nuevos = list2.filter { set.add(it.clave) }
        // Con z, se retiran las claves que ya no vienen en la lista.
        val retirados =
            if (z) {
                // This runs after the adds, so the set already holds the new keys and only keys
                // absent from this list remain.
                set.minus(list2.map { it.clave }.toSet())
            } else {
                emptySet()
            }
        set.removeAll(retirados)
        // Removals go before additions, both on the main thread.
        withContext(Dispatchers.Main) {
            retirados.forEach { vivo.quitar(it) }
            nuevos.forEach { vivo.poner(it) }
        }
        if (!Addons.sinFiltros(clave = "app:${app.id}")) {
            // Details load only for new links, in alcance, without waiting.
            nuevos.forEach { montado -> alcance.launch { datosDeMontado(app, montado, vivo = vivo) } }
        }
        return list2.size
    }

    /** Parámetro `&tr=` de un tracker, sin el prefijo `tracker:` y codificado. */
    private fun trackerQuery(s: String): CharSequence {
        val tr = URLEncoder.encode(s.removePrefix(prefix = "tracker:"), "UTF-8")
        return "&tr=${tr}"
    }

    /** Resolución detectada en el texto, o null si no hay ninguna. */
    private fun resolucionDe(s: String): String? {
        // Locale.ROOT keeps uppercasing independent of the device language.
        val name = s.uppercase(Locale.ROOT)
        // Checked from highest to lowest, so the first match wins.
        return when {
            hay(name, RES_4K) -> "4K"
            hay(name, RES_1080) -> "1080P"
            hay(name, RES_720) -> "720P"
            hay(name, RES_480) -> "480P"
            else -> null
        }
    }

    private fun hay(s: String, r: Regex) = r.containsMatchIn(s)

}
