/*
 * Forwards each key and boolean pair unchanged to ajustesAlternar.
 */
package com.zaldetec.nativa.tv

class AjustesTvLambda66 : Function2<String, Boolean, kotlin.Unit> {
  override operator fun invoke(clave: String, valor: Boolean) {
    ajustesAlternar(clave, valor)
  }
}
