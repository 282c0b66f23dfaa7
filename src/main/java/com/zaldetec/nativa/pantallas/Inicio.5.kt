package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Vista

/** Una fila por cada catálogo de la lista, en su orden. Los especiales (mi lista, seguir viendo,
 *  colecciones, locales) usan sus propias filas. `mezclarTipos`: a los catálogos de un solo tipo
 *  se les añade "Películas" o "Series" al título. Cada fila normal recibe el modo de su catálogo
 *  (`Nuevos.modoDe`) por `Nuevos.LocalModo`. */
@Composable
fun FilasDeCatalogos(
    app: App,
    catalogos: kotlin.collections.List<Pair<Catalogo, String>>,
    mezclarTipos: Boolean,
    onColeccion: ((String, String) -> Unit)? = null,
    onCartel: ((String) -> Unit)? = null,
) {
    // "seguir viendo": si no es null, solo el especial con esa marca sale, como una fila conjunta;
    // si es null, cada especial de seguir saca su propia fila.
    val marcasSeguir = catalogos.map { it.first }
    // This is computed once over every catalog so that all rows agree on which special shows the
    // joint row.
    val seguir = Catalogos.seguirJuntoEn(marcasSeguir)
    for ((cat, etiqueta) in catalogos) {
        // Keying by the catalog id keeps each row's remembered state with its catalog when the
        // list is reordered.
        key(cat.id) {
            val marca = cat.especial
            val nombre = etiqueta
            if (marca != null) {
                // Especiales: cada uno tiene su propia fila.
                when (marca) {
                    "mi_lista" -> FilaMiLista(app, nombre, onCartel)
                    "colecciones" -> FilaColecciones(app, nombre, onColeccion)
                    "local_pelicula", "local_serie" -> {
                        // Archivos locales: la versión de la fila cuenta los que están listos, más uno.
                        val locales = Local.lista.count { it.estado == "listo" } + 1
                        val idCat = "cat:${cat.id}"; val fuente = remember(cat) { { fuenteDeCatalogo(cat) } }
                        FilaDeCarteles(app, idCat, nombre, fuente, false, remember(app, cat) { { verTodoDeCatalogo(app, cat) } }, onCartel, false, false, locales)
                    }
                    "seguir_pelicula", "seguir_serie" -> {
                        // When a joint row is chosen, only the special with that mark draws it and
                        // the other "seguir" special draws nothing.
                        if (seguir == null) FilaSeguir(app, nombre, if (marca == "seguir_pelicula") "pelicula" else "serie", onCartel)
                        else if (marca == seguir) FilaSeguir(app, "Seguir viendo", null, onCartel)
                    }
                }
            } else {
                // Catálogo normal: una fila de carteles con el modo de su catálogo.
                val mixto = cat.tipo == "ambas"
                val etiquetaTipo = if (cat.tipo == "pelicula") "Películas" else "Series"
                // Example: "Acción" of type "serie" becomes "Acción · Series", while "Mis series"
                // stays as is because the match ignores case. Any type other than "pelicula" gets
                // "Series".
                val titulo = if (mezclarTipos && !mixto && !nombre.lowercase().contains(etiquetaTipo.lowercase())) "$nombre · $etiquetaTipo" else nombre
                CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.modoDe(cat)) { filaDeCatalogo(cat, mixto, mezclarTipos, app, titulo, onCartel) }
            }
        }
    }
}

/** La [Fuente] de la que la fila carga los carteles del catálogo. */
private fun fuenteDeCatalogo(catalogo: Catalogo): Fuente = Catalogos.fuente(catalogo)

/** Abre "ver todo" del catálogo; con secciones, en la sección del catálogo, si no en "inicio". */
private fun verTodoDeCatalogo(app: App, catalogo: Catalogo) {
    // The settings are read at click time, not when the row is composed.
    app.ir(Vista.VerTodo(catalogo.id, if (Catalogos.leer().conSecciones) catalogo.donde else "inicio"))
}

/** Abre el catálogo como colección. */
private fun coleccionDeCatalogo(app: App, catalogo: Catalogo) {
    app.ir(Vista.ColeccionV("cat:${catalogo.id}"))
}

/** Un catálogo como fila de carteles. Los catálogos mixtos (películas y series) abren su colección
 *  al pedir más; los demás abren "ver todo". Con `mezclarTipos` se ocultan los vistos si así está
 *  configurado. */
@Composable
private fun filaDeCatalogo(
    cat: Catalogo, mixto: Boolean, mezclarTipos: Boolean, app: App, nombre: String, onCartel: ((String) -> Unit)?,
) {
    val idCat = "cat:${cat.id}"
    // Mixed catalogs pass false here.
    val incluirVistos = !mixto
    // Gaps only apply when types are mixed and the setting is on.
    val huecosAtras = mezclarTipos && Catalogos.leer().ocultarVistos
    val marcas = versionDeCatalogo(cat)
    val onMasFila: () -> Unit = if (mixto)
        remember(app, cat) { { coleccionDeCatalogo(app, cat) } }
    else
        remember(app, cat) { { verTodoDeCatalogo(app, cat) } }
    // The lambda is remembered by catalog so the row receives the same instance across
    // recompositions until the catalog changes.
    val fuente = remember(cat) { { fuenteDeCatalogo(cat) } }
    FilaDeCarteles(app, idCat, nombre, fuente, incluirVistos, onMasFila, onCartel, huecosAtras, mixto, marcas)
}
