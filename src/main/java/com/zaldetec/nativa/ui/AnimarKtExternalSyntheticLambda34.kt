/*
 * A two-argument function object that stores eight values from a composable call. When invoked
 * with a Composer and an Int, it passes all of them to one of three bodies. Ids 0 and 1 read
 * firstObject as a Modifier and secondObject as an Alignment. Any other id reads firstObject as a
 * List and passes secondObject without a cast. The two constructors differ in argument order and
 * in how classId is set.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.pantallas.AjustesKt

class AnimarKtExternalSyntheticLambda34 : Function2<Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val text: String
    @JvmField
    val firstObject: Any?
    @JvmField
    val flag: Boolean
    @JvmField
    val number: Int
    @JvmField
    val secondObject: Any?
    @JvmField
    val action: Function0<Unit>
    @JvmField
    val firstInt: Int
    @JvmField
    val secondInt: Int

    /**
     * Always sets id 2. The list goes to firstObject and the extra capture to secondObject,
     * matching what the else branch reads.
     */
    constructor(text: String, list: List<*>, captured: Any?, flag: Boolean, number: Int, action: Function0<Unit>, firstInt: Int, secondInt: Int) {
        this.classId = 2
        this.text = text
        this.firstObject = list
        this.secondObject = captured
        this.flag = flag
        this.number = number
        this.action = action
        this.firstInt = firstInt
        this.secondInt = secondInt
    }

    /**
     * The Composer and Int for the call arrive as the two arguments, and every stored value is
     * passed ahead of them.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`ResumenAdicionalNodos$lambda$43`(text, firstObject as Modifier, flag, number, secondObject as Alignment, action, firstInt, secondInt, first as Composer, second as Int)
            1 -> return AnimarKt.`CantidadFila$lambda$58`(text, firstObject as Modifier, flag, number, secondObject as Alignment, action, firstInt, secondInt, first as Composer, second as Int)
            else -> return AjustesKt.`EspacioImportar$lambda$4`(text, firstObject as List<*>, secondObject, flag, number, action, firstInt, secondInt, first as Composer, second as Int)
        }
    }

    /**
     * classId is taken from the caller. The stored types only fit ids 0 and 1, because the else
     * branch would cast the Modifier to List.
     */
    constructor(text: String, modifier: Modifier, flag: Boolean, number: Int, alignment: Alignment, action: Function0<Unit>, firstInt: Int, secondInt: Int, classId: Int) {
        this.classId = classId
        this.text = text
        this.firstObject = modifier
        this.flag = flag
        this.number = number
        this.secondObject = alignment
        this.action = action
        this.firstInt = firstInt
        this.secondInt = secondInt
    }
}
