package com.zaldetec.nativa.ui;

/** La silueta de la ventana en tres anchos: MOVIL, MEDIA y ANCHA. */
public enum Forma {
    /**
     * Declaration order sets ordinal(), so inserting or reordering values changes it.
     */
    MOVIL, MEDIA, ANCHA
}
