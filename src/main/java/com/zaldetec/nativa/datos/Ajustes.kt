package com.zaldetec.nativa.datos

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/** Ajustes de la app por perfil (clave "ajustes_<id>"); si no hay nada guardado, los de la copia. */
object Ajustes {
  val valores = SnapshotStateMap<String, Any?>()
  private var id: String? = null

  /** Ajustes de Apariencia: se leen y se guardan en el aparato, no en el perfil. */
  val DEL_APARATO = setOf(
    "idioma_app", "idioma_fichas", "idioma_carteles", "tema", "tema_brillo", "tema_viveza", "fila_unica",
    "notas", "notas_sin_color", "ocultar_spoilers", "salvapantallas", "disposicion", "reloj", "cristal",
    "cristal_color", "trailer_portada", "trailer_portada_mudo", "trailer_ficha", "imagen", "reproductor",
    "bufer", "bufer_mb", "subs_ass",
  )

  val dePrueba = HashMap<String, Any>()

  fun cargar(id: String) {
    this.id = id
    // Cleared first so keys from the previously loaded profile do not survive into this one.
    valores.clear()
    val j = Datos.cargar("ajustes_$id") ?: Sincro.deLaCopia("ajustes_$id")
    val it = j.keys()
    while (it.hasNext()) {
      val k = it.next()
      valores[k] = aKotlin(j.get(k))
    }
    // las claves de API no son del perfil: se quitan y se guarda el perfil sin ellas
    val sueltas = Comunes.CLAVES_API.filter { valores.remove(it) != null }
    if (sueltas.isNotEmpty()) {
      Datos.guardar("ajustes_$id") {
        val j3 = JSONObject()
        for ((k, v) in valores) j3.put(k, aJson(v))
        j3
      }
      Log.i("PlayerStream", "Perfil $id: ${sueltas.size} claves de API fuera del perfil (van en lo común, con la cuenta)")
    }
    // lo de apariencia no es del perfil: si lo tienen ajustes viejos manda lo del aparato
    val andados = DEL_APARATO.filter { valores.containsKey(it) }
    if (andados.isNotEmpty()) {
      for (clave in andados) {
        // A key stored with a null value is still removed here, but nothing is passed on to the
        // device.
        val heredado = valores.remove(clave) ?: continue
        // The device value wins; an old profile value only fills a device setting that is still
        // empty.
        if (Aparato.valores[clave] == null) Aparato.poner(clave, heredado)
      }
      Datos.guardar("ajustes_$id") {
        val j5 = JSONObject()
        for ((k, v) in valores) j5.put(k, aJson(v))
        j5
      }
      Log.i("PlayerStream", "Perfil $id: ${andados.size} ajustes de Apariencia, al aparato")
    }
    // Defaults only fill keys that are null after loading, never API keys, and are saved through
    // poner.
    for ((k, valor) in dePrueba) if (valores[k] == null && k !in Comunes.CLAVES_API) poner(k, valor)
  }

  fun get(clave: String): Any? {
    val aparato = clave in DEL_APARATO
    return if (aparato) Aparato.valores[clave] else valores[clave]
  }
  fun lista(clave: String, porDefecto: List<String>): List<String> =
    (get(clave) as? List<*>)?.map { it.toString() } ?: porDefecto
  fun numero(clave: String, porDefecto: Double): Double =
    (get(clave) as? Number)?.toDouble() ?: get(clave)?.toString()?.toDoubleOrNull() ?: porDefecto

  val perfil: String? get() = id

  /** Cambio de un ajuste suelto: el mapa en memoria y se guarda el perfil entero; los de
   *  Apariencia, no, van con el aparato. */
  fun poner(clave: String, valor: Any?) {
    if (clave in DEL_APARATO) return Aparato.poner(clave, valor)
    if (valor == null) valores.remove(clave) else valores[clave] = valor
    // With no profile loaded yet, the change stays in memory and is not saved.
    val perfil = id ?: return
    Datos.guardar("ajustes_$perfil") {
      val j = JSONObject()
      for ((k, v) in valores) j.put(k, aJson(v))
      j
    }
  }

  fun si(clave: String, porDefecto: Boolean = false): Boolean {
    val v = get(clave) ?: return porDefecto
    // Only Boolean true or the text "true" count as on; "1" or "yes" give false.
    return if (v is Boolean) v else v.toString() == "true"
  }
  fun texto(clave: String, porDefecto: String): String = (get(clave) ?: porDefecto).toString()
}
