package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun capituloImagen(
    m: Medidas,
    disponible: Boolean,
    id: String,
    sNum: Int,
    c: JSONObject,
    segun: SerieSegun?,
    vistos: HashSet<Int>,
    tag: String,
    scope: BoxScope,
    enfocado: Boolean,
) {
    Box(Modifier.size(m.anchoCapitulo.dp, m.altoCapitulo.dp).clip(RoundedCornerShape(8.dp)).background(Piel.TARJETA), contentAlignment = Alignment.Center) {
        // Spoilers are hidden only for available episodes, when the "ocultar_spoilers" setting is
        // on and the episode is not yet watched.
        val spoilThis = disponible && Ajustes.si("ocultar_spoilers") && !capVisto(id, sNum, c.optInt("episode_number"), segun)
        // An empty still_path leaves just the card background.
        val s = c.optString("still_path").takeIf { it.isNotEmpty() }
        if (s != null) {
            AsyncImage(
                Tmdb.imagen(s, "w300"), null,
                Modifier.fillMaxSize().let { if (spoilThis && !Rendimiento.ligero) it.blur(16.dp) else it },
                contentScale = ContentScale.Crop,
                colorFilter = if (disponible) null else GRIS,
            )
        }
        // In light-performance mode the image is not blurred, so this overlay is made much denser
        // to hide the still instead.
        if (spoilThis) Box(
            Modifier.fillMaxSize().background(if (Rendimiento.ligero) Color(0xF0141414) else Color(0x22000000))
        )
        Box(
            Modifier.align(Alignment.TopStart).padding(6.dp).background(Color(0xAA000000), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        ) { Texto(tag, 11f, Piel.TEXTO, FontWeight.ExtraBold) }
        // The play badge marks available episodes whose number is in vistos.
        if (disponible && vistos.contains(c.optInt("episode_number"))) {
            Icon(
                Icons.Filled.PlayCircle, null,
                Modifier.size(40f.aEscala()),
                tint = Color(0xDDFFFFFF),
            )
        }
    }
}

private fun menuCapitulo(
    app: App,
    id: String,
    nombre: String,
    sNum: Int,
    c: JSONObject,
    arr: JSONArray,
) = menuDelCapitulo(app, id, nombre, sNum, c.optInt("episode_number"), arr.length())

private fun verCapitulo(app: App, ver: QueVer) = ver(app, ver)
private fun segunDe(segun: SerieSegun?, id: String): SerieSegun? = segun

private fun verMas(arr: JSONArray, app: App, cap: MutableIntState, sNum: Int) {
    // Remember the episode at index cap, the first one the next batch reveals, before the list
    // grows. For season 2, episode 7 this gives "2x07", which is used to restore focus. It is null
    // when cap is past the end of the array.
    val sigViejo = arr.optJSONObject(cap.intValue)
    val navViejo = sigViejo
        ?.let { "${sNum}x${"%02d".format(it.optInt("episode_number"))}" }
    // Each press reveals 30 more episodes.
    cap.intValue += 30
    enfocarTrasVerMas(app, navViejo, "Ver más capítulos")
}

@Composable
private fun botonVerMas(arr: JSONArray, cap: MutableIntState, scope: BoxScope, enfocado: Boolean) {
    Row(
        modifier = Modifier
            .background(
                Piel.TARJETA,
                RoundedCornerShape(10.dp),
            )
            .border(
                1.dp,
                Piel.BORDE,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(22f.aEscala()), tint = Piel.TEXTO)
        // The remaining count is the total minus the shown count. For example, 45 episodes with 30
        // shown reads "quedan 15".
        Texto("Ver más capítulos · quedan ${arr.length() - cap.intValue}", 14f, Piel.TEXTO, FontWeight.Bold)
    }
}
