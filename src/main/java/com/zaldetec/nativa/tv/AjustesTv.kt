/*
 * Shows the TV section of Settings: one entry per source with its current status, plus a form to
 * add sources and a few TV switches. Each source's status comes from `Tv.leyendo` while it is
 * being read and from `Tv.dicho` otherwise. Re-reading and adding run in `app.nav.alcance`, and
 * the outcome of each comes back through `alAcabar`. `NuevaFuente` builds a `FuenteTv`, appends it
 * to the `"tv_fuentes"` setting with `ponerFuente`, and only then starts `anadir`. `quitarFuente`
 * removes the source from that same setting, deletes its file if it has one, and then updates the
 * base.
 */
package com.zaldetec.nativa.tv

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.pantallas.CajaConexion
import com.zaldetec.nativa.pantallas.CheckFila
import com.zaldetec.nativa.pantallas.DatosYBotones
import com.zaldetec.nativa.pantallas.Linea
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.launch

/** La tele en Ajustes: las fuentes de canales y guías (añadir, leer de nuevo, quitar) y el directo. */
@Composable
fun AjustesTv(app: App, ancho: Float) {
    // Lo que acaba con Ajustes ya cerrado se dice con un aviso.
    val abierto = remember { booleanArrayOf(true) }
    // `abierto` is a one-element array, so a coroutine that finishes later reads the flag's
    // current value rather than a copy captured at launch. The effect receives that same array.
    DisposableEffect(Unit) { AjustesTvAbiertoDisposable(abierto) }
    var dicho by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // While Settings is open, the result appears inline through `dicho`. Otherwise it goes to
    // `app.avisar`.
    val alAcabar: (String, Boolean) -> Unit = { texto, mal -> if (abierto[0]) dicho = texto to mal else app.avisar(texto, mal) }
    CajaConexion("TV en directo", Icons.Default.Tv) {
        for (f in Tv.lista) {
            // Text in `Tv.leyendo` means a read is in progress, so it is never shown as an error.
            val (texto, mal) = Tv.leyendo[f.id]?.let { it to false } ?: Tv.dicho(f.id)
            DatosYBotones(ancho, "fuente ${f.id}", { m ->
                Column(m) {
                    Texto(f.nombre.ifEmpty { f.url.ifEmpty { f.servidor } }, 15f, Piel.TEXTO, maxLineas = 1, traducir = false)
                    Nota(texto, color = if (mal) Piel.ROJO else Piel.TENUE)
                }
            }) {
                // The read runs in the app's scope, so it keeps going if this screen goes away.
                Boton("Leer de nuevo", { app.nav.alcance.launch { actualizar(f.id, alAcabar) } }, Icons.Default.Refresh, Estilo.CONTORNO, "tv: leer ${f.id}")
                // Ids starting with `"addon_"` get no remove button. Sources added on this screen
                // always get ids starting with `"t"`.
                if (!f.id.startsWith("addon_")) Boton("Quitar", { quitarFuente(app, f) }, Icons.Default.Delete, Estilo.CONTORNO, "tv: quitar ${f.id}")
            }
        }
        dicho?.let { (texto, mal) -> Nota(texto, color = if (mal) Piel.ROJO else Piel.VERDE) }
        NuevaFuente(app, alAcabar)
        // The setting is saved first, so `Tv.alJuntar` sees the new value.
        CheckFila("Juntar los canales repetidos", "Un canal repetido en la misma fuente sale una vez.", Canales.juntar()) {
            Ajustes.poner("tv_juntar", it); Tv.alJuntar()
        }
        CheckFila("Vista previa del canal", null, vistaPrevia()) {
            // Without `Planes.tvExtras()` the value is not saved. The plan notice is shown
            // instead.
            if (Planes.tvExtras()) Ajustes.poner("tv_vista_previa", it) else Planes.avisar(app, Planes.Que.VISTA_PREVIA)
        }
        CheckFila("Al entrar, el último canal", null, Ajustes.si("tv_al_abrir")) { Ajustes.poner("tv_al_abrir", it) }
    }
}

