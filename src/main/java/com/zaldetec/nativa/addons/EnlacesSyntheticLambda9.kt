/*
 * A no-argument function that holds a JSONObject; adapterMethodId decides whether Enlaces,
 * DatosArchivo or Servidor receives it, and every id other than 0 and 1 goes to Servidor.
 */
package com.zaldetec.nativa.addons

import org.json.JSONObject

public class EnlacesSyntheticLambda9(public val  /* synthetic */ adapterMethodId: Int, public val json: JSONObject) : Function0<Any?> {
    override fun invoke(): Any? {
        when (adapterMethodId) {
            0 -> {
                return Enlaces.`$r8$lambda$c8dzux0iukZLBgpXOgDj9MSJIqw`(json)
            }
            1 -> {
                return DatosArchivo.`$r8$lambda$cGM_fHVBLf_SfebOY1QX4bHPE4c`(json)
            }
            else -> {
                return Servidor.`$r8$lambda$lwqQx96LVvvmRiU9TLDv_lEfl6c`(json)
            }
        }
    }
}
