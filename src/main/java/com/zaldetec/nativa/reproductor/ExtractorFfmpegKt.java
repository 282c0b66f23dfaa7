/*
 * Returns a data source factory that builds a fresh DefaultDataSource from the given context on
 * every call.
 */
package com.zaldetec.nativa.reproductor;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;

public final class ExtractorFfmpegKt {
    
    @org.jetbrains.annotations.NotNull
    public static final DataSource.Factory fuentesDe(@org.jetbrains.annotations.NotNull
    Context contexto) {
        return () -> new DefaultDataSource.Factory(contexto).createDataSource();
    }
}
