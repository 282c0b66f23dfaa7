package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.datos.Progreso

/** Saca la primera obra, respetando el orden del catálogo. Si hace falta la lista de
 *  empezados y aún no llegó, el resultado queda pendiente. */
private fun primeraDeInicio(
    catalogos: List<Pair<Catalogo, FilaDeInicio?>>,
    empezados: List<Empezado>?,
): PrimeraDeInicio {
    val seguirEn = Catalogos.seguirJuntoEn(catalogos.map { it.first })
    for ((cat, _) in catalogos) {
        val obra = when (cat.especial) {
            "mi_lista" -> Biblioteca.guardados.asSequence().map { Catalogos.obraDe(it) }
                .firstOrNull { Parental.permitida(it) }
            "seguir_pelicula",
            "seguir_serie" -> {
                // When both continue-watching rows are shown together, only the catalogue named by
                // seguirEn is consulted; the other is skipped so the same list isn't read twice.
                if (seguirEn != null && cat.especial != seguirEn) continue
                // Los empezados aún no llegaron: no se dice nada todavía.
                val cargando = empezados
                    ?: return PrimeraDeInicio(null, true)
                // A null type means no filter, so the combined row takes films and series alike.
                val tipo = if (seguirEn != null) null
                else if (cat.especial == "seguir_pelicula") "pelicula" else "serie"
                cargando.asSequence().filter { tipo == null || it.q.tipo == tipo }
                    .map { it.obra }.firstOrNull { Parental.permitida(it) }
            }
            "colecciones" -> null
            "local_pelicula",
            "local_serie" ->
                if (Addons.localActivo()) Local.obras(cat.tipo).firstNotNullOfOrNull {
                    Catalogos.obraDe(it).takeIf(Parental::permitida)
                } else null
            else -> filaDe("cat:${cat.id}").obras.asSequence()
                .filter { if (Catalogos.leer().ocultarVistos) Progreso.de(it.clave)?.visto != true else true }
                .firstOrNull(Parental::permitida)
        }
        // The first catalogue that yields a permitted work wins, so list order decides.
        if (obra != null) return PrimeraDeInicio(obra)
    }
    // Reached only when no catalogue yields anything, so the result isn't pending.
    return PrimeraDeInicio(null)
}

/** ¿No hay ningún complemento instalado? */
fun recienInstalada(): Boolean = Addons.lista.isEmpty()
