/*
 * Plain data record per canal with Long inicio/fin; text fields default empty.
 */
package com.zaldetec.nativa.tv

data class ProgramaGuia(
    val canal: String, val inicio: Long, val fin: Long,
    val titulo: String, val sub: String = "", val desc: String = "", val categoria: String = "",
)
