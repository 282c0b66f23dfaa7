package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.llegada
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun Capitulos(app: App, tmdb: String, numero: Int, sangria: Dp, serieTmdb: String = "") {
    val m = LocalMedidas.current
    val e = LocalEscala.current

    // Remembered without a key, so this keeps the first season shown; enAire below is true only
    // once a different season is displayed.
    val tvId = remember { numero }
    var datos by remember(numero) {
        // In TVDB mode the cached season is skipped, so it always starts null and is downloaded.
        mutableStateOf<JSONObject?>(if (Tmdb.seriesDeTvdb()) null else Tmdb.temporadaGuardada(tmdb, numero))
    }

    // Sin temporada en caché (o en modo TVDB) se descarga de TMDB.
    LaunchedEffect(numero) {
        if (datos == null) {
            datos = Tmdb.temporada(tmdb, numero)
        }
    }
    // A local copy lets the null check smart-cast the delegated state.
    val temporada = datos
    if (temporada == null) {
        Box(modifier = Modifier.padding(start = sangria), contentAlignment = Alignment.TopStart) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp, color = Piel.ROSA)
        }
        return
    }
    val caps = temporada.optJSONArray("episodes") ?: JSONArray()
    if (caps.length() == 0) {
        Box(modifier = Modifier.padding(start = sangria), contentAlignment = Alignment.TopStart) {
            Texto("Sin capítulos.", 13f, Piel.TENUE)
        }
        return
    }

    // Shows 30 episodes at first; the limit resets to 30 when the season changes.
    var limite by remember(numero) { mutableIntStateOf(30) }

    val progreso = remember(tmdb, numero, Progreso.version, temporada) {
        SerieSegun.de(tmdb)
    }

    // Capítulos con enlace: los de addons dedicados (numeración pasada a TMDB) y los descargados en local.
    val disponibles = remember(Dedicados.version, tmdb, numero, Local.version, temporada) {
        val set = HashSet<Int>()
        // Dedicated-addon numbering is converted to TMDB seasons first; a null at any step adds
        // nothing.
        NumeracionDeEnlaces.deTmdb(tmdb, Dedicados.episodios[tmdb])?.get(numero)?.let { set.addAll(it) }
        Local.lista
            .filter { it.tipo == "serie" && it.tmdb == tmdb && it.estado == "listo" && it.temporada == numero }
            .forEach { guardado -> guardado.episodio?.let { set.add(it) } }
        set
    }

    val filaModifier = Modifier.padding(horizontal = sangria)
    NavColumna(
        modifier = filaModifier.llegada(numero, 10.dp, enAire = numero != tvId),
        etiqueta = "capítulos",
        espacio = 10.dp,
    ) { cols ->
        caps.paraCada(limite = limite, alCambiarLimite = { limite = it }, mensajeFin = null) { cap ->
            val numeroCap = cap.optInt("episode_number")
            Capitulo(
                titulo = serieTmdb,
                ep = cap,
                segun = progreso,
                alTocar = {
                    val slug = mediaSlug("serie", tmdb, numero, numeroCap)
                    if (app.api)
                        app.api(slug)
                    else
                        app.ir("reproducir/$slug")
                },
                alFoco = {
                    if (numeroCap > 0) {
                        Enlaces.enfocar("series", tmdb, numero, numeroCap)
                        Dedicados.enfocar(tmdb, numero, numeroCap)
                    }
                },
                difuminado = numeroCap !in disponibles,
            )
        }
    }
}
