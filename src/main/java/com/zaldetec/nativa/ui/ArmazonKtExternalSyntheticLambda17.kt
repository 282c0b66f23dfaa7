/*
 * Stores three untyped values plus one integer and, when invoked with a Composer, forwards them to
 * one of twelve composable calls selected by classId. Four constructors set the fields: three
 * hardwire classId 7, 3 and 1, while the last takes classId directly, so its caller must match the
 * value types to the branch. Branch 0 and the fallback pass the invoke's Int argument as changed
 * bits and return the target's result. Branches 1 to 10 ignore that argument, derive their flags
 * from the stored integer and return Unit.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuUi_androidKt
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DensityKt
import androidx.compose.ui.unit.IntSizeKt
import com.zaldetec.nativa.tv.encimaDelDirectoRestartScope

// Lambda compartida con tres valores capturados y un entero; classId elige el cuerpo a ejecutar.
@Suppress("UNCHECKED_CAST")
class ArmazonKtExternalSyntheticLambda17 : Function2<Any?, Any?, Any?> {

    val classId: Int
    /**
     * The meaning of first, second and third is set only by classId, and where a branch needs a
     * specific type it casts, throwing ClassCastException on a mismatch.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val flags: Int

    constructor(
        modifier: Modifier,
        local: ProvidableCompositionLocal<*>,
        impl: ComposableLambdaImpl,
        flags: Int,
    ) {
        this.classId = 7
        this.first = modifier
        this.second = local
        this.third = impl
        this.flags = flags
    }

    constructor(
        impl: LazyListItemProviderImpl,
        key: Any?,
        index: Int,
        content: Any?,
        defaults: Int,
    ) {
        // The defaults argument is not stored, and the index goes into flags, where branch 3 reads
        // it back as the index.
        this.classId = 3
        this.first = impl
        this.second = key
        this.flags = index
        this.third = content
    }

    constructor(
        modifier: Modifier,
        colors: ContextMenuColors,
        builder: Function1<*, *>,
        changed: Int,
        defaults: Int,
    ) {
        // The changed argument is dropped and defaults becomes flags, which branch 1 passes after
        // its fixed changed value.
        this.classId = 1
        this.first = modifier
        this.second = colors
        this.third = builder
        this.flags = defaults
    }

    constructor(
        flags: Int,
        classId: Int,
        first: Any?,
        second: Any?,
        third: Any?,
    ) {
        // Takes flags first and classId second, and serves every branch, including the ones the
        // other constructors fix.
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.flags = flags
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Branches 2, 4 to 8 and 10 pass changed or 1, so flags 4 becomes 5 before
        // updateChangedFlags.
        val changed = flags
        val unit = Unit
        // Every branch casts p1, but p2 is read only by branch 0 and the fallback, so in the other
        // branches any value is accepted.
        val composer = p1 as Composer
        // Any classId outside 0 to 10, including 11 or a negative value, reaches the fallback,
        // which needs a List, a LongArray and a Function1 in first, second and third.
        return when (classId) {
            // Passes the captured App and two Function3 slots with flags, and returns whatever
            // armazonSlotsRestartScope returns.
            0 -> armazonSlotsRestartScope(
                first as App,
                second as Function3<Any?, Any?, Any?, Unit>,
                third as Function3<Any?, Any?, Any?, Unit>,
                flags,
                composer,
                p2 as Int,
            )
            1 -> {
                // Uses a fixed 1 for the changed argument and flags as the last argument, matching
                // the constructor that stores defaults in flags.
                ContextMenuUi_androidKt.ContextMenuColumnBuilder(
                    first as Modifier,
                    second as ContextMenuColors,
                    third as Function1<Any?, Unit>,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(1),
                    flags,
                )
                unit
            }
            2 -> {
                ContextMenuUi_androidKt.ContextMenuColumn(
                    first as ContextMenuColors,
                    second as Modifier,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            3 -> {
                // Like branch 1, computed from a fixed 1, while flags supplies the index and
                // second, the key, is passed uncast.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                LazyLayoutKt.SkippableItem_JVlU9Rs(
                    first as LazyListItemProviderImpl,
                    second,
                    flags,
                    third,
                    composer,
                    updateChangedFlags,
                )
                unit
            }
            // Branches 4 and 10 make the same call on different holder types, passing second as an
            // uncast key.
            4 -> {
                (first as LazySaveableStateHolder).SaveableStateProvider(
                    second,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            5 -> {
                (first as TextLinkScope).StyleAnnotation(
                    second as Array<Any?>,
                    third as Function1<Any?, Unit>,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            6 -> {
                DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu(
                    first as TextContextMenuSession,
                    second as TextContextMenuDataProvider,
                    third as Function0<Unit>,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            7 -> {
                DensityKt.ProvideBasicTextContextMenu(
                    first as Modifier,
                    second as ProvidableCompositionLocal<*>,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            8 -> {
                IntSizeKt.HandlePopup(
                    first as OffsetProvider,
                    second as Alignment,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            // Second and third go to the lambda uncast as its two arguments, and here 1 is ORed
            // after updateChangedFlags, so flags 4 gives updateChangedFlags(4) or 1.
            9 -> {
                (first as ComposableLambdaImpl).invoke(
                    second,
                    third,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed) or 1,
                )
                unit
            }
            10 -> {
                (first as SaveableStateHolderImpl).SaveableStateProvider(
                    second,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 1),
                )
                unit
            }
            else -> encimaDelDirectoRestartScope(
                first as List<*>,
                second as LongArray,
                third as Function1<Any?, Unit>,
                flags,
                composer,
                p2 as Int,
            )
        }
    }
}
