package com.zaldetec.nativa.reproductor;

import kotlin.jvm.functions.Function1;

/**
 * One global key handler slot. Setting it replaces the previous handler; null means none.
 */
public final class TeclasDelVideo {
    @org.jetbrains.annotations.NotNull
    public static final com.zaldetec.nativa.reproductor.TeclasDelVideo INSTANCE = new TeclasDelVideo();
    private static Function1 tecla;
    public static final int $stable = 8;
    
    private TeclasDelVideo() {
        super();
    }
    
    @org.jetbrains.annotations.Nullable
    public final Function1 getTecla() {
        return tecla;
    }
    
    public final void setTecla(@org.jetbrains.annotations.Nullable
    Function1 tecla) {
        TeclasDelVideo.tecla = tecla;
    }
}
