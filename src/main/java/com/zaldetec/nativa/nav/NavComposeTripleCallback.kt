/*
 * Routes two-argument calls to five unrelated handlers by classId: a GrupoUi recomposition, a drag
 * pointer step, a nested scroll step, the core text field root box and
 * Local.onDescomprimidoProgress. Three untyped slots carry the captured state, and each branch
 * casts them, so the slot types must match the classId chosen at construction. The drag and scroll
 * branches change shared Ref holders, so each call builds on what the earlier calls left behind.
 */
package com.zaldetec.nativa.nav

import androidx.compose.foundation.gestures.DragEvent
import androidx.compose.foundation.gestures.DragGestureNode
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.lazy.LazyListKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.node.HitTestResultKt

import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.motor.Dentro
import com.zaldetec.nativa.motor.Descomprimido

import kotlin.jvm.internal.Ref

// classId selects which callback this instance runs.
internal class NavComposeTripleCallback private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : Function2<Any?, Any?, Any?> {
    // The Int argument is ignored; this form always runs the text field root box.
    constructor(modifier: Modifier, manager: TextFieldSelectionManager, impl: ComposableLambdaImpl, changed: Int) : this(
        3,
        modifier,
        manager,
        impl
    )

    /**
     * The caller chooses classId here, and the three values must have exactly the types that the
     * matching branch casts to.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) : this(
        classId,
        first,
        second,
        third
    )

    /**
     * p1 and p2 mean different things per branch. They are a Composer and an Int for 0, a Composer
     * with p2 unused for 3, a pointer change and an Offset for 1, and a Float with p2 unused for
     * 2. For any other value they are a Long and an Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> recomposeGrupoUi(
                first as Modifier,
                second as GrupoUi,
                third as Function3<Modifier, Composer, Int, Unit>,
                p1 as Composer,
                p2 as Int
            )
            1 -> {
                val node = first as DragGestureNode
                val longRef = second as Ref.LongRef
                val velocityTracker = third as VelocityTracker
                val pointerInputChange = p1 as PointerInputChange
                val offset = p2 as Offset
                val positionOnScreen =
                    HitTestResultKt.requireLayoutCoordinates(node).localToScreen_MK_Hz9U(0L)
                // If the node itself has moved on screen since the last event, nodeOffset grows by
                // that movement. For example, a stored position of (100, 50) and a current one of
                // (100, 80) add (0, 30).
                if (!Offset.equals_impl0(positionOnScreen, longRef.element)) {
                    val delta = Offset.minus_MK_Hz9U(positionOnScreen, longRef.element)
                    node.nodeOffset = Offset.plus_MK_Hz9U(
                        node.nodeOffset,
                        delta
                    )
                }
                // The position is stored on every call, so the next event measures movement from
                // this point.
                longRef.element = positionOnScreen
                LazyListKt.addPointerInputChange_0AR0LA0(
                    velocityTracker,
                    pointerInputChange,
                    node.nodeOffset
                )
                // With no channel the delta is dropped. trySend does not suspend, so a full
                // channel just returns a failed result.
                val channel = node.channel
                channel?.trySend_JP2dKIU(
                    DragEvent.DragDelta(
                        offset.packedValue
                    )
                )
                Unit
            }
            // Treats p1 as a running total and scrolls only the part not yet consumed. For
            // example, with floatRef at 10 and p1 at 25, 15 is requested; if 12 is consumed,
            // floatRef becomes 22. reverseIfNeeded is applied both on the way in and on the way
            // out, so the sign flips cancel.
            2 -> {
                val floatRef = first as Ref.FloatRef
                val scrollingLogic = second as ScrollingLogic
                val nestedScrollScope = third as `ScrollingLogic$nestedScrollScope$1`
                val floatValue = p1 as Float
                val scrollOffset = scrollingLogic.toOffset_tuRUvjQ(
                    scrollingLogic.reverseIfNeeded(floatValue - floatRef.element)
                )
                val outerLogic = nestedScrollScope.`this$0`
                val performScroll_3eAAhYA =
                    outerLogic.performScroll_3eAAhYA(
                        outerLogic.outerStateScope,
                        scrollOffset,
                        1
                    )
                val reverseIfNeeded = scrollingLogic.reverseIfNeeded(
                    scrollingLogic.toFloat_k_4lQ0M(performScroll_3eAAhYA)
                )
                floatRef.element += reverseIfNeeded
                Unit
            }
            3 -> {
                // p2 is ignored, and the changed flags are always derived from the constant 385.
                BasicTextKt.CoreTextFieldRootBox(
                    first as Modifier,
                    second as TextFieldSelectionManager,
                    third as ComposableLambdaImpl,
                    p1 as Composer,
                    AnchoredGroupPath.updateChangedFlags(385)
                )
                Unit
            }
            else -> Local.onDescomprimidoProgress(
                first as Descomprimido,
                second as List<*>,
                third as Dentro.Donde,
                p1 as Long,
                p2 as Int
            )
        }
    }
}
