/*
 * Tests foundation utilities. fTimer's millisecond ticks and their conversion to and from
 * wall-clock time are checked first. The shared fMonitor singleton is exercised with Probe objects
 * for rescheduling, removal, rectification, and objects that throw or remove themselves. fFile's
 * rename and open are checked with the retry count and delay taken from the system properties
 * FileRetryCount and FileTimeout, which reset clears after each test. fProtobufCache is checked
 * for resolving imports across several descriptor sets, and fProtobufDictionary for how a repeated
 * field is replaced.
 */
package com.zalvavio.foundation.base;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Timestamp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test gets at most 30 seconds, which bounds the polling loop that waits for monitor checks.
 */
@Timeout(30)
class fBaseTest {

    @TempDir
    File dir;

    @AfterEach
    void reset() {
        System.clearProperty("FileRetryCount");
        System.clearProperty("FileTimeout");
    }

    /** A monitorable that counts checks and rectifications. */
    static class Probe implements fMonitorable {
        volatile fMonitorState result = fMonitorState.OK;
        volatile long interval;
        final AtomicInteger checks = new AtomicInteger();
        final CountDownLatch rectified = new CountDownLatch(1);

        Probe(long interval) { this.interval = interval; }
        /**
         * Each call by the monitor counts as one check and returns whatever result the test set.
         */
        public fMonitorState state() { checks.incrementAndGet(); return result; }
        /**
         * The latch drops to zero on the first rectify, so a count still at 1 proves rectify was
         * never called.
         */
        public void rectify() { rectified.countDown(); }
        public long monitorInterval() { return interval; }
    }

    @Test
    void ticksAreElapsedMillisAndConvertToWallClock() throws Exception {
        long t0 = fTimer.getTicks();
        Thread.sleep(50);
        long elapsed = fTimer.getTicks() - t0;
        // Ticks advance in milliseconds, so a 50 ms sleep shows up as at least 50 ticks.
        assertTrue(elapsed >= 50 && elapsed < 1000, "elapsed " + elapsed);

        long now = fTimer.currentTimeMillis();
        assertTrue(Math.abs(fTimer.convertTickToMillis(fTimer.getTicks()) - now) < 20);
        // A wall clock time one minute ahead is one minute of ticks ahead
        long ahead = fTimer.convertMillisToTick(now + 60000) - fTimer.getTicks();
        // Converting a wall-clock time one minute ahead gives a tick 60000 ahead of the current
        // tick, give or take 20.
        assertTrue(Math.abs(ahead - 60000) < 20, "ahead " + ahead);
        long stored = now - 3600000;
        // A time an hour in the past survives the round trip through ticks to within 5 ms.
        assertTrue(Math.abs(fTimer.convertTickToMillis(fTimer.convertMillisToTick(stored)) - stored) < 5);
    }

    @Test
    void reScheduleAppliesNewIntervalAndDelStopsChecks() throws Exception {
        // With an hour's interval, nothing is checked in the first 100 ms, so adding an object
        // does not check it at once.
        Probe probe = new Probe(3600000);
        fMonitor.getInstance().add(probe);
        Thread.sleep(100);
        assertEquals(0, probe.checks.get());
        probe.interval = 10;
        // The shorter interval takes effect through reSchedule, after which checks begin within
        // 200 ms.
        fMonitor.getInstance().reSchedule(probe);
        Thread.sleep(200);
        assertTrue(probe.checks.get() > 0);

        fMonitor.getInstance().del(probe);
        assertFalse(contains(probe));
        // The first sleep lets any check already under way finish. After that, the count must not
        // move.
        Thread.sleep(50);
        int after = probe.checks.get();
        Thread.sleep(100);
        assertEquals(after, probe.checks.get());
    }

    @Test
    void monitorRectifiesFailedObjectsAndSurvivesThrowingAndSelfRemovingOnes() throws Exception {
        fMonitorable thrower = new Probe(10) {
            public fMonitorState state() { checks.incrementAndGet(); throw new IllegalStateException("boom"); }
        };
        Probe selfRemoving = new Probe(10) {
            // Removes itself from the monitor during its own check, and then counts that check.
            public fMonitorState state() { fMonitor.getInstance().del(this); return super.state(); }
        };
        Probe ok = new Probe(10);
        Probe failing = new Probe(10);
        failing.result = fMonitorState.FAIL;
        for (fMonitorable m : new fMonitorable[] {thrower, selfRemoving, ok, failing}) fMonitor.getInstance().add(m);
        try {
            assertTrue(failing.rectified.await(2, TimeUnit.SECONDS));
            while (ok.checks.get() < 3) Thread.sleep(10);
            assertEquals(1, ok.rectified.getCount(), "OK objects are not rectified");
            assertEquals(1, selfRemoving.checks.get());
            assertFalse(contains(selfRemoving));
            // An object whose check throws stays registered, and the monitor carries on with the
            // others.
            assertTrue(contains(thrower));
        } finally {
            // The monitor is shared across tests, so the objects still registered are removed.
            // selfRemoving is already gone.
            for (fMonitorable m : new fMonitorable[] {thrower, ok, failing}) fMonitor.getInstance().del(m);
        }
    }

