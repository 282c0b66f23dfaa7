package com.zaldetec.nativa.tv

import org.json.JSONArray
import org.json.JSONObject

/**
 * Resultado de conectar una fuente: cuántos canales y programas tiene, sus guías
 * y los avisos. Se guarda y se recupera como JSON con [json] y [de].
 *
 * `noAdmitidos` = guías que llegaron y no se admitieron.
 * `caduca` null = no la había.
 */
internal class EstadoFuente(
    val canales: Int = 0,
    val programas: Int = 0,
    val mirado: Long = 0,
    val error: String? = null,
    val guias: List<String> = emptyList(),
    val conGuia: Int = 0,
    val noAdmitidos: Int = 0,
    val protegidos: Int = 0,
    val caduca: Long? = null,
    val zona: String = "",
    /** Canales que duplican otro. Se restan en visibles() cuando se juntan. */
    val repetidos: Int = 0,
) {
    /** Copia cambiando conGuia, lo mirado, el error o los repetidos. */
    fun con(conGuia: Int = this.conGuia, mirado: Long = this.mirado, error: String? = this.error, repetidos: Int = this.repetidos) =
        EstadoFuente(canales, programas, mirado, error, guias, conGuia, noAdmitidos, protegidos, caduca, zona, repetidos)

    /**
     * Null fields are written as JSONObject.NULL so the key is still present, and de() reads it
     * back as null. The key names here must match the ones read in de().
     */
    fun json() = JSONObject().put("canales", canales).put("programas", programas).put("mirado", mirado)
        .put("error", error ?: JSONObject.NULL).put("guias", JSONArray(guias)).put("con_guia", conGuia)
        .put("no_admitidos", noAdmitidos).put("protegidos", protegidos).put("caduca", caduca ?: JSONObject.NULL)
        .put("zona", zona).put("repetidos", repetidos)

    /**
     * Repeated channels are subtracted only while Canales.juntar() is true. For example, 120
     * channels with 8 repeated shows 112, otherwise 120.
     */
    fun visibles() = if (Canales.juntar()) canales - repetidos else canales

    /**
     * Missing keys read as 0, an empty string or an empty list. A missing or null "error" or
     * "caduca" becomes null.
     */
    companion object { fun de(json: JSONObject) = EstadoFuente(
        json.optInt("canales"), json.optInt("programas"), json.optLong("mirado"),
        if (json.isNull("error")) null else json.optString("error"),
        json.optJSONArray("guias")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList(),
        json.optInt("con_guia"), json.optInt("no_admitidos"), json.optInt("protegidos"),
        if (json.isNull("caduca") || !json.has("caduca")) null else json.optLong("caduca"), json.optString("zona"),
        json.optInt("repetidos")) }
}
