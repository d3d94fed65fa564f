package qyma.app.kstool.xml.decode;

import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import qyma.app.kstool.utils.StreamUtil;

/**
 * Walks the chunks of a compiled Android XML file, element by element.
 */
public class AXmlResourceParser {

    private static final int CHUNK_RESOURCE_MAP = 0x0180;
    private static final int CHUNK_START_ELEMENT = 0x0102;
    private static final int CHUNK_END_ELEMENT = 0x0103;

    private ByteBuffer buf;
    private String[] strings;
    private int[] resourceIds = new int[0];
    private int name = -1;
    private int attributes;
    private int attributeSize;
    private int attributeCount;

    public void open(InputStream stream, String[] strings) throws IOException {
        this.buf = ByteBuffer.wrap(StreamUtil.readBytes(stream)).order(ByteOrder.LITTLE_ENDIAN);
        this.strings = strings;
    }

    public int next() throws IOException {
        while (buf.remaining() >= 8) {
            int chunk = buf.position();
            int type = buf.getShort(chunk) & 0xFFFF;
            int headerSize = buf.getShort(chunk + 2) & 0xFFFF;
            int size = buf.getInt(chunk + 4);
            if (headerSize < 8 || size < headerSize) {
                throw new IOException("Bad chunk at " + chunk);
            }
            // The file's own header holds all other chunks: step into it
            buf.position(chunk + (type == AXmlDecoder.CHUNK_XML ? headerSize : size));
            if (type == CHUNK_RESOURCE_MAP) {
                resourceIds = new int[(size - headerSize) / 4];
                for (int i = 0; i < resourceIds.length; i++) {
                    resourceIds[i] = buf.getInt(chunk + headerSize + i * 4);
                }
            } else if (type == CHUNK_START_ELEMENT || type == CHUNK_END_ELEMENT) {
                int ext = chunk + headerSize;
                name = buf.getInt(ext + 4);
                if (type == CHUNK_END_ELEMENT) {
                    attributeCount = 0;
                    return XmlPullParser.END_TAG;
                }
                attributes = ext + (buf.getShort(ext + 8) & 0xFFFF);
                attributeSize = buf.getShort(ext + 10) & 0xFFFF;
                attributeCount = buf.getShort(ext + 12) & 0xFFFF;
                return XmlPullParser.START_TAG;
            }
        }
        return XmlPullParser.END_DOCUMENT;
    }

    public String getName() {
        return strings[name];
    }

    public int getAttributeCount() {
        return attributeCount;
    }

    // 0 where the attribute's name has no resource id
    public int getAttributeNameResource(int index) {
        int nameIndex = buf.getInt(attributes + index * attributeSize + 4);
        return nameIndex >= 0 && nameIndex < resourceIds.length ? resourceIds[nameIndex] : 0;
    }

    // The raw string where there is one, else the typed value as text
    public String getAttributeValue(int index) {
        int attribute = attributes + index * attributeSize;
        int raw = buf.getInt(attribute + 8);
        if (raw != -1) {
            return strings[raw];
        }
        return TypedValue.coerceToString(buf.get(attribute + 15) & 0xFF, buf.getInt(attribute + 16));
    }

    public void close() {
        buf = null;
        strings = null;
    }
}
