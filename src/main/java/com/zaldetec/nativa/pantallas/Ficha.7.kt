package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.catalogo.CartelesDeTemporada
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.raya
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/**
 * Ficha key and season number being viewed; null when none.
 */
internal val temporadaALaVista = mutableStateOf<Pair<String, Int>?>(null)

// Temporada elegida por ficha ("tv/<id>") y el momento de la elección, en segundos.
private val temporadasElegidas = HashMap<String, Pair<Int, Long>>()

private fun temporadaEsEspecial(ep: JSONObject) = ep.optInt("season_number") == 0
private fun numeroDeTemporada(ep: JSONObject) = ep.optInt("season_number")

@Composable
private fun temporadaChips(temps: List<JSONObject>, tempIdx: MutableIntState, fichaKey: String, scope: RowScope) {
    for (t in temps) {
        val n = t.optInt("season_number")
        // Season number 0 holds the specials.
        val label = if (n == 0) "Especiales" else "Temporada $n"
        Box(Modifier.raya(n == tempIdx.intValue)) {
            Chip(
                label,
                n == tempIdx.intValue,
                {
                    tempIdx.intValue = n
                    val key = "tv/$fichaKey"
                    // Seconds, not milliseconds, as the comment on temporadasElegidas states.
                    temporadasElegidas[key] = Pair(n, System.currentTimeMillis() / 1000)
                    temporadaALaVista.value = fichaKey to n
                }
            )
        }
    }
}

@Composable
private fun VerEnSimkl(app: App, url: String?) {
    if (url.isNullOrEmpty()) return
    NavFila(clave = "simkl") {
        Boton(
            "Ver en Simkl",
            { abrirWeb(app, url) },
            Icons.AutoMirrored.Filled.OpenInNew,
            Estilo.TENUE,
            color = Piel.ROSA
        )
    }
}

// Cartel de la temporada que se está viendo en esta ficha, si hay una elegida.
@Composable
private fun cartelDeTemporada(tmdb: String, f: JSONObject): String? {
    DisposableEffect(tmdb) {
        onDispose {
            // Clear only if the value still belongs to this ficha, so leaving one ficha never
            // wipes a season chosen in another.
            if (temporadaALaVista.value?.first == tmdb) temporadaALaVista.value = null
        }
    }
    val n = temporadaALaVista.value?.takeIf { it.first == tmdb }?.second
    // Keyed on whether a season is chosen, not on which, so switching seasons reuses the loaded
    // map; nothing loads until the first choice.
    val carteles by produceState<Map<Int, String>>(emptyMap(), tmdb, f, n != null) {
        if (n != null) value = CartelesDeTemporada.de(tmdb, f)
    }
    // Null when no season is chosen here, the posters are not loaded yet, or that season has none.
    return n?.let { carteles[it] }
}

private fun datosDeFicha(data: JSONObject, esSerie: Boolean): String {
    val partes = mutableListOf<String>()
    val fecha = data.optString(if (esSerie) "first_air_date" else "release_date")
    // Only the year is kept, e.g. "2019-05-03" gives "2019"; shorter dates are skipped.
    if (fecha.length >= 4) partes.add(fecha.take(4))
    val L = Traducir::t
    if (esSerie) {
        val temps = data.optInt("number_of_seasons")
        if (temps > 0) partes.add(L(if (temps == 1) "1 temporada" else "$temps temporadas"))
        val caps = data.optInt("number_of_episodes")
        if (caps > 0) partes.add(L(if (caps == 1) "1 capítulo" else "$caps capítulos"))
    } else {
        val min = data.optInt("runtime")
        // 135 gives "2 h 15 min" and 65 gives "1 h 05 min"; 45 stays "45 min".
        if (min > 0) partes.add(if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)} min" else "$min min")
    }
    val idTmdb = data.optInt("id")
    // optInt returns 0 when "id" is absent, so 0 means no id.
    if (idTmdb != 0) terminaA(data, if (esSerie) "serie" else "pelicula", idTmdb.toString())?.let { partes.add(L(it)) }
    (Generos.deFicha(data, if (esSerie) "serie" else "pelicula").takeIf { it.isNotEmpty() })?.let { partes.add(it.joinToString(" · ")) }
    return partes.joinToString("   ·   ")
}

fun horaDe(millis: Long) =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis))

private fun notaTvdb(data: JSONObject, traduje: Boolean): String? {
    val deTvdb = data.optInt("_tvdb") > 0
    return when {
        deTvdb && traduje -> "Datos e imágenes: TheTVDB.com"
        deTvdb -> "Datos: TheTVDB.com"
        traduje -> "Imágenes: TheTVDB.com"
        else -> null
    }
}
