package qyma.app.kstool.xml.decode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import qyma.app.kstool.utils.StreamUtil;

/**
 * Reads a compiled (binary) Android XML file: checks its header and reads its string pool.
 */
public class AXmlDecoder {

    static final int CHUNK_XML = 0x0003;
    static final int CHUNK_STRING_POOL = 0x0001;
    private static final int UTF8_FLAG = 0x100;

    public String[] mTableStrings;
    private final byte[] data;

    private AXmlDecoder(byte[] data) {
        this.data = data;
    }

    public static AXmlDecoder decode(InputStream input) throws IOException {
        AXmlDecoder decoder = new AXmlDecoder(StreamUtil.readBytes(input));
        ByteBuffer buf = ByteBuffer.wrap(decoder.data).order(ByteOrder.LITTLE_ENDIAN);
        if (decoder.data.length < 8 || buf.getShort(0) != CHUNK_XML) {
            throw new IOException("Not a compiled XML file");
        }
        int pool = buf.getShort(2) & 0xFFFF;
        if (buf.getShort(pool) != CHUNK_STRING_POOL) {
            throw new IOException("String pool not found");
        }
        decoder.mTableStrings = readStrings(buf, pool);
        return decoder;
    }

    // The whole file, which AXmlResourceParser walks chunk by chunk
    public byte[] getData() {
        return data;
    }

    private static String[] readStrings(ByteBuffer buf, int chunk) {
        int offsets = chunk + (buf.getShort(chunk + 2) & 0xFFFF);
        int count = buf.getInt(chunk + 8);
        boolean utf8 = (buf.getInt(chunk + 16) & UTF8_FLAG) != 0;
        int stringsStart = chunk + buf.getInt(chunk + 20);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            int pos = stringsStart + buf.getInt(offsets + i * 4);
            if (utf8) {
                pos += (buf.get(pos) & 0x80) != 0 ? 2 : 1; // length in UTF-16 units
                int length = buf.get(pos++) & 0xFF;
                if ((length & 0x80) != 0) {
                    length = ((length & 0x7F) << 8) | (buf.get(pos++) & 0xFF);
                }
                strings[i] = new String(buf.array(), pos, length, StandardCharsets.UTF_8);
            } else {
                int length = buf.getShort(pos) & 0xFFFF;
                pos += 2;
                if ((length & 0x8000) != 0) {
                    length = ((length & 0x7FFF) << 16) | (buf.getShort(pos) & 0xFFFF);
                    pos += 2;
                }
                strings[i] = new String(buf.array(), pos, length * 2, StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }
}
