package com.zaldetec.nativa.addons.app.estrenos;

import com.zaldetec.nativa.catalogo.GenerosTmdb;

import java.util.List;

/** Traducción de géneros de TVmaze a los ids de género de TMDB. */
public final class GenerosTvmaze {
    public static final int $stable = 0;

    public static final GenerosTvmaze INSTANCE = new GenerosTvmaze();

    private GenerosTvmaze() {
    }

    /** Ids de TMDB a partir de los géneros de una serie de TVmaze. */
    public final List<Integer> aIds(List<String> nombres) {
        // TVmaze genres are always looked up as "serie", since TVmaze lists shows.
        return GenerosTmdb.INSTANCE.deFuente("serie", nombres);
    }
}
