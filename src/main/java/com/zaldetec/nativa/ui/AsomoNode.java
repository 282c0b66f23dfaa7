package com.zaldetec.nativa.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.drawscope.ContentDrawScope;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.modifier.ModifierLocalModifierNode;
import androidx.compose.ui.node.DrawModifierNode;
import androidx.compose.ui.node.LayoutAwareModifierNode;

/** Nodo que deja de dibujar su contenido cuando queda fuera de la
 *  ventana desplazable más cercana (más su margen). */
final class AsomoNode extends Modifier.Node implements ModifierLocalModifierNode, LayoutAwareModifierNode,
        DrawModifierNode {
    /** Marca de "sin posición conocida". */
    private static final long NADA = Long.MIN_VALUE;

    private LayoutCoordinates coords;
    private int veces;
    private Ventana ventana;
    private boolean vertical;
    private final MutableIntState tic;
    private final State<Long> sitio;
    private final State<Boolean> visible;

    public AsomoNode(boolean vertical) {
        this.vertical = vertical;
        tic = new ParcelableSnapshotMutableIntState(0);
        // Derived states recompute only when a state they read changes. Bumping tic in onPlaced
        // forces that.
        sitio = AnchoredGroupPath.derivedStateOf(() -> calcularSitio());
        visible = AnchoredGroupPath.derivedStateOf(() -> calcularVisible());
    }

    /** Visible salvo que la posición conocida quede del todo fuera de la ventana. */
    private boolean calcularVisible() {
        // Read only to subscribe to placements; the value itself is not used.
        tic.getIntValue();
        long posicion = sitio.getValue();
        Ventana v = ventana;
        if (posicion != NADA && v != null) {
            int largo = v.getEstado().viewportSize$delegate.getIntValue();
            // Start of the node inside the window: its position minus the current scroll offset.
            int inicio = (int) (posicion >> 32) - v.getEstado().value$delegate.getIntValue();
            // Hidden when it starts at or past length plus margin, or ends at or before minus
            // margin. Example: length 800 and margin 100 hide start 900, and also start -150 with
            // size 50 (which ends at -100). A zero length keeps it visible.
            if (largo > 0 && (inicio >= v.getMargen() + largo || inicio + (int) posicion <= -v.getMargen())) {
                return false;
            }
        }
        return true;
    }

    /** Posición en el eje de la ventana (32 bits altos) y tamaño (32 bits bajos), o NADA. */
    private long calcularSitio() {
        // Lecturas para que el estado derivado se recalcule al cambiar.
        tic.getIntValue();
        Ventana v = ventana;
        if (v == null) {
            return NADA;
        }
        v.getColocado().getIntValue();
        v.getEstado()._maxValueState.getIntValue();
        LayoutCoordinates propias = coords;
        if (propias == null || !propias.isAttached()) {
            return NADA;
        }
        LayoutCoordinates dentro = v.getDentro();
        if (dentro == null || !dentro.isAttached()) {
            return NADA;
        }
        long pos;
        try {
            // Any failure in the conversion counts as an unknown position, which leaves the node
            // visible.
            pos = dentro.localPositionOf_R5De75A(propias, 0L);
        } catch (Exception e) {
            return NADA;
        }
        // Offset packs x as float bits in the high 32 bits and y in the low 32 bits. Pick the
        // window's axis.
        float orilla = Float.intBitsToFloat((int) (v.getVertical() ? pos & 0xffffffffL : pos >> 32));
        long tam = propias.getSize_YbymL2g();
        // The size packs width high and height low, as ints.
        int largo = (int) (v.getVertical() ? tam & 0xffffffffL : tam >> 32);
        if (Float.isNaN(orilla) || Float.isInfinite(orilla)) {
            return NADA;
        }
        // The position is truncated to int. The size is masked so a negative value never spills
        // into the position bits.
        return (long) (int) orilla << 32 | largo & 0xffffffffL;
    }

    @Override
    public void draw(ContentDrawScope scope) {
        // With the switch off, every node draws whatever its visibility.
        if (ALaVista.INSTANCE.getActivo() && !visible.getValue()) {
            return;
        }
        scope.drawContent();
    }

    public final boolean getVertical() {
        return vertical;
    }

    @Override
    public void onDensityChange() {}

    @Override
    public void onDetach() {
        // Without coordinates or a window, calcularSitio returns NADA, so a detached node counts
        // as visible.
        coords = null;
        ventana = null;
    }

    @Override
    public void onLayoutDirectionChange() {}

    @Override
    public void onMeasureResultChanged() {}

    @Override
    public void onPlaced(LayoutCoordinates coords) {
        this.coords = coords;
        Ventana actual = null;
        // A horizontal node looks for a horizontal window first and falls back to the vertical
        // one. A vertical node only uses the vertical one.
        if (!vertical) {
            actual = (Ventana) getCurrent(ALaVistaKt.VENTANA_H);
        }
        if (actual == null) {
            actual = (Ventana) getCurrent(ALaVistaKt.VENTANA_V);
        }
        ventana = actual;
        // A new value on every placement makes both derived states read the new coordinates and
        // window.
        tic.setIntValue(++veces);
    }

    @Override
    public void onRemeasured_ozmzZPI(long size) {}

    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
