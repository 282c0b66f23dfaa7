package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.pantallas.DosVeces
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

/** Cabecera de un grupo de canales: su nombre, cuántos canales tiene y sus acciones. */
@Composable
private fun CabeceraDelGrupo(
    app: App,
    clave: String,
    etiqueta: String,
    total: Int,
) {
    NavFila(Modifier
        .fillMaxWidth()
        .padding(bottom = 6.dp), "tv cabecera", espacio = 12) {
        Texto(etiqueta, 17f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1,
            soloSiVive = !Canales.delUsuario(clave))
        Texto(
            if (total == 1) "1 canal" else "${Tv.miles(total)} canales",
            12f, Piel.TENUE, maxLineas = 1,
        )
        // The clear action appears only for the "rec" group, and only when it holds at least one
        // channel.
        if (clave == "rec" && total > 0) {
            DosVeces("Vaciar", "¿Vaciar? Otra vez", Icons.Default.DeleteSweep, Piel.ROJO, Estilo.TENUE) {
                Canales.vaciarRecientes(); app.avisar("Recientes vaciados.")
            }
        }
        // The move hint is limited to favourites and "l:" groups, and shows only while
        // EstadoTv.moviendo is not null.
        if (clave == "fav" || clave.startsWith("l:")) {
            if (EstadoTv.moviendo != null)
                Texto("↑ ↓ para moverlo · OK para terminar", 12f, Piel.ROSA, maxLineas = 1)
        }
        // Solo las listas propias se pueden editar.
        MisListas.deClave(clave)?.let { lista ->
            Boton("Editar la lista", { editarLista(app, lista.id) },
                Icons.Default.Edit, Estilo.TENUE, "tv: editar lista")
        }
    }
}
