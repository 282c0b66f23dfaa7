// Stand-in for androidx.mediarouter (Android-only, not served here): a plain stand-in with only the members the app calls; a router that finds no route but the phone itself.
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Las rutas de imagen y sonido: aquí solo está la del propio aparato. */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    public static final int UNSELECT_REASON_UNKNOWN = 0;
    private static MediaRouter unico;
    private final CopyOnWriteArrayList<Callback> oyentes = new CopyOnWriteArrayList<>();
    private final RouteInfo propia;
    private RouteInfo elegida;

    private MediaRouter(String paquete) {
        // The phone's route gets no control categories, so matchesSelector is false for it;
        // androidx's system route carries the live audio and live video categories.
        propia = new RouteInfo(this, "DEFAULT_ROUTE", "Este aparato", new ProviderInfo(paquete), true, Collections.emptyList());
        elegida = propia;
    }

    /**
     * Works from any thread here; androidx allows this only on the main thread and throws
     * otherwise.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (unico == null) unico = new MediaRouter(context.getPackageName());
        return unico;
    }

    /**
     * Selector and flags are ignored: no scan or discovery starts, and the callback hears only
     * selections made through RouteInfo.select.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) { oyentes.addIfAbsent(callback); }
    public void removeCallback(Callback callback) { oyentes.remove(callback); }
    public List<RouteInfo> getRoutes() { return Collections.singletonList(propia); }
    public RouteInfo getSelectedRoute() { return elegida; }
    public RouteInfo getDefaultRoute() { return propia; }

    void elegir(RouteInfo ruta) {
        elegida = ruta;
        for (Callback c : oyentes) c.onRouteSelected(this, ruta, UNSELECT_REASON_UNKNOWN);
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route, int reason) {}
    }

    public static final class ProviderInfo {
        private final String paquete;

        ProviderInfo(String paquete) { this.paquete = paquete; }

        public String getPackageName() { return paquete; }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String nombre;
        private final ProviderInfo proveedor;
        private final boolean porDefecto;
        private final List<String> categorias;
        private final Bundle extras = new Bundle();

        RouteInfo(MediaRouter router, String id, String nombre, ProviderInfo proveedor, boolean porDefecto, List<String> categorias) {
            this.router = router;
            this.id = id;
            this.nombre = nombre;
            this.proveedor = proveedor;
            this.porDefecto = porDefecto;
            this.categorias = new ArrayList<>(categorias);
        }

        public String getId() { return id; }
        public String getName() { return nombre; }
        public ProviderInfo getProvider() { return proveedor; }
        public Bundle getExtras() { return extras; }
        public boolean isDefault() { return porDefecto; }
        public boolean isEnabled() { return true; }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String c : selector.getControlCategories()) if (categorias.contains(c)) return true;
            return false;
        }

        public void select() { router.elegir(this); }
    }
}
