/*
 * Reacts to layout position changes for two consumers through one callback class, and the
 * constructor used picks the branch. The first constructor stores two element arrays, a float
 * array, the navigator and a mutable rect holder, and invoke hands them with the new coordinates
 * to trackElementBounds. The second stores a legacy text field's state, window info, selection
 * manager, current value and offset mapping; invoke then records the coordinates, refreshes
 * toolbar and handle visibility and sends the text layout to the active input session. The slots
 * are untyped and recast in invoke, so each kind relies on the slot order its constructor sets,
 * and the file-level suppression lets the code reach Compose members that are not public, such as
 * _layoutCoordinates and _currentInputSession.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.notifyFocusedRect
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSelectionHandleInVisibleBound
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.visibleBounds
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.Navegador
import dev.chrisbanes.haze.`RenderScriptBlurEffect$updateSurface$2$4`

/**
 * Slots first to fifth hold, for kind 0, the ElementoUi array, Elemento array, float array,
 * navigator and rect state, and for kind 1, the text field state, window info, selection manager,
 * value and offset mapping.
 */
public class SeccionesPosicionLambda private constructor(
    private val kind: Int,
    private val enabled: Boolean,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?
) : Function1<LayoutCoordinates, Unit> {

    public constructor(p1: Boolean, p2: Array<ElementoUi>, p3: Array<Elemento>, p4: FloatArray, p5: Navegador, p6: MutableState<Rect?>) : this(
        0,
        p1,
        p2,
        p3,
        p4,
        p5,
        p6
    )

    /**
     * The text field state is the first parameter and enabled is p2; the delegation swaps them so
     * enabled still lands in its own field and the state in first.
     */
    public constructor(p1: LegacyTextFieldState, p2: Boolean, p3: WindowInfo, p4: TextFieldSelectionManager, p5: TextFieldValue, p6: OffsetMapping) : this(
        1,
        p2,
        p1,
        p3,
        p4,
        p5,
        p6
    )

    override fun invoke(coordinates: LayoutCoordinates): Unit {
        when (kind) {
            // Every stored slot is cast back to its constructor type and forwarded together with
            // the new coordinates.
            0 -> trackElementBounds(
                enabled,
                first as Array<ElementoUi>,
                second as Array<Elemento>,
                third as FloatArray,
                fourth as Navegador,
                fifth as MutableState<Rect?>,
                coordinates
            )
            else -> {
                // Updates the text field's handles and toolbar, then reports the new layout to the input session.
                val state = first as LegacyTextFieldState
                val info = second as WindowInfo
                val manager = third as TextFieldSelectionManager
                val value = fourth as TextFieldValue
                val mapping = fifth as OffsetMapping
                // Both the state and, when a text layout exists, its layout result get the new
                // coordinates; if no layout has been produced yet, only the state is updated.
                state._layoutCoordinates = coordinates
                val layoutResult = state.layoutResult
                if (layoutResult != null) {
                    layoutResult.innerTextFieldCoordinates = coordinates
                }
                // A disabled field still stores the coordinates above, but its toolbar, handles,
                // focus rect and input session are left untouched.
                if (enabled) {
                    if (state.handleState == HandleState.Selection) {
                        // The toolbar shows only if the state asks for it and the window has
                        // focus, so a window that has lost focus hides it on the next layout pass.
                        if (state.showFloatingToolbar && info.isWindowFocused) {
                            manager.showSelectionToolbar()
                        } else {
                            manager.hideSelectionToolbar()
                        }
                        // Each selection handle is shown only while inside the visible bounds; the
                        // true query feeds the start handle and the false query feeds the end
                        // handle.
                        state.showSelectionHandleStart = manager.isSelectionHandleInVisibleBound(true)
                        state.showSelectionHandleEnd = manager.isSelectionHandleInVisibleBound(false)
                        // In selection mode the cursor handle follows whether the selection is
                        // collapsed: a range 3..3 sets it true and 3..7 sets it false.
                        state.showCursorHandle = value.selection.collapsed
                    } else if (state.handleState == HandleState.Cursor) {
                        // In cursor mode only the cursor handle flag is updated, using the same
                        // query as the start handle; any other handle state leaves all three flags
                        // as they were.
                        state.showCursorHandle = manager.isSelectionHandleInVisibleBound(true)
                    }
                    notifyFocusedRect(state, value, mapping)
                    // The layout result is read again at this point, and a null result skips the
                    // input session update entirely.
                    val currentLayout = state.layoutResult
                    if (currentLayout != null) {
                        val inputSession = state.inputSession
                        // Only a focused field with an open input session reports its layout, and
                        // the inner coordinates must still be attached and the decoration box
                        // known, or the update is skipped.
                        if (inputSession != null && state.hasFocus) {
                            val innerTextFieldCoordinates = currentLayout.innerTextFieldCoordinates
                            if (innerTextFieldCoordinates != null && innerTextFieldCoordinates.isAttached) {
                                val decorationBoxCoordinates = currentLayout.decorationBoxCoordinates
                                if (decorationBoxCoordinates != null) {
                                    val textLayoutResult = currentLayout.value
                                    // The transform is built from the inner text field
                                    // coordinates, which are also the source of the visible and
                                    // decoration rectangles below.
                                    val coordinatesTransform = `RenderScriptBlurEffect$updateSurface$2$4`(2, innerTextFieldCoordinates)
                                    val visibleRect = innerTextFieldCoordinates.visibleBounds()
                                    // Passing false maps the decoration box into the inner field's
                                    // local space without clipping it to the inner bounds.
                                    val decorationRect = innerTextFieldCoordinates.localBoundingBoxOf(decorationBoxCoordinates, false)
                                    // The layout is sent only while this session is still the
                                    // service's current one, so a replaced session gets no update.
                                    if (inputSession.textInputService._currentInputSession.get() == inputSession) {
                                        inputSession.platformTextInputService.updateTextLayoutResult(
                                            value,
                                            mapping,
                                            textLayoutResult,
                                            coordinatesTransform,
                                            visibleRect,
                                            decorationRect
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
