package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavItem
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.correDeLado
import org.json.JSONObject

@Composable
private fun Temporadas(app: App, tmdb: String, ficha: JSONObject, sz: Float) {
    val me = LocalMedidas.current
    LocalEscala.current
    // Temporadas reales desde TheTVDB (Tmdb.temporadasDeTvdb). Si todavía
    // no llegaron, cae al `seasons` que ya trae TMDB.
    var deTvdb by remember(tmdb) {
        // Runs once per tmdb value, before the state is created.
        Tmdb.alDiaDeSeries()
        mutableStateOf<List<Int>?>(null)
    }
    // Keyed on tmdb; a null result keeps the `seasons` fallback.
    LaunchedEffect(tmdb) { deTvdb = Tmdb.temporadasDeTvdb(tmdb) }
    val lista: List<JSONObject>? = deTvdb?.map { JSONObject().put("season_number", it) }
        ?: ficha.optJSONArray("seasons")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
    // especiales (temporada 0) al final
    val reales = lista?.sortedWith(compareBy(
        { it.optInt("season_number").let { n -> if (n == 0) 1 else 0 } },
        { it.optInt("season_number") })).orEmpty()
    Column(Modifier.padding(top = 18.dp, bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(Modifier.padding(start = sz.dp)) {
            Texto("Temporadas", 20f, Piel.TEXTO, FontWeight.Bold)
        }
        if (reales.isEmpty()) {
            Box(Modifier.padding(start = sz.dp)) {
                Texto("No hay temporadas.", 14f, Piel.TENUE)
            }
            // Column is inline, so this return leaves Temporadas entirely: no selector, count or
            // Capitulos is composed when there are no seasons.
            return
        }
        // Keyed on deTvdb so the starting season is recomputed once the TheTVDB list replaces the
        // TMDB fallback; otherwise the selection could point at a season the new list lacks.
        var temp by remember(deTvdb) { mutableIntStateOf(temporadaInicial(tmdb, reales)) }
        val temporadas = reales
        // Selector de temporada: fila de pestañas que se desliza de lado.
        Box(Modifier.fillMaxWidth().correDeLado("temporadas"), contentAlignment = Alignment.TopStart) {
            // -1 when temp matches no season in the list.
            val idxT = temporadas.indexOfFirst { it.optInt("season_number") == temp }
            NavFila(Modifier.padding(horizontal = sz.dp), nombre = "temporadas", seleccionado = idxT, espacio = 8.dp) { _ ->
                temporadas.mapIndexed { i, t ->
                    val n = t.optInt("season_number")
                    // temp holds the season number, not the tab index, so specials select 0.
                    NavItem({ temp = n }, if (n == 0) "Especiales" else "Temporada $n", 0, null, i, t)
                }
            }
        }
        // Capítulos que TIENES (enlaces dedicados + biblioteca local lista), con la misma
        // numeración de enlaces que la pieza de abajo.
        val local = Local
        val dedicados = Dedicados
        // Distinct (season, episode) pairs, so an episode present both as a dedicated link and in
        // the local library counts once. Recomputed when either source's version or tmdb changes.
        val listos = remember(dedicados.version, tmdb, local.version) {
            val c = HashSet<Pair<Int, Int>>()
            NumeracionDeEnlaces.deTmdb(tmdb, dedicados.episodios[tmdb])?.forEach { (sN, l) -> l.forEach { c.add(sN to it) } }
            local.lista.filter { it.tipo == "serie" && it.tmdb == tmdb && it.estado == "listo" && it.temporada != null && it.episodio != null }.forEach { c.add(it.temporada!! to it.episodio!!) }
            c.size
        }
        if (listos > 0) Box(Modifier.padding(start = sz.dp)) {
            // 1 gives "capítulo"; 0 never reaches here; 2 gives "capítulos".
            Texto("Tienes $listos capítulo${if (listos != 1) "s" else ""}", 12f, Piel.TENUE)
        }
        else if (Addons.conEnlaces("serie").isNotEmpty()) Box(Modifier.padding(start = sz.dp)) {
            Texto("Los capítulos, de los addons de Stremio", 12f, Piel.TENUE)
        }

        Capitulos(app, tmdb, temp, sz, ficha.optString("name"))
    }
}
