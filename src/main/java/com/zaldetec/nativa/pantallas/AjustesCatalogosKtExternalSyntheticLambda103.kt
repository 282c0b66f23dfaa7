/*
 * Holds a Catalogo, a ConfCatalogos and an App and runs a no-argument call on AjustesCatalogosKt
 * chosen by a stored integer id. There are four constructors. Three of them differ only in
 * parameter order, and that order fixes the id: 0, 1 or 4. The fourth takes the id explicitly, and
 * it is the only way to reach ids 2 and 3. Whichever constructor is used, invoke always passes the
 * fields in the order catalogo, confCatalogos, app.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

class `AjustesCatalogosKt$$ExternalSyntheticLambda103` : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$1`: App?
    @JvmField
    val `f$2`: ConfCatalogos?
    @JvmField
    val `f$0`: Catalogo?

    constructor(catalogo: Catalogo?, confCatalogos: ConfCatalogos?, app: App?) {
        // Id 4 has no branch of its own, so it is handled by the else branch of invoke.
        this.`$r8$classId` = 4
        this.`f$0` = catalogo
        this.`f$2` = confCatalogos
        this.`f$1` = app
    }

    /**
     * This is the only constructor that accepts an arbitrary id. Any value outside 0 to 3 also
     * ends in the else branch.
     */
    constructor(classId: Int, catalogo: Catalogo?, confCatalogos: ConfCatalogos?, app: App?) {
        this.`$r8$classId` = classId
        this.`f$1` = app
        this.`f$2` = confCatalogos
        this.`f$0` = catalogo
    }

    constructor(catalogo: Catalogo?, app: App?, confCatalogos: ConfCatalogos?) {
        this.`$r8$classId` = 0
        this.`f$0` = catalogo
        this.`f$1` = app
        this.`f$2` = confCatalogos
    }

    /**
     * The id is chosen by overload resolution on argument types. Swapping the argument order at a
     * call site therefore changes which body runs.
     */
    constructor(confCatalogos: ConfCatalogos?, catalogo: Catalogo?, app: App?) {
        this.`$r8$classId` = 1
        this.`f$2` = confCatalogos
        this.`f$0` = catalogo
        this.`f$1` = app
    }

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(): Any? {
        // Argument order is fixed at f$0, f$2, f$1. For example, an instance built with id 1 from
        // (conf, cat, app) still calls with (cat, conf, app).
        return when (`$r8$classId`) {
            0 -> AjustesCatalogosKt.`$r8$lambda$0OazroObd40_0EMQbbn4gYcmnt4`(`f$0`, `f$2`, `f$1`)
            1 -> AjustesCatalogosKt.`$r8$lambda$Dmko4Grv2UnvrQY1EN4Fsgumk1U`(`f$0`, `f$2`, `f$1`)
            2 -> AjustesCatalogosKt.`$r8$lambda$VQ4p9XdtbVR_mlsWlg1nJS_pUFM`(`f$0`, `f$2`, `f$1`)
            3 -> AjustesCatalogosKt.`$r8$lambda$lqF7Uqv_jgWanQ1im0ii12CJoZc`(`f$0`, `f$2`, `f$1`)
            else -> AjustesCatalogosKt.`$r8$lambda$FVyiYimsowm6r4prMrhrnihJ_xU`(`f$0`, `f$2`, `f$1`)
        }
    }
}
