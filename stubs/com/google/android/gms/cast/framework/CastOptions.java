// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

public final class CastOptions {
    private final String receptor;

    private CastOptions(String receptor) { this.receptor = receptor; }

    public String getReceiverApplicationId() { return receptor; }

    public static final class Builder {
        private String receptor = "";

        public Builder setReceiverApplicationId(String v) { receptor = v; return this; }
        public CastOptions build() { return new CastOptions(receptor); }
    }
}
