/*
 * Captures a Catalogo, a ConfCatalogos and an App and, given a nullable String, forwards all four
 * values to one of three AjustesCatalogosKt methods chosen by the id. Every branch casts the
 * argument the same way.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

/**
 * Constructor order is id, catalogo, confCatalogos, app. The fields instead store the App as f$1
 * and the ConfCatalogos as f$2.
 */
class `AjustesCatalogosKt$$ExternalSyntheticLambda31`(
    classId: Int,
    catalogo: Catalogo?,
    confCatalogos: ConfCatalogos?,
    app: App?,
) : Function1<Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Catalogo? = catalogo
    @JvmField
    val `f$1`: App? = app
    @JvmField
    val `f$2`: ConfCatalogos? = confCatalogos

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?): Any? {
        // Ids 0 and 1 have their own methods, and every other id uses the third.
        return when (`$r8$classId`) {
            0 -> {
                val text = p1 as String?
                AjustesCatalogosKt.`$r8$lambda$WiSmsy7759JgeZDKi7w_ACNS4IE`(`f$0`, `f$1`, `f$2`, text)
            }
            1 -> {
                val text = p1 as String?
                AjustesCatalogosKt.`$r8$lambda$oovnPeNKb9QFtDC7PgnRt4ft_fU`(`f$0`, `f$1`, `f$2`, text)
            }
            else -> {
                val text = p1 as String?
                AjustesCatalogosKt.`$r8$lambda$ytdg6_RGVFCyyaXvmPdlx7DcVtw`(`f$0`, `f$1`, `f$2`, text)
            }
        }
    }
}
