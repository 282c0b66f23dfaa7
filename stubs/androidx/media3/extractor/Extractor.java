// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

import androidx.media3.common.C;
import com.google.common.collect.ImmutableList;
import java.io.IOException;
import java.util.List;

public interface Extractor {
    int RESULT_CONTINUE = 0;
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT;

    boolean sniff(ExtractorInput input) throws IOException;
    default List<SniffFailure> getSniffFailureDetails() { return ImmutableList.of(); }
    void init(ExtractorOutput output);
    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;
    void seek(long position, long timeUs);
    void release();
    default Extractor getUnderlyingImplementation() { return this; }
}
