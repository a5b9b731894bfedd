/*
 * Round-trips values from fEventOutputStream into fEventInputStream with and without compression,
 * checks the byte width of each encoding, and checks that both sides count the same bytes.
 * written() captures what one lambda writes. reader() wraps the bytes in an input stream with a
 * limit of 10000 and the given compression flag, and each test passes it the writer's flag. Later
 * tests cover events written through an EventFactory proxy and this package's PipedInputStream and
 * PipedOutputStream pair.
 */
package com.zalvavio.foundation.io;

import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Round trips fEventOutputStream -> fEventInputStream, and the pipe streams.
 */
class fEventStreamTest {
    /**
     * Boundary values: -64 and 64 have the one- and two-byte widths checked below, plus 127, 128
     * and the int extremes.
     */
    private static final int[] INTS = {0, 1, -1, 63, -64, 64, -65, 127, 128, Integer.MAX_VALUE, Integer.MIN_VALUE};
    /**
     * Values beyond the int range, and the long extremes.
     */
    private static final long[] LONGS = {0, -1, 1L << 40, -(1L << 40), Long.MAX_VALUE, Long.MIN_VALUE};

    /**
     * Lets a lambda write to the stream and throw IOException, which a Consumer cannot.
     */
    interface Writes {
        void to(fEventOutputStream out) throws IOException;
    }

    private static byte[] written(boolean compress, Writes writes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writes.to(new fEventOutputStream(bytes, null, compress));
        return bytes.toByteArray();
    }

    private static fEventInputStream reader(byte[] bytes, boolean compress) {
        // 10000 is the reader's limit; a limit of 10 later makes a 50-character string fail.
        return new fEventInputStream(new ByteArrayInputStream(bytes), 10000, compress);
    }

    @Test
    void numbersRoundTripNativeAndCompressed() throws IOException {
        for (boolean compress : new boolean[] {false, true}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            fEventOutputStream out = new fEventOutputStream(bytes, null, compress);
            // Each int is also written as a short and as the float v/3, so the reads must follow
            // the same order.
            for (int v : INTS) { out.writeInt(v); out.writeShort((short) v); out.writeFloat(v / 3f); }
            for (long v : LONGS) { out.writeLong(v); out.writeDouble(v / 3.0); }
            out.writeFloat(-0.0f);

            fEventInputStream in = reader(bytes.toByteArray(), compress);
            for (int v : INTS) {
                assertEquals(v, in.readInt(), "int " + v + " compress=" + compress);
                assertEquals((short) v, in.readShort());
                assertEquals(v / 3f, in.readFloat());
            }
            for (long v : LONGS) {
                assertEquals(v, in.readLong(), "long " + v + " compress=" + compress);
                assertEquals(v / 3.0, in.readDouble());
            }
            // Compared as bits, so the sign of the zero is checked directly.
            assertEquals(Float.floatToIntBits(-0.0f), Float.floatToIntBits(in.readFloat()));
            // Both sides count the same bytes, which the stores rely on to size records.
            assertEquals(bytes.size(), out.getByteCount());
            assertEquals(out.getByteCount(), in.getByteCount());
            // Nothing is left unread.
            assertEquals(0, in.available());
        }
    }

    @Test
    void encodingsHaveTheirWidthsAndMatchRollback() throws IOException {
        // Native: fixed width, big-endian, as RollbackData and readNative expect.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, written(false, o -> o.writeInt(1)));
        // -2 as a short is 0xFFFE, sent high byte first.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, written(false, o -> o.writeShort((short) -2)));
        assertEquals(8, written(false, o -> o.writeLong(5)).length);
        // Compressed: small magnitudes of either sign take one byte, the int extremes five, the long ones ten.
        assertEquals(1, written(true, o -> o.writeInt(-64)).length);
        // 64 takes two bytes, while -64 takes one.
        assertEquals(2, written(true, o -> o.writeInt(64)).length);
        assertEquals(5, written(true, o -> o.writeInt(Integer.MIN_VALUE)).length);
        assertEquals(10, written(true, o -> o.writeLong(Long.MIN_VALUE)).length);
        // A compressed value that never ends is rejected rather than read past 64 bits.
        byte[] endless = new byte[12];
        // Twelve 0x80 bytes, more than the ten bytes the most negative long takes.
        Arrays.fill(endless, (byte) 0x80);
        assertThrows(IOException.class, reader(endless, true)::readLong);
        // rollback(int) pushes back the encoding the writer uses, under either setting.
        for (boolean compress : new boolean[] {false, true}) {
            fEventInputStream in = reader(written(compress, o -> o.writeInt(7)), compress);
            // Integer.MIN_VALUE is pushed back in front of the 7, so it is read first.
            in.rollback(Integer.MIN_VALUE);
            assertEquals(Integer.MIN_VALUE, in.readInt());
            assertEquals(7, in.readInt());
        }
    }

