package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.desplazado
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Fondo ya cargado de cada colección, por id. */
private val fotosDeTeja = SnapshotStateMap<String, String>()

@Composable
fun PantallaInicio(app: App) {
    // Cuenta las afinaciones de Inicio y el tiempo desde la composición hasta aplicarla.
    val arranque = SystemClock.uptimeMillis()
    // A plain array kept by remember: the count survives recompositions, and incrementing it never
    // triggers one.
    val cuenta = remember { intArrayOf(0) }
    // Runs after every applied composition. arranque was taken at the start of this composition,
    // so the figure is composition-to-apply time.
    SideEffect {
        cuenta[0]++
        MedirEntrada.apuntar("Inicio: afinación #${cuenta[0]} (${SystemClock.uptimeMillis() - arranque} ms)")
    }
    LaunchedEffect(Unit) { iniciarPrecarga() }
    // Al cambiar de perfil o de catálogos, vuelve a arrancar la precarga.
    LaunchedEffect(Ajustes.perfil, Catalogos.cambiados) {
        Precarga.empezar()
    }
    // Catálogos de la sección Inicio, cada uno con su título.
    val cona = Catalogos.leer()
    var lista: List<Pair<Catalogo, String>> =
        Catalogos.deLaSeccion(cona, "inicio").map { c -> c to c.nombre }
    // Sin conexión y sin ningún catálogo local con obras: pantalla de sin conexión.
    if (Red.sinConexion &&
        lista.none { (c, _) -> Catalogos.esLocal(c) && Local.obras(c.tipo).isNotEmpty() }) {
        SinConexionVacia()
        return
    }
    // Recién instalada y con red: antepone las películas/series destacadas que aún no estén.
    if (recienInstalada() && !Red.sinConexion) {
        val ausentes = listOf("peliculas" to "Películas destacadas", "series" to "Series destacadas")
            .filter { (id, _) -> lista.none { (c, _) -> c.id == id } }
            .mapNotNull { (id, nom) -> cona.deId(id)?.let { it to nom } }
        lista = ausentes + lista
    }

    // Fondos de las colecciones visibles que aún no lo tienen, tras 2 s.
    LaunchedEffect(Unit) {
        if (Rendimiento.ligero || Tmdb.esLibre) return@LaunchedEffect
        delay(2000)
        cona.colecciones.filter { !it.oculta }.forEach { col ->
            if (col.id in fotosDeTeja) return@forEach
            val foto: String? = when {
                col.id == "sagas" ->
                    Tmdb.pedir("collection/1241")?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                col.saga != null ->
                    Tmdb.pedir("collection/${col.saga}")?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                col.portada.isNotEmpty() ->
                    Tmdb.traer(col.portada)?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                // Sin saga ni portada: el fondo de la obra más votada de su fuente.
                else -> Catalogos.fuenteColeccion(col.id)?.first?.mas(20)
                    ?.filter { it.fondo != null }
                    ?.maxByOrNull { it.votos }
                    ?.fondo
            }
            foto?.let { fotosDeTeja[col.id] = it }
        }
    }

    val cabecera = remember { Cabecera() }
    val carrusel = conCarrusel()
    val origen = Ajustes.texto("carrusel_origen", "recomendadas")
    // ¿Hay algo que pinte empezados en Inicio? Un «Seguir» colocado como catálogo, o el
    // carrusel tomando de «Seguir viendo».
    val hayEmpezados = lista.any { (c, _) ->
        c.especial == "seguir_pelicula" || c.especial == "seguir_serie"
    } || (carrusel && origen in setOf("seguir", "seguir_biblioteca"))
    var deInicio: List<Empezado>? = null
    if (hayEmpezados) {
        deInicio = empezadosDeAhora()
    }
    if (hayEmpezados && deInicio == null) {
        // Aún no se han leído los empezados: no se presenta todavía.
        MedirEntrada.apuntar("Inicio: espera a «Seguir viendo»")
        // Returns before drawing anything, so no half-built Inicio is shown.
        return
    }
    // Con carrusel se espera a la portada de este perfil, salvo que esa espera ya se agotara.
    if (carrusel && !Portadas.esDeEstePerfil() && Portadas.esperaAgotada != Ajustes.perfil) {
        MedirEntrada.apuntar("Inicio: espera a la portada")
        LaunchedEffect(Ajustes.perfil) {
            val perfil = Ajustes.perfil
            // Plazo: si la portada tarda, deja de esperarla en este perfil.
            val vigilante = launch {
                delay(com.zaldetec.nativa.ui.PortadaTope.ms)
                // The stored profile is the one captured at launch, so an exhausted wait only
                // skips waiting in that profile; switching profile waits again.
                Portadas.esperaAgotada = perfil
            }
            // A CancellationException is rethrown so that leaving Inicio or changing profile
            // cancels normally instead of marking the wait as exhausted. Any other failure marks
            // it at once, so Inicio stops waiting.
            try { Portadas.poner() }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { Portadas.esperaAgotada = perfil }
            // Cancelled after success so a late timer cannot mark the wait as exhausted.
            vigilante.cancel()
        }
        return
    }
    if (!carrusel && hayEmpezados) {
        // Sin carrusel, la primera obra puede salir de los empezados.
    } else {
        // Empezados are passed on only without a carousel. With a carousel there is no first work.
        deInicio = null
    }

    val inicio: PrimeraDeInicio? =
        if (carrusel) null else primeraDeInicio(lista, deInicio)
    val obra = inicio?.obra
    // Cabecera "gorda" (cartel grande) solo sin carrusel y con una obra que mostrar o esperando.
    val gorda = !carrusel && (
        obra != null || cabecera.obra != null ||
        (inicio != null && inicio.esperando)
    )

    val medidas = LocalMedidas.current
    val listaEntrada = desplazado("inicio")

    if (gorda && medidas.movil) {
        // Variante móvil: una columna a pantalla completa con la navegación de Inicio.
        Column(
            modifier = Modifier.fillMaxSize().rebote().correVertical("inicio móvil").hueco(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            com.zaldetec.nativa.nav.NavColumna(
                clave = "inicio",
                espacio = 6.dp,
                contenido = {
                    CatalogosDeInicio(app, lista)
                },
            )
        }
    } else if (gorda) {
        SeguirAlCartel(cabecera)
        // Fija la obra de la cabecera si aún no tiene ninguna.
        LaunchedEffect(obra?.clave) { if (cabecera.obra == null) cabecera.obra = obra }
        // A new HuecoCabecera is built whenever medidas changes.
        val huecoCabecera = remember(medidas) { HuecoCabecera() }
        CompositionLocalProvider(LocalHuecoCabecera provides huecoCabecera) {
            InicioConCartel(app, cabecera, huecoCabecera, lista)
        }
    } else {
        // Sin cartel en la cabecera.
        val huecoCabecera = remember(medidas) { HuecoCabecera() }
        CompositionLocalProvider(LocalHuecoCabecera provides huecoCabecera) {
            ContenidoInicio(huecoCabecera, listaEntrada, app, lista)
        }
    }

    // Runs again whenever the header switches between large and plain, or the first work changes.
    LaunchedEffect(gorda, obra?.clave) {
        alPresentarInicio(app, gorda, obra)
    }
}
