package com.zaldetec.nativa.pantallas;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;
import androidx.compose.ui.layout.LayoutCoordinates;

/**
 * Holds caja, trozoCab and trozoAbajo, and publishes cab and abajo as snapshot float state.
 * Composables reading them recompose when medir() changes them.
 */
final class PanelFiltros {
    private static LayoutCoordinates caja;
    private static LayoutCoordinates trozoAbajo;
    private static LayoutCoordinates trozoCab;

    public static final PanelFiltros INSTANCE = new PanelFiltros();

    private static final MutableFloatState cabEstado = new ParcelableSnapshotMutableFloatState(0.0f);

    private static final MutableFloatState abajoEstado = new ParcelableSnapshotMutableFloatState(0.0f);

    private PanelFiltros() {
    }

    public final float getAbajo() {
        return abajoEstado.getFloatValue();
    }

    public final float getCab() {
        return cabEstado.getFloatValue();
    }

    public final LayoutCoordinates getCaja() {
        return caja;
    }

    public final LayoutCoordinates getTrozoAbajo() {
        return trozoAbajo;
    }

    public final LayoutCoordinates getTrozoCab() {
        return trozoCab;
    }

    // Tamaños y posiciones van empaquetados en un long: x en los 32 bits altos, y en los bajos.
    public final void medir() {
        LayoutCoordinates pie;
        float altoAbajo;
        float altoCab;
        // Null or detached coordinates are skipped. Without caja nothing is updated, and cab and
        // abajo keep their previous values.
        LayoutCoordinates marco = caja;
        if (marco == null || !marco.isAttached()) {
            marco = null;
        }
        if (marco != null) {
            PanelFiltros panelFiltros = INSTANCE;
            LayoutCoordinates cabecera = trozoCab;
            if (cabecera == null || !cabecera.isAttached()) {
                cabecera = null;
            }
            if (cabecera != null) {
                // The height is the low 32 bits of the integer size, used as a float.
                altoCab = (int) (cabecera.getSize_YbymL2g() & 0xffffffffL);
                // Maps the point (0, height), the bottom-left of trozoCab, into caja and keeps its
                // y. Example: trozoCab at y 40 with height 60 gives cab 100.
                panelFiltros.setCab(Float.intBitsToFloat((int) (marco.localPositionOf_R5De75A(cabecera,
                        (long) Float.floatToRawIntBits(0.0f) << 32 | Float.floatToRawIntBits(altoCab) & 0xffffffffL)
                        & 0xffffffffL)));
            }
            // Handled apart from the header: abajo is still updated when trozoCab is missing.
            pie = trozoAbajo;
            if (pie == null || !pie.isAttached()) {
                pie = null;
            }
            if (pie != null) {
                altoAbajo = (int) (pie.getSize_YbymL2g() & 0xffffffffL);
                panelFiltros.setAbajo(Float.intBitsToFloat((int) (marco.localPositionOf_R5De75A(pie,
                        (long) Float.floatToRawIntBits(0.0f) << 32 | Float.floatToRawIntBits(altoAbajo) & 0xffffffffL)
                        & 0xffffffffL)));
            }
        }
    }

    public final void setAbajo(float valor) {
        abajoEstado.setFloatValue(valor);
    }

    public final void setCab(float valor) {
        cabEstado.setFloatValue(valor);
    }

    public final void setCaja(LayoutCoordinates caja) {
        PanelFiltros.caja = caja;
    }

    public final void setTrozoAbajo(LayoutCoordinates trozoAbajo) {
        PanelFiltros.trozoAbajo = trozoAbajo;
    }

    public final void setTrozoCab(LayoutCoordinates trozoCab) {
        PanelFiltros.trozoCab = trozoCab;
    }
}
