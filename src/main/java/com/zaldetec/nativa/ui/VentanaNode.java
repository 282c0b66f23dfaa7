package com.zaldetec.nativa.ui;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.modifier.ModifierLocalMap;
import androidx.compose.ui.modifier.ModifierLocalModifierNode;
import androidx.compose.ui.modifier.ProvidableModifierLocal;
import androidx.compose.ui.modifier.SingleLocalMap;
import androidx.compose.ui.node.HitTestResultKt;
import androidx.compose.ui.node.LayoutAwareModifierNode;

/** Publica la Ventana y registra sus coordenadas cuando se coloca. */
final class VentanaNode extends Modifier.Node implements ModifierLocalModifierNode, LayoutAwareModifierNode {
    private final Ventana ventana;
    private final ModifierLocalMap providedValues;

    public VentanaNode(Ventana ventana) {
        this.ventana = ventana;
        // Vertical and horizontal windows publish under separate keys, so a reader asks for one
        // orientation.
        ProvidableModifierLocal key = ventana.getVertical() ? ALaVistaKt.VENTANA_V : ALaVistaKt.VENTANA_H;
        SingleLocalMap m = new SingleLocalMap(key);
        m.set$ui_release(key, ventana);
        providedValues = m;
    }

    @Override public ModifierLocalMap getProvidedValues() { return providedValues; }
    public Ventana getV() { return ventana; }

    /**
     * The margin is set on attach because density comes from the attached layout node: 220 dp
     * vertical or 160 dp horizontal, rounded to px.
     */
    @Override
    public void onAttach() {
        // margen en px según la orientación
        ventana.setMargen(HitTestResultKt.requireLayoutNode(this).density.roundToPx_0680j_4(ventana.getVertical() ? 220 : 160));
    }

    @Override
    public void onDetach() {
        // Cleared so the coordinates of a detached layout are not kept.
        ventana.setDentro(null);
    }

    @Override
    public void onPlaced(LayoutCoordinates c) {
        // Only a different coordinates object bumps the counter; placing again with the same
        // object does not call avisar().
        if (ventana.getDentro() != c) {
            ventana.setDentro(c);
            ventana.avisar();
        }
    }

    @Override public void onRemeasured_ozmzZPI(long s) {}
    @Override public void onLayoutDirectionChange() {}
    @Override public void onDensityChange() {}
}