    private static boolean contains(fMonitorable m) {
        for (java.util.Iterator<fMonitorable> it = fMonitor.getInstance().list(); it.hasNext();) {
            // Compares by identity, since Probe does not define equals.
            if (it.next() == m) return true;
        }
        return false;
    }

    @Test
    void renameReplacesTargetAndRetriesWithApplicationSettings() throws Exception {
        File src = new File(dir, "a.dat");
        File dst = new File(dir, "b.dat");
        fFile.writeAllBytes(src.getPath(), new byte[] {1, 2, 3});
        fFile.writeAllBytes(dst.getPath(), new byte[] {9});
        // Rename replaces an existing target, so b.dat ends up with a.dat's three bytes.
        assertTrue(fFile.rename(src, dst));
        assertFalse(src.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, fFile.readAllBytes(dst));
        assertFalse(fFile.rename(src, dst), "missing source");

        // Renaming into a missing directory fails on every attempt: 3 attempts, 100 ms apart
        System.setProperty("FileRetryCount", "3");
        System.setProperty("FileTimeout", "100");
        long start = System.nanoTime();
        assertFalse(fFile.rename(dst, new File(dir, "missing/c.dat")));
        long tookMs = (System.nanoTime() - start) / 1000000;
        // Three failed attempts take at least the 300 ms of delay between them, so finishing
        // sooner would mean fewer tries or shorter waits.
        assertTrue(tookMs >= 300 && tookMs < 2000, "took " + tookMs);
        // A failed rename leaves the source in place.
        assertTrue(dst.exists());
        assertTrue(fFile.delete(dst));
        assertFalse(dst.exists());
    }

    @Test
    void openRandomAccessFileRetriesThenThrows() throws Exception {
        File missing = new File(dir, "none.dat");
        long start = System.nanoTime();
        assertThrows(FileNotFoundException.class, () -> fFile.openRandomAccessFile(missing, "r"));
        // The bound counts nine waits of 50 ms between ten attempts, with the properties cleared.
        assertTrue((System.nanoTime() - start) / 1000000 >= 9 * 50, "ten attempts, 50 ms apart");

        // Mode rw creates the missing file, and one long written makes it 8 bytes long.
        try (RandomAccessFile raf = fFile.openRandomAccessFile(new File(dir, "new.dat"), "rw")) {
            raf.writeLong(42);
        }
        assertEquals(8, new File(dir, "new.dat").length());
        assertFalse(fFile.exists(missing.getPath(), true));
    }

    @Test
    void protobufCacheResolvesImportsAcrossSetsAndFindsNestedTypes() {
        // Order has a field of the imported Timestamp type and a nested Line type, so resolving it
        // needs the second descriptor set.
        FileDescriptorProto order = FileDescriptorProto.newBuilder().setName("shop/order.proto").setPackage("shop")
                .addDependency("google/protobuf/timestamp.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("Order")
                        .addField(FieldDescriptorProto.newBuilder().setName("at").setNumber(1)
                                .setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(".google.protobuf.Timestamp"))
                        .addNestedType(DescriptorProto.newBuilder().setName("Line")))
                .build();
        // The importing file comes first, its import only in the second set
        byte[][] sets = {
                FileDescriptorSet.newBuilder().addFile(order).build().toByteArray(),
                FileDescriptorSet.newBuilder().addFile(Timestamp.getDescriptor().getFile().toProto()).build().toByteArray() };
        // The cache resolves order.proto's dependency even though timestamp.proto appears only in
        // the later set.
        fProtobufCache cache = new fProtobufCache(sets);
        assertEquals("Timestamp", cache.getDescriptor("shop.Order").findFieldByName("at").getMessageType().getName());
        // The byte array form of getDescriptor finds a nested type by its full dotted name.
        assertNotNull(cache.getDescriptor("shop.Order.Line".getBytes()));
        assertNotNull(cache.getDescriptor("google.protobuf.Timestamp"));
        // A name without its package does not match, and getDescriptor returns null.
        assertNull(cache.getDescriptor("Order"));
        // Without the set holding its import, order.proto cannot be built, and the constructor
        // throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new fProtobufCache(new byte[][] {sets[0]}));
    }

    @Test
    void protobufArrayPutReplacesTheStoredValues() throws Exception {
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("shop/counts.proto").setPackage("shop")
                .addMessageType(DescriptorProto.newBuilder().setName("Counts")
                        .addField(FieldDescriptorProto.newBuilder().setName("n").setNumber(1)
                                .setLabel(FieldDescriptorProto.Label.LABEL_REPEATED).setType(FieldDescriptorProto.Type.TYPE_INT32)))
                .build();
        // Starts from an empty encoded message of the repeated int32 type Counts.
        fProtobufDictionary dict = new fProtobufDictionary(
                Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[0]).findMessageTypeByName("Counts"), new byte[0]);
        dict.put("n", new int[] {1, 2});
        dict.put("n", new int[] {3});
        // The second put replaces the stored values rather than appending, so only 3 remains.
        assertArrayEquals(new int[] {3}, dict.getIntArray("n"));
    }
}