/** Una fuente nueva: lista o guía por su dirección o desde un fichero, cuenta de Xtream Codes o portal Stalker. */
@Composable
private fun NuevaFuente(app: App, alAcabar: (String, Boolean) -> Unit) {
    // The form state lives only in composition. Adding a source clears every field except `tipo`.
    var tipo by remember { mutableStateOf(FuenteTv.TIPO_M3U) }
    var nombre by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // Xtream and Stalker are accounts: the address goes into `servidor` instead of `url`, and the
    // file option is hidden.
    val cuenta = tipo == FuenteTv.TIPO_XTREAM || tipo == FuenteTv.TIPO_STALKER
    val fichero = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val act = app.actividad
        if (uri != null && act != null) app.nav.alcance.launch {
            // The id is `"t"` plus the current millis in base 36. For example, 36000 ms gives
            // `"trs0"`. A blank name becomes `"Fichero"`.
            val f = FuenteTv("t" + System.currentTimeMillis().toString(36), tipo, nombre.ifBlank { "Fichero" }, fichero = true)
            // A non-null result from the copy is treated as error text: it is reported and nothing
            // is saved.
            copiarFicheroAjustes(act, uri, f.id)?.let { alAcabar(it, true); return@launch }
            // The source is stored before `anadir`, so it is already in the profile while it is
            // being read.
            ponerFuente(f)
            anadir(false, f, alAcabar)
        }
    }
    Linea {
        for ((t, n) in listOf(FuenteTv.TIPO_M3U to "Lista", FuenteTv.TIPO_XTREAM to "Xtream Codes", FuenteTv.TIPO_STALKER to "Portal Stalker", FuenteTv.TIPO_GUIA to "Guía XMLTV"))
            // Picking a chip changes only `tipo`. Text already typed into the fields is kept.
            Chip(n, tipo == t, { tipo = t })
    }
    Campo("Nombre", nombre, { nombre = it }, permitirEscribir = true)
    Campo(if (cuenta) "Servidor" else "Dirección", url, { url = it }, permitirEscribir = true)
    // For Stalker, the MAC is stored in `usuario`.
    if (tipo == FuenteTv.TIPO_STALKER) Campo("MAC", usuario, { usuario = it }, permitirEscribir = true)
    if (tipo == FuenteTv.TIPO_XTREAM) {
        Campo("Usuario", usuario, { usuario = it }, permitirEscribir = true)
        Campo("Contraseña", clave, { clave = it }, permitirEscribir = true, secreto = true)
    }
    Linea {
        Boton("Añadir", {
            // A blank address makes the button do nothing, with no message.
            if (url.isNotBlank()) {
                val d = url.trim()
                val f = FuenteTv("t" + System.currentTimeMillis().toString(36), tipo, nombre.trim().ifEmpty { Bajar.sitio(d) },
                    // Una lista dada solo por el host de un receptor: su lista de servicios OpenWebIF.
                    url = if (cuenta) "" else if (tipo == FuenteTv.TIPO_M3U) LeerListas.deReceptor(d) ?: d else d, servidor = if (cuenta) d else "", usuario = usuario.trim(), clave = clave)
                ponerFuente(f)
                // The fields are cleared right away, before the read finishes.
                url = ""; nombre = ""; usuario = ""; clave = ""
                app.nav.alcance.launch { anadir(false, f, alAcabar) }
            }
        }, Icons.Default.Add, Estilo.CONTORNO, "tv: añadir")
        if (!cuenta) Boton("Desde un fichero", { fichero.launch(arrayOf("*/*")) }, Icons.Default.FolderOpen, Estilo.CONTORNO, "tv: fichero")
    }
}

/**
 * Appends the source's map to the stored list. A missing list, or a value that is not a list,
 * counts as empty. Duplicates are not checked.
 */
private fun ponerFuente(f: FuenteTv) = Ajustes.poner("tv_fuentes", (Ajustes.get("tv_fuentes") as? List<*>).orEmpty() + f.mapa())

/** Quita la fuente del perfil y su fichero; la base se pone al día como con la cuenta. */
private fun quitarFuente(app: App, f: FuenteTv) {
    // Keeps every entry whose `"id"` differs. Entries that are not maps are also kept.
    Ajustes.poner("tv_fuentes", (Ajustes.get("tv_fuentes") as? List<*>).orEmpty().filterNot { (it as? Map<*, *>)?.get("id") == f.id })
    app.nav.alcance.launch {
        // The copied file is deleted only for file sources, and only while an activity is
        // available.
        if (f.fichero) app.actividad?.let { borrarFicheroAjustes(it, f.id) }
        Tv.alDiaConLaCuenta()
    }
}
