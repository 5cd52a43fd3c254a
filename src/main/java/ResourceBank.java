/*
 * Holds one bundled resource file in memory and serves pieces of it. load reads the whole file
 * into data, after which entry n spans OffsetTable.offsets[n] up to offsets[n+1], so the table
 * needs one slot more than there are entries. readPos is a cursor shared by seek, seekEntry,
 * createImage and the read methods: seekEntry places it at an entry, and each readShort* call
 * consumes a signed count byte followed by its values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceBank {
    public byte[] data = null;
    public String resourceName;
    public int dataLength;
    public int readPos;
    public DataInputStream stream;

    public byte[] readBytes(int size, InputStream is) throws Exception {
        byte[] buf = new byte[size];
        int read = 0, offset = 0;
        while (offset < size && read >= 0) {
            read = is.read(buf, offset, size - offset);
            offset += read;
        }
        readPos += size;
        return buf;
    }

    /**
     * The file is read only while data is null; later calls do nothing until load clears it. The
     * read advances readPos, so readPos is reset to 0 afterwards.
     */
    public void ensureLoaded() throws Exception {
        if (data == null) {
            stream = new DataInputStream(getClass().getResourceAsStream(resourceName));
            data = readBytes(dataLength, stream);
            readPos = 0;
            stream.close();
            stream = null;
            Engine.collectGarbage();
        }
    }

    public void seek(int pos) throws Exception {
        ensureLoaded();
        readPos = pos;
    }

    /**
     * Copies the bytes of entry no without calling ensureLoaded, so data must already be present,
     * and readPos is left unchanged. Offsets 10 and 25 give a 15-byte copy starting at index 10.
     */
    public byte[] getEntry(int no) throws Exception {
        int size = OffsetTable.offsets[no + 1] - OffsetTable.offsets[no];
        int offset = OffsetTable.offsets[no];
        byte[] buf = new byte[size];
        System.arraycopy(data, offset, buf, 0, size);
        return buf;
    }

    public Image createImage(int no) throws Exception {
        ensureLoaded();
        int size = OffsetTable.offsets[no + 1] - OffsetTable.offsets[no];
        int offset = OffsetTable.offsets[no];
        Image img = Image.createImage(data, offset, size);
        // Leaves the cursor just past the image bytes, so reading can continue with whatever is
        // stored after them.
        readPos = offset + size;
        return img;
    }

    public void seekEntry(int no) throws Exception {
        seek(OffsetTable.offsets[no]);
    }

    /**
     * The count byte is signed, so a table holds at most 127 items; a count of zero or below
     * returns null rather than an empty array.
     */
    public short[][][] readShortGrids(int type) throws Exception {
        int size = data[readPos++];
        short[][][] result = size > 0 ? new short[size][][] : null;
        for (int i = 0; i < size; i++)
            result[i] = readShortRows(type);
        return result;
    }

    public short[][] readShortRows(int type) throws Exception {
        int size = data[readPos++];
        short[][] result = size > 0 ? new short[size][] : null;
        for (int i = 0; i < size; i++)
            result[i] = readShorts(type);
        return result;
    }

    public short[] readShorts(int type) throws Exception {
        int size = data[readPos++];
        short[] result = size > 0 ? new short[size] : null;
        // Type 1 stores each value as one signed byte (-128..127). Any other type uses two bytes,
        // high byte first, so 0x01 0x2C gives 300.
        if (type == 1) {
            for (int i = 0; i < size; i++)
                result[i] = (short) data[readPos++];
        } else {
            for (int i = 0; i < size; i++) {
                result[i] = (short) (((data[readPos++] & 255) << 8) | (data[readPos++] & 255));
            }
        }
        return result;
    }

    public String getString(int idx) {
        String str = null;
        try {
            str = new String(Engine.resources.getEntry(idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public Image loadImage(String resname, int size) {
        Image img = null;
        try {
            InputStream is = getClass().getResourceAsStream(resname);
            byte[] buf = readBytes(size, is);
            is.close();
            img = Image.createImage(buf, 0, size);
        } catch (Exception e) {
        }
        return img;
    }

    public void load(String resName, int size) {
        try {
            dataLength = size;
            // Clearing data forces ensureLoaded to read the new file even when one is already
            // loaded; a failed read is only printed and can leave data null.
            data = null;
            resourceName = resName;
            ensureLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Image getImage(int no) {
        Image img = null;
        try {
            img = createImage(no);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }
}
