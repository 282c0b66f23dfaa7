// Stand-in for androidx.mediarouter (Android-only, not served here): a plain stand-in with only the members the app calls; a router that finds no route but the phone itself.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Qué clase de rutas interesan: por sus categorías de control. */
public final class MediaRouteSelector {
    private final List<String> categorias;

    private MediaRouteSelector(List<String> categorias) { this.categorias = categorias; }

    public List<String> getControlCategories() { return categorias; }

    public static final class Builder {
        private final List<String> categorias = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categorias.contains(category)) categorias.add(category);
            return this;
        }

        public MediaRouteSelector build() { return new MediaRouteSelector(Collections.unmodifiableList(new ArrayList<>(categorias))); }
    }
}
