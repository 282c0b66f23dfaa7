/*
 * Holds five captured values and a selector, and each call runs the one body the selector picks.
 * Selector 0 forwards to an effect function in PantallaTvKt. Selector 1 folds queued mouse-wheel
 * deltas into shared refs. Selector 2 draws the text cursor over the content, and selector 3 fills
 * an IME request. Every value other than 0 to 3 forwards to AddonTuTelegram. Each body casts the
 * fields to its own types, so the stored values must match the selector or invoke throws
 * ClassCastException.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.text.DefaultCursorThickness
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue

import com.zaldetec.addon.tutelegram.AddonTuTelegram
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.catalogo.FichaTvdbExternalSyntheticLambda0
import com.zaldetec.nativa.ui.App

import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.round

import kotlinx.coroutines.CoroutineScope

/** Shared one-argument lambda; `$r8$classId` selects which body runs. */
class PantallaTvLambda57(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    @JvmField val `f$3`: Any?,
    @JvmField val `f$4`: Any?,
    @JvmField val `$r8$classId`: Int,
) : (Any?) -> Any? {

    /**
     * Stores the addon in f$0, the scope in f$1 and the three states in f$2 to f$4, with selector
     * 4. The fallback branch reads them back as f$2, f$3, f$1, f$4, f$0, so the AddonTuTelegram
     * call receives state, state1, scope, state2, addon in this constructor's own parameter order.
     */
    constructor(
        state: MutableState<*>,
        state1: MutableState<*>,
        scope: CoroutineScope,
        state2: MutableState<*>,
        addon: TelegramDeAddon,
    ) : this(addon, scope, state, state1, state2, 4)

    override fun invoke(arg: Any?): Any? {
        when (`$r8$classId`) {
            // Passes the App, the scope and three states from f$0 to f$4, plus the effect scope,
            // and returns whatever the PantallaTvKt function returns.
            0 -> return PantallaTvKt.`$r8$lambda$Dp0aDFcbOdoucFyk2a10Lu4_crU`(
                `f$0` as App,
                `f$1` as CoroutineScope,
                `f$2` as MutableState<*>,
                `f$3` as MutableState<*>,
                `f$4` as MutableState<*>,
                arg as DisposableEffectScope,
            )
            1 -> {
                val mouseWheelScrollingLogic = `f$0` as MouseWheelScrollingLogic
                val objectRef = `f$1` as Ref.ObjectRef<Any?>
                val floatRef = `f$2` as Ref.FloatRef
                val scrollingLogic = `f$3` as ScrollingLogic
                val booleanRef = `f$4` as Ref.BooleanRef
                val floatValue = arg as Float
                // A null result means no wheel delta was waiting, so the refs are left untouched
                // and the branch returns false.
                val mouseWheelScrollDelta = MouseWheelScrollingLogic.sumOrNull(mouseWheelScrollingLogic.channel)
                if (mouseWheelScrollDelta != null) {
                    mouseWheelScrollingLogic.trackVelocity(mouseWheelScrollDelta)
                    // The new delta is velocity-tracked and added to the running total in
                    // objectRef, which must already hold a MouseWheelScrollDelta or the cast
                    // fails.
                    val mouseWheelScrollDelta2 =
                        (objectRef.element as MouseWheelScrollingLogic.MouseWheelScrollDelta).plus(mouseWheelScrollDelta)
                    objectRef.element = mouseWheelScrollDelta2
                    // floatRef becomes the running total as a float in scroll direction, flipped
                    // by reverseIfNeeded when the scrolling logic is reversed.
                    floatRef.element = scrollingLogic.toFloat(scrollingLogic.reverseIfNeeded(mouseWheelScrollDelta2.value))
                    // booleanRef ends true only when the gap between this new target and the float
                    // argument is not a low scrolling delta by isLowScrollingDelta.
                    booleanRef.element = !isLowScrollingDelta(floatRef.element - floatValue)
                }
                // True tells the caller that a delta was consumed and the refs were updated.
                return mouseWheelScrollDelta != null
            }
            2 -> {
                val cursorAnimationState = `f$0` as CursorAnimationState
                val offsetMapping = `f$1` as OffsetMapping
                val textFieldValue = `f$2` as TextFieldValue
                val legacyTextFieldState = `f$3` as LegacyTextFieldState
                val solidColor = `f$4` as SolidColor
                val contentDrawScope = arg as ContentDrawScope
                val layoutNodeDrawScope = contentDrawScope as LayoutNodeDrawScope
                // The content is drawn first so the cursor line lands on top of the text.
                contentDrawScope.drawContent()
                val canvasDrawScope = layoutNodeDrawScope.canvasDrawScope
                val alpha = cursorAnimationState.cursorAlpha
                // At alpha 0 the cursor would be invisible, so all drawing is skipped.
                if (alpha != 0.0f) {
                    // The selection start is mapped from original to transformed offsets before it
                    // is used to query the layout for a cursor rect.
                    val originalToTransformed = offsetMapping.originalToTransformed(textFieldValue.selection.start)
                    val layoutResult = legacyTextFieldState.layoutResult
                    // Before any layout result exists, an all-zero rect is used, which gives a
                    // zero-length line at the top-left corner.
                    val cursorRect = if (layoutResult != null) {
                        layoutResult.value.getCursorRect(originalToTransformed)
                    } else {
                        Rect(0.0f, 0.0f, 0.0f, 0.0f)
                    }
                    // The thickness is floored to whole pixels and raised to at least 1, so 5.25
                    // px becomes 5 and 0.6 px becomes 1.
                    var thickness = floor(layoutNodeDrawScope.toPx(DefaultCursorThickness))
                    if (thickness < 1.0f) {
                        thickness = 1.0f
                    }
                    // halfWidth first holds half the thickness and is then reused for the line
                    // centre. x starts at left plus half and is capped at width minus half, and it
                    // replaces halfWidth only when it is not below half. With thickness 5 and
                    // width 100, left 99 gives 101.5, capped to 97.5; left 0 gives 2.5.
                    var halfWidth = thickness / 2
                    var x = cursorRect.left + halfWidth
                    val maxX = canvasDrawScope.size.width - halfWidth
                    if (x > maxX) {
                        x = maxX
                    }
                    if (!(x < halfWidth)) {
                        halfWidth = x
                    }
                    // Odd widths are centred on a pixel, even widths on a pixel edge.
                    val lineX = if (thickness.toInt() % 2 == 1) {
                        floor(halfWidth) + 0.5f
                    } else {
                        round(halfWidth)
                    }
                    // With those numbers, the odd 5 px line sits at floor(97.5) + 0.5 = 97.5,
                    // while a 2 px line centred at 11.3 rounds to 11. The line runs from the
                    // rect's top to its bottom.
                    val start = Offset(lineX, cursorRect.top)
                    val end = Offset(lineX, cursorRect.bottom)
                    val canvas = canvasDrawScope.drawParams.canvas
                    // The stroke paint is cached on the canvas draw scope, created once with
                    // stroke style and reused on later frames.
                    var strokePaint = canvasDrawScope.strokePaint
                    if (strokePaint == null) {
                        strokePaint = Paint()
                        strokePaint.style = PaintingStyle.Stroke
                        canvasDrawScope.strokePaint = strokePaint
                    }
                    val internalPaint = strokePaint.asFrameworkPaint()
                    // applyTo sets the paint colour from solidColor with the cursor alpha applied.
                    solidColor.applyTo(canvasDrawScope.size, strokePaint, alpha)
                    // Each setting below is written only when it differs, resetting whatever an
                    // earlier draw with the shared paint left behind. The result is no colour
                    // filter, SrcOver blending, the computed width, miter limit 4, butt caps,
                    // miter joins, and low filter quality when bitmap filtering is off.
                    if (strokePaint.colorFilter != null) {
                        strokePaint.colorFilter = null
                    }
                    if (strokePaint.blendMode != BlendMode.SrcOver) {
                        strokePaint.blendMode = BlendMode.SrcOver
                    }
                    if (internalPaint.strokeWidth != thickness) {
                        strokePaint.strokeWidth = thickness
                    }
                    if (internalPaint.strokeMiter != 4.0f) {
                        internalPaint.strokeMiter = 4.0f
                    }
                    if (strokePaint.strokeCap != StrokeCap.Butt) {
                        strokePaint.strokeCap = StrokeCap.Butt
                    }
                    if (strokePaint.strokeJoin != StrokeJoin.Miter) {
                        strokePaint.strokeJoin = StrokeJoin.Miter
                    }
                    if (!internalPaint.isFilterBitmap) {
                        strokePaint.filterQuality = FilterQuality.Low
                    }
                    // The line is drawn straight on the canvas rather than through the draw
                    // scope's own drawLine.
                    canvas.drawLine(start, end, strokePaint)
                }
                return Unit
            }
            3 -> {
                val textFieldValue = `f$0` as TextFieldValue
                val androidLegacyPlatformTextInputServiceAdapter = `f$1` as AndroidLegacyPlatformTextInputServiceAdapter
                val imeOptions = `f$2` as ImeOptions
                val onEditCommand = `f$3` as FichaTvdbExternalSyntheticLambda0
                val onImeActionPerformed = `f$4` as (ImeAction) -> Unit
                val legacyTextInputMethodRequest = arg as LegacyTextInputMethodRequest
                val legacyAdaptingPlatformTextInputModifierNode =
                    androidLegacyPlatformTextInputServiceAdapter.textInputModifierNode
                // The value, the IME options and both callbacks are copied into the request
                // unconditionally.
                legacyTextInputMethodRequest.state = textFieldValue
                legacyTextInputMethodRequest.imeOptions = imeOptions
                legacyTextInputMethodRequest.onEditCommand = onEditCommand
                legacyTextInputMethodRequest.onImeActionPerformed = onImeActionPerformed
                // The remaining three fields come from the adapter's modifier node, and all three
                // become null when that node is null.
                legacyTextInputMethodRequest.legacyTextFieldState =
                    legacyAdaptingPlatformTextInputModifierNode?.legacyTextFieldState
                legacyTextInputMethodRequest.textFieldSelectionManager =
                    legacyAdaptingPlatformTextInputModifierNode?.textFieldSelectionManager
                legacyTextInputMethodRequest.viewConfiguration =
                    legacyAdaptingPlatformTextInputModifierNode?.currentValueOf(LocalViewConfiguration)
                return Unit
            }
            else -> return AddonTuTelegram.`$r8$lambda$QhTCUFDXqZKWcvRATUO_E4yIU5E`(
                `f$2` as MutableState<*>,
                `f$3` as MutableState<*>,
                `f$1` as CoroutineScope,
                `f$4` as MutableState<*>,
                `f$0` as TelegramDeAddon,
                arg as DisposableEffectScope,
            )
        }
    }
}
