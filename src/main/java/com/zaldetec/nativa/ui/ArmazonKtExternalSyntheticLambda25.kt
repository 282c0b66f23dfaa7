/*
 * Holds the arguments for one of two restart-scope calls over a GrupoUi and Medidas, and replays
 * them with the Composer and changed bits supplied on invoke. Two constructors fill the same ten
 * fields but differ in parameter order and content type. The constructor called fixes classId, and
 * invoke forwards the fields in the order the chosen target expects.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.nav.GrupoUi

// Lambda de recomposición compartida; classId elige el cuerpo a ejecutar.
class ArmazonKtExternalSyntheticLambda25 : Function2<Any?, Any?, Any?> {

    val classId: Int
    val grupo: GrupoUi
    val medidas: Medidas
    val firstFlag: Boolean
    val secondFlag: Boolean
    val thirdFlag: Boolean
    val app: App
    /**
     * Declared as Function3 and holds either constructor's content, and classId 1 narrows it back
     * to ComposableLambdaImpl in invoke.
     */
    val content: Function3<*, *, *, *>
    val modifier: Modifier
    val label: String

    /**
     * Taking a ComposableLambdaImpl with grupo first selects classId 1, while the other
     * constructor puts medidas first and accepts any Function3.
     */
    constructor(
        grupo: GrupoUi,
        medidas: Medidas,
        firstFlag: Boolean,
        secondFlag: Boolean,
        thirdFlag: Boolean,
        app: App,
        content: ComposableLambdaImpl,
        modifier: Modifier,
        label: String,
    ) {
        this.classId = 1
        this.grupo = grupo
        this.medidas = medidas
        this.firstFlag = firstFlag
        this.secondFlag = secondFlag
        this.thirdFlag = thirdFlag
        this.app = app
        this.content = content
        this.modifier = modifier
        this.label = label
    }

    constructor(
        medidas: Medidas,
        firstFlag: Boolean,
        grupo: GrupoUi,
        secondFlag: Boolean,
        thirdFlag: Boolean,
        app: App,
        content: Function3<*, *, *, *>,
        modifier: Modifier,
        label: String,
    ) {
        this.classId = 0
        this.medidas = medidas
        this.firstFlag = firstFlag
        this.grupo = grupo
        this.secondFlag = secondFlag
        this.thirdFlag = thirdFlag
        this.app = app
        this.content = content
        this.modifier = modifier
        this.label = label
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                // The target's argument order starts with medidas and puts grupo third, mirroring
                // the classId 0 constructor.
                armazonGrupoRestartScope(medidas, firstFlag, grupo, secondFlag, thirdFlag, app, content, modifier, label, composer, changed)
            }
            else -> {
                // This cast cannot fail for objects built by the classId 1 constructor, since that
                // constructor accepts only a ComposableLambdaImpl.
                val impl = content as ComposableLambdaImpl
                val composer = p1 as Composer
                val changed = p2 as Int
                armazonGrupoSlotRestartScope(grupo, medidas, firstFlag, secondFlag, thirdFlag, app, impl, modifier, label, composer, changed)
            }
        }
    }
}
