package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

// Title bar of the sections screen, with a button that opens the catalog settings.
@Composable
fun BarraDelTitulo(
    app: App,
    titulo: String,
    conAjustes: Boolean = true,
    cargando: Boolean = false,
) {
    val medidas = LocalMedidas.current
    // Single-row mode applies only off mobile and with settings enabled. It pairs zero top padding
    // with a 12dp upward offset, so both must change together.
    val barraFilaUnica = filaUnica() && !medidas.movil && conAjustes
    NavFila(
        Modifier
            .padding(
                start = medidas.margen.dp, top = when {
                    // The first matching branch wins. A TV in single-row mode therefore gets 0
                    // rather than 2, and mobile always gets 12.
                    medidas.movil -> 12f
                    barraFilaUnica -> 0f
                    medidas.tv && conAjustes -> 2f
                    else -> 8f
                }.dp, end = medidas.margen.dp, bottom = if (medidas.movil) 4f else 0f
            )
            .then(if (barraFilaUnica) Modifier.offset(y = (-12).dp) else Modifier),
        "orden",
        espacio = (if (medidas.movil) 14 else 20).dp,
        cargando = cargando,
    ) {
        Texto(titulo, if (medidas.movil) 24f else 20f, Piel.TEXTO, FontWeight.Bold)
        Boton("Personalizar catálogos", { abrirAjustes(app, "catalogos") }, icono = Icons.Default.Tune, estilo = Estilo.ICONO)
    }
}
