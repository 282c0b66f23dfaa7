/*
 * Lets two different capture sets share one three-argument callable by holding them in loosely
 * typed fields and casting them back on invoke. The public constructor used sets classId, and the
 * field layout it writes is what makes the casts hold.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

import java.io.Serializable

class PantallaTvKtExternalSyntheticLambda42 private constructor(
    // Picks which lambda body this instance runs.
    private val classId: Int,
    private val first: Any?,
    private val second: Serializable?,
    private val index: Int,
    private val extra: Any?,
) : (Any?, Composer?, Int) -> Any? {
    constructor(app: App, text: String, text1: String, index: Int) : this(0, text, text1, index, app)

    /**
     * LongArray is Serializable on the JVM, so it fits the second field; in this case p1 is cast
     * to ColumnScope, in the other to RowScope.
     */
    constructor(list: List<*>, ls: LongArray, function: Function1<*, *>, index: Int) : this(1, list, ls, index, function)

    override fun invoke(p1: Any?, p2: Composer?, p3: Int): Any? {
        return when (classId) {
            0 -> lambda_pPaYnbU6DGWAQ0ox5GYZfPK9tjw(
                first as String, second as String, index, extra as App, p1 as RowScope?, p2, p3
            )
            else -> lambda_KU4tAyvxdjuAVci887SbPDSrjNc(
                first as List<*>, second as LongArray, extra as Function1<*, *>, index, p1 as ColumnScope?, p2, p3
            )
        }
    }
}
