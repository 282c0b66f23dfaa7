// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor.mkv;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.text.SubtitleParser;
import java.io.IOException;

/**
 * Extractor de Matroska. Aquí solo reconoce la cabecera EBML: no saca muestras. Los pasos por los
 * elementos (startMasterElement, binaryElement...) quedan para quien lo extienda.
 */
public class MatroskaExtractor implements Extractor {
    public static final int FLAG_DISABLE_SEEK_FOR_CUES = 1;
    public static final int FLAG_EMIT_RAW_SUBTITLE_DATA = 1 << 1;

    protected static final int EBML_ELEMENT_TYPE_UNKNOWN = 0;
    protected static final int EBML_ELEMENT_TYPE_MASTER = 1;
    protected static final int EBML_ELEMENT_TYPE_UNSIGNED_INT = 2;
    protected static final int EBML_ELEMENT_TYPE_STRING = 3;
    protected static final int EBML_ELEMENT_TYPE_BINARY = 4;
    protected static final int EBML_ELEMENT_TYPE_FLOAT = 5;

    protected final SubtitleParser.Factory subtitleParserFactory;
    protected final int flags;
    private ExtractorOutput output;

    public MatroskaExtractor() { this(SubtitleParser.Factory.UNSUPPORTED, 0); }

    public MatroskaExtractor(SubtitleParser.Factory subtitleParserFactory, int flags) {
        this.subtitleParserFactory = subtitleParserFactory;
        this.flags = flags;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] cabeza = new byte[4];
        // Only the first four bytes are checked against the EBML ID, whereas media3's sniffer
        // searches the first kilobyte for it and then walks the header's elements.
        if (!input.peekFully(cabeza, 0, 4, true)) return false;
        return (cabeza[0] & 0xFF) == 0x1A && (cabeza[1] & 0xFF) == 0x45 && (cabeza[2] & 0xFF) == 0xDF
                && (cabeza[3] & 0xFF) == 0xA3;
    }

    @Override
    public void init(ExtractorOutput output) { this.output = output; }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException { return RESULT_END_OF_INPUT; }

    @Override
    public void seek(long position, long timeUs) {}

    @Override
    public void release() {}

    protected int getElementType(int id) { return EBML_ELEMENT_TYPE_UNKNOWN; }
    protected boolean isLevel1Element(int id) { return false; }
    protected void startMasterElement(int id, long contentPosition, long contentSize) throws ParserException {}
    protected void endMasterElement(int id) throws ParserException {}
    protected void integerElement(int id, long value) throws ParserException {}
    protected void floatElement(int id, double value) throws ParserException {}
    protected void stringElement(int id, String value) throws ParserException {}
    protected void binaryElement(int id, int contentSize, ExtractorInput input) throws IOException {
        input.skipFully(contentSize);
    }
}
