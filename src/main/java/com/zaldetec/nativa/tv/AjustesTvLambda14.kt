/*
 * Composable content that captures a single value whose type depends on kind. Kinds 0 to 5 cast it
 * to App, and every other kind casts it to MutableState. The constructor is public with no checks,
 * so the caller must pair each kind with a value of the matching type. Otherwise the cast in
 * invoke throws.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

/** Composable content that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda14(
    val kind: Int,
    val captured: Any?,
) : (Any?, Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Receiver types: kinds 0, 1, 2 and 4 take a Capa, kind 3 a FlowRowScope, kind 5 a
        // RowScope, and the else branch a RowScope together with the state.
        return when (kind) {
            0 -> `$r8$lambda$BflToJ7zJnjAiC2a7ICfIfDJP9A`(captured as App, p1 as Capa, p2 as Composer, p3 as Int)
            1 -> `$r8$lambda$5LY1qQAE_w_yHFpNU63sTL_ECIA`(captured as App, p1 as Capa, p2 as Composer, p3 as Int)
            2 -> `$r8$lambda$3i8QPfCNxuYnJ0jlCeCW_NqoEGA`(captured as App, p1 as Capa, p2 as Composer, p3 as Int)
            3 -> `$r8$lambda$_hujfIvgwfs2h_2s1E9QUkJhNOo`(captured as App, p1 as FlowRowScope, p2 as Composer, p3 as Int)
            4 -> `$r8$lambda$Mke1XWV1O8q4Ec3BWy_pDXsRUlI`(captured as App, p1 as Capa, p2 as Composer, p3 as Int)
            5 -> `$r8$lambda$hMMcS0cM8FtNN5JR20GTn6b3P4M`(captured as App, p1 as RowScope, p2 as Composer, p3 as Int)
            else -> `$r8$lambda$SRTMkojK2ZhWqqNrmEnlZdNl7FM`(captured as MutableState<Any?>, p1 as RowScope, p2 as Composer, p3 as Int)
        }
    }
}
