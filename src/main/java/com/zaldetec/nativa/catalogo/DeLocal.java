/*
 * Exposes the local library's works of one type as a paged source: the list is built once on first
 * use, and each mas call returns the next slice, tracked by a counter. With the local addon
 * inactive the list is empty, so getHayMas is false and getTotal is 0.
 */
package com.zaldetec.nativa.catalogo;

import com.zaldetec.nativa.addons.Addons;
import com.zaldetec.nativa.addons.local.Local;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/** La biblioteca local como Fuente: longitud conocida, entregada por lotes en orden. Vacía si el
 *  addon local no está activo. */
public final class DeLocal implements Fuente {
    public static final int $stable = 8;

    private final String tipo;
    /**
     * Works handed out so far; mas adds the real slice size, so it never exceeds the list size.
     */
    private int dadas = 0;
    private final Lazy todas = LazyKt.lazy(() -> DeLocal.cargarTodas(this));

    public DeLocal(String tipo) {
        this.tipo = tipo;
    }

    private final List<Obra> getTodas() {
        return (List) todas.getValue();
    }

    private static final List cargarTodas(DeLocal this$0) {
        if (!Addons.INSTANCE.localActivo()) {
            return CollectionsKt.emptyList();
        }
        Iterable<Local.ObraLocal> obras = Local.INSTANCE.obras(this$0.tipo);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(obras, 10));
        for (Local.ObraLocal obraLocal : obras) {
            arrayList.add(Catalogos.INSTANCE.obraDe(obraLocal));
        }
        return arrayList;
    }

    @Override
    public boolean getHayMas() {
        return this.dadas < getTodas().size();
    }

    @Override
    public int getTotal() {
        return getTodas().size();
    }

    @Override
    public Object mas(int n, Continuation continuation) {
        // With 5 works, dadas 4 and n 3, one work is returned and dadas becomes 5.
        List listaTake = CollectionsKt.take(CollectionsKt.drop(getTodas(), this.dadas), n);
        this.dadas += listaTake.size();
        return listaTake;
    }
}
