/*
 * Turns a broadcast into a TV notice and skips it only when both Delante.getSi() and
 * Tv.getIniciada() are true. If the plan allows TV extras, or the plan check throws, it needs a
 * clave extra and an unexpired fin. It then passes clave, titulo and nombre to AvisosTv.notificar,
 * with a missing titulo or nombre sent as an empty string.
 */
package com.zaldetec.nativa.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldetec.nativa.datos.Planes;
import com.zaldetec.nativa.ui.Delante;

public final class AvisoTvReceptor extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent i) {
        if (!Delante.INSTANCE.getSi() || !Tv.INSTANCE.getIniciada()) {
            boolean noExtras;
            try {
                noExtras = !Planes.INSTANCE.tvExtras();
            } catch (Throwable ignored) {
                // Si no se puede consultar el plan, el aviso se muestra igual.
                noExtras = false;
            }
            if (!noExtras) {
                String clave = i.getStringExtra("clave");
                if (clave != null) {
                    long fin = i.getLongExtra("fin", 0);
                    long ahora = System.currentTimeMillis() / 1000;
                    // fin is in seconds since the epoch, like ahora, and 0 (also the default when
                    // the extra is absent) means no expiry; fin=1000 with ahora=1200 drops the
                    // notice.
                    if (fin == 0 || fin > ahora) {
                        AvisosTv avisos = AvisosTv.INSTANCE;
                        String titulo = i.getStringExtra("titulo");
                        if (titulo == null) titulo = "";
                        String nombre = i.getStringExtra("nombre");
                        if (nombre == null) nombre = "";
                        avisos.notificar(ctx, clave, titulo, nombre);
                    }
                }
            }
        }
    }
}