    @Test
    void stringsByteArraysBooleansAndBytes() throws IOException {
        String unicode = "h\u00e9llo w\u00f6rld \u2713 \u65e5\u672c \ud83d\ude00";
        byte[] data = {1, -2, 3, 0, (byte) 0xFF};
        for (boolean compress : new boolean[] {false, true}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            fEventOutputStream out = new fEventOutputStream(bytes, null, compress);
            // The null string comes back as an empty string.
            out.writeString(unicode); out.writeString(""); out.writeString(null);
            // Of the two trailing nulls, readByteArrayNull reads the first back as null and
            // readByteArray reads the second as an empty array.
            out.writeByteArray(data); out.writeByteArray(new byte[0]); out.writeByteArray(null); out.writeByteArray(null);
            out.writeBoolean(true); out.writeBoolean(false); out.writeByte((byte) -1);
            // write(int) keeps only the low 8 bits, so 0x1FF goes out as 0xFF; write(data, 1, 2)
            // sends -2 and 3.
            out.write(0x1FF); out.write(data, 1, 2);

            fEventInputStream in = reader(bytes.toByteArray(), compress);
            assertEquals(unicode, in.readString());
            assertEquals("", in.readString());
            assertEquals("", in.readString());
            assertArrayEquals(data, in.readByteArray());
            assertEquals(0, in.readByteArray().length);
            assertNull(in.readByteArrayNull());
            assertArrayEquals(new byte[0], in.readByteArray());
            assertTrue(in.readBoolean()); assertFalse(in.readBoolean());
            assertEquals(-1, in.readByte());
            assertEquals(0xFF, in.read(), "read() gives the byte as 0-255, not -1 (end of stream)");
            byte[] two = new byte[2];
            assertEquals(2, in.read(two));
            assertArrayEquals(new byte[] {-2, 3}, two);
            assertEquals(out.getByteCount(), in.getByteCount());
        }
        // The reader's limit applies to the length written in front of a string.
        byte[] big = written(false, o -> o.writeString("x".repeat(50)));
        // 50 characters exceed this reader's limit of 10, so readString throws.
        assertThrows(IOException.class, () -> new fEventInputStream(new ByteArrayInputStream(big), 10).readString());
    }

    /** A module-API event: its proxy writes through the stream's cached PrimitiveTypeOutputStream context. */
    static class Quote extends Event {
        String symbol;
        double price;
        long volume;

        /**
         * Id 42 is the one the factory below maps back to Quote.
         */
        public int getID() { return 42; }
        public boolean isPersistent() { return true; }
        /**
         * write and read handle the fields in the same order: symbol, price, volume.
         */
        public void write(DataOutput out) throws IOException { out.writeUTF(symbol); out.writeDouble(price); out.writeLong(volume); }
        public void read(DataInput in) throws IOException { symbol = in.readUTF(); price = in.readDouble(); volume = in.readLong(); }
    }

    @Test
    void eventsGoThroughTheFactory() throws IOException {
        // getProxyFactory gives the fBaseEventFactory that both streams take; unknown ids give
        // null.
        fBaseEventFactory factory = new EventFactory() {
            public Event getEvent(int id) { return id == 42 ? new Quote() : null; }
        }.getProxyFactory();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(bytes, factory);
        for (int i = 0; i < 2; i++) {
            Quote q = new Quote();
            // The euro sign makes the UTF form multi-byte; i = 0 gives volume 0 and i = 1 gives
            // -7.
            q.symbol = "\u20acX" + i; q.price = 1.5 + i; q.volume = -7L * i;
            out.writeEvent(q.getProxy());
        }
        // Built through fStreamFactory with a limit of 1000 instead of through reader().
        fEventInputStream in = fStreamFactory.createInputStream(new ByteArrayInputStream(bytes.toByteArray()), factory, 1000);
        for (int i = 0; i < 2; i++) {
            // readEvent returns the proxy, and getEvent gives the Quote filled in by read.
            Quote q = (Quote) ((Event.EventProxy) in.readEvent()).getEvent();
            assertEquals("\u20acX" + i + "/" + (1.5 + i) + "/" + (-7L * i), q.symbol + "/" + q.price + "/" + q.volume);
        }
        assertEquals(out.getByteCount(), in.getByteCount());
        // Without a factory there is nothing that knows how to write an event.
        assertThrows(IOException.class, () -> new fEventOutputStream(new ByteArrayOutputStream()).writeEvent(new Quote().getProxy()));
    }

    @Test
    void pipeCarriesDataThroughASmallRingAndEndsWhenTheWriterCloses() throws Exception {
        // A 7-byte ring.
        PipedInputStream in = new PipedInputStream(7);
        PipedOutputStream out = new PipedOutputStream(in);
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Thread writer = new Thread(() -> {
            try {
                // Chunks larger and smaller than the ring, so writes wait for room and wrap around.
                for (int off = 0, n = 1; off < data.length; off += n, n = n % 13 + 1) {
                    // n cycles through 1, 2, ..., 13 and then back to 1, so chunks run both below
                    // and above the 7-byte ring.
                    out.write(data, off, Math.min(n, data.length - off));
                }
                // One more byte after the array, sent through write(int).
                out.write(0xAB);
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[5];
        // Reads until -1, which the test expects only after the writer closes.
        for (int n; (n = in.read(buf, 0, buf.length)) != -1; ) got.write(buf, 0, n);
        // The join is bounded at 5 seconds, so a stuck writer cannot hang the test.
        writer.join(5000);
        byte[] all = got.toByteArray();
        // The 5000 data bytes plus 0xAB.
        assertEquals(data.length + 1, all.length);
        assertArrayEquals(data, Arrays.copyOf(all, data.length));
        assertEquals((byte) 0xAB, all[data.length]);

        // Once the reader is gone, writing fails instead of blocking on a full pipe.
        PipedInputStream closed = new PipedInputStream(2);
        closed.close();
        // Writing 3 bytes into a 2-byte pipe whose reader is closed throws IOException.
        assertThrows(IOException.class, () -> new PipedOutputStream(closed).write(new byte[3], 0, 3));
    }
}
