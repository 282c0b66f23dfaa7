package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.AlinearFilas
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.hex
import com.zaldetec.nativa.ui.rememberFilasArriba
import com.zaldetec.nativa.ui.sombraSobreRosa
import kotlinx.coroutines.delay

// Tamaño en sp que no crece con la escala de fuente del sistema.
@Composable
private fun etiqueta(color: Color?, density: Density, s: String, f: Long, f2: Color = Color.White, en: Float = 8f)
= Box(
    Modifier
        .then(
            if (color != null) Modifier.border(1.dp, color, RoundedCornerShape(3.dp))
            else Modifier.background(hex(f), RoundedCornerShape(3.dp))
        )
        .padding(horizontal = 3.dp)
) {
    // Dividing by fontScale cancels the system scale. With en = 8 and fontScale 1.25 this gives
    // 6.4 sp, which still renders as 8 sp.
    Text(
        s,
        color = color ?: f2,
        fontSize = (en / density.fontScale).sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Tinted with the fixed hex colour when no colour is given.
 */
@Composable private fun persona(color: Color?)
= Icon(
    imageVector = Icons.Default.Person,
    contentDescription = null,
    tint = color ?: hex(0xFFFFCC34),
    modifier = Modifier.size(11.dp)
)

@Composable private fun Insignia(s: String, f: Color, f2: Color, modifier: Modifier) {
    val density = LocalDensity.current
    Box(
        modifier
            .background(f2, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp)
    ) {
        val tamano = if (s == "4K") 11f else 10f
        // With escala 1, "4K" gets 11 × 1.05 = 11.55 sp before the fontScale division, and other
        // labels get 10.5 sp.
        Text(
            s,
            color = f,
            fontSize = (LocalEscala.current * tamano * 1.05f / density.fontScale).sp,
            fontWeight = if (s== "4K") FontWeight.ExtraBold else FontWeight.Bold,
            style = if (f2 == Piel.ROSA) TextStyle(shadow = sombraSobreRosa()) else TextStyle.Default
        )
    }
}

/**
 * Stays null for anything composed outside the provider below.
 */
private val LocalHuecoCabecera = compositionLocalOf<HuecoCabecera?> { null }

// Pantalla de una sección en filas, con el cartel de cabecera arriba.
@Composable private fun PantallaFilasDeSeccion(app: App, s: String, catalogos: List<Catalogo>, icono: String) {
    val medidas = LocalMedidas.current
    val cabecera = remember { Cabecera() }
    SeguirAlCartel(cabecera)
    // Keyed on the catalog ids, so the search restarts only when the set of ids changes, not when
    // an equal list is rebuilt.
    LaunchedEffect(catalogos.map { it.id }) {
        // Busca, hasta 100 veces y cada 300 ms, la primera obra permitida para el cartel.
        repeat(100) {
            // Stops as soon as a cartel is set. After 100 tries (about 30 s) it gives up and
            // leaves obra null.
            if (cabecera.obra != null) return@LaunchedEffect
            // Catalogs are tried in list order and the first permitted obra wins. "mi_lista" takes
            // it from the saved items instead of from its row.
            catalogos.firstNotNullOfOrNull { cat ->
                if (cat.especial == "mi_lista") Biblioteca.guardados.asSequence()
                    .map { guardado -> Catalogos.obraDe(guardado) }
                    .firstOrNull { Parental.permitida(it) }
                else filaDe("cat:" + cat.id).obras.firstOrNull { Parental.permitida(it) }
            }?.let { cabecera.obra = it }
            // Waits before retrying when no catalog yielded a permitted obra.
            delay(300)
        }
    }
    // Hueco de cabecera compartido por las filas; se renueva al cambiar las medidas.
    val cabeceraFila = remember(medidas) { HuecoCabecera() }
    CompositionLocalProvider(LocalHuecoCabecera provides cabeceraFila) {
    NavColumna(Modifier.fillMaxSize(), s) {
        // En el celular ni cabecera ni barra del título.
        if (!medidas.movil) {
            CabeceraCatalogo(app, cabecera, icono)
            BarraDelTitulo(app, icono)
        }
        val arriba = rememberFilasArriba()
        AlinearFilas(arriba) {
            FilasDeSeccion(cabeceraFila, arriba, s, medidas, app, icono, catalogos, cabecera)
        }
    }
    }
}
