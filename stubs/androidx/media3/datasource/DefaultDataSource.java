// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** HTTP(S) por la fuente de red; archivos, content:// y assets, aquí mismo. */
public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context) { this(context, new DefaultHttpDataSource.Factory()); }

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }

    private final Context context;
    private final DataSource red;
    private DataSource abierta;
    private RandomAccessFile archivo;
    private InputStream flujo;
    private Uri uri;
    private long quedan;

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.red = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String esquema = uri.getScheme();
        if ("http".equals(esquema) || "https".equals(esquema)) {
            abierta = red;
            return red.open(dataSpec);
        }
        long largo;
        if ("content".equals(esquema) || "asset".equals(esquema)) {
            flujo = "asset".equals(esquema)
                    ? context.getAssets().open(uri.getPath().replaceFirst("^/", ""))
                    : context.getContentResolver().openInputStream(uri);
            if (flujo == null) throw new IOException("No se abre " + uri);
            long saltar = dataSpec.position;
            while (saltar > 0) {
                long n = flujo.skip(saltar);
                // A short skip just ends the loop, so a position past the end reads nothing, where
                // media3 reports a position-out-of-range error.
                if (n <= 0) break;
                saltar -= n;
            }
            largo = C.LENGTH_UNSET;
        } else {
            archivo = new RandomAccessFile(new File(uri.getPath() != null ? uri.getPath() : uri.toString()), "r");
            archivo.seek(dataSpec.position);
            largo = archivo.length() - dataSpec.position;
        }
        quedan = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : largo;
        return quedan;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (abierta != null) return abierta.read(buffer, offset, length);
        if (length == 0) return 0;
        if (quedan == 0) return C.RESULT_END_OF_INPUT;
        int pedir = quedan == C.LENGTH_UNSET ? length : (int) Math.min(length, quedan);
        int n = archivo != null ? archivo.read(buffer, offset, pedir) : flujo.read(buffer, offset, pedir);
        if (n == -1) return C.RESULT_END_OF_INPUT;
        if (quedan != C.LENGTH_UNSET) quedan -= n;
        return n;
    }

    @Override
    public Uri getUri() { return abierta != null ? abierta.getUri() : uri; }

    @Override
    public void close() throws IOException {
        try {
            if (abierta != null) abierta.close();
            if (archivo != null) archivo.close();
            if (flujo != null) flujo.close();
        } finally {
            abierta = null;
            archivo = null;
            flujo = null;
        }
    }
}
