// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;
import java.io.IOException;

/**
 * When built with only a cause, this stub leaves getMessage() null. Media3's DataSourceException
 * passes the cause to super(cause), so its message is the cause's toString().
 */
public class DataSourceException extends IOException {
    public final int reason;

    public DataSourceException(int reason) { this.reason = reason; }

    public DataSourceException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    public DataSourceException(Throwable cause, int reason) { this(null, cause, reason); }

    static int motivoDe(IOException e) {
        return e instanceof java.net.SocketTimeoutException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
    }
}
