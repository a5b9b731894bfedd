/*
 * Tests the event stores and their helpers: a reliable store, a file-backed persistent store, a
 * mixed store, a multi-file store, the store tasks that enforce capacity and TTL, mapped-file
 * buffers and paged long queues. Most tests fill a store through put, close it and open it again
 * at the same path to check what survives a restart. TestEvent carries a text payload that FACTORY
 * rebuilds by its ID 7 when a store reads events back. Keys come from each store's own counter, so
 * in a fresh store they run 1, 2, 3, and several tests look events up by those numbers.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.bitset.PagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PersistentPagedPrimitiveLongQueueWithMetadata;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.RollbackData;
import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class fPersistTest {
    /** An event with a text payload; persistent or not, with an optional TTL */
    static final class TestEvent extends Event {
        String text;
        boolean persistent = true;
        long ttl;

        /**
         * FACTORY builds a TestEvent for this ID, which is how a reopened store turns stored bytes
         * back into events.
         */
        public int getID() { return 7; }
        public long getTTL() { return ttl; }
        public boolean isPersistent() { return persistent; }
        // The key is written too, so that it is known again when the event is reloaded
        public void write(DataOutput out) throws IOException { out.writeLong(getKey()); out.writeUTF(text); }
        /**
         * Fields are read in the order write puts them: the key, then the text.
         */
        public void read(DataInput in) throws IOException { setKey(in.readLong()); text = in.readUTF(); }
    }

    /**
     * Stores get the proxy form of the factory, matching the proxies that put() hands to putEvent;
     * any ID other than 7 yields null.
     */
    private static final fBaseEventFactory FACTORY = new EventFactory() {
        public Event getEvent(int id) { return (id == 7) ? new TestEvent() : null; }
    }.getProxyFactory();
    @TempDir
    File dir;

    /**
     * Stores are named by absolute path inside the temporary directory, and some add suffixes such
     * as .mem to that name.
     */
    private String name(String store) {
        return new File(dir, store).getAbsolutePath();
    }

    /**
     * The key is taken from the manager before the event is stored, so keys follow the store's
     * counter and the returned proxy carries the same key.
     */
    private static fBaseEvent put(fEventManager mgr, String text, boolean persistent, long ttl) {
        TestEvent e = new TestEvent();
        e.setKey(mgr.getNextKey());
        e.text = text;
        e.persistent = persistent;
        e.ttl = ttl;
        assertTrue(mgr.putEvent(e.getProxy()));
        return e.getProxy();
    }

    private static String text(fEventManager mgr, long key) {
        fBaseEvent e = mgr.getEvent(key);
        // Unwraps the proxy to reach the TestEvent payload; gives null when the store has no event
        // for the key.
        return (e == null) ? null : ((TestEvent) ((Event.EventProxy) e).getEvent()).text;
    }

    @Test
    void reliableStorePurgesRangesAndRecoversItsLastKey() {
        fReliableEventManager mgr = new fReliableEventManager(name("rel"), true, 0);
        for (int i = 1; i <= 5; i++) {
            put(mgr, "r" + i, false, 0);
        }
        // purgeEvents returns how many events it removed from an inclusive key range: 2..3 removes
        // two and 5..5 removes one, leaving keys 1 and 4.
        assertEquals(2, mgr.purgeEvents(2, 3));
        assertEquals(1, mgr.purgeEvents(5, 5));
        Object[] out = new Object[5];
        // getEvents fills the array from key 0 onward and returns the count, which is two after
        // the purges.
        assertEquals(2, mgr.getEvents(0, out));
        assertEquals("r4", text(mgr, 4));
        assertNull(mgr.getEvent(3));
        mgr.close();

        // The events were not persistent, yet the reopened store reports last key 5, so the key
        // counter outlives the restart.
        fReliableEventManager again = new fReliableEventManager(name("rel"), true, 0);
        assertEquals(5, again.getLastKey());
        again.close();
    }

    @Test
    void persistentStoreReloadsFromItsFileAndCompacts() {
        fPersistantEventManager mgr = new fPersistantEventManager(name("per"), FACTORY, 0L);
        for (int i = 1; i <= 10; i++) {
            put(mgr, String.format("p%02d", i), true, 0);
        }
        // Purging 3..5 leaves seven of ten events; on reload the three gaps remain, and 3 free
        // slots out of 10 gives the expected 30 percent free.
        assertEquals(3, mgr.purgeEvents(3, 5));
        assertEquals("p06", text(mgr, 6));
        mgr.close();

        fPersistantEventManager again = new fPersistantEventManager(name("per"), FACTORY, 0L);
        assertEquals(7, again.getNoEvents());
        assertEquals(10, again.getLastKey());
        assertFalse(again.containsEvent(4));
        assertEquals("p02", text(again, 2));
        assertEquals(30, again.getPercentFree());
        long before = again.getUsage();

        // Maintenance compacts the store: the free share falls to 0 and usage shrinks, while the
        // surviving events keep their keys.
        again.performMaintenance();
        assertEquals(0, again.getPercentFree());
        assertTrue(again.getUsage() < before);
        assertEquals("p10", text(again, 10));
        assertEquals(1, again.purgeEvents(7, 7));
        again.close();

        // The purge made after compaction must also be kept: the third open holds six events and
        // key 7 is gone.
        fPersistantEventManager third = new fPersistantEventManager(name("per"), FACTORY, 0L);
        assertEquals(6, third.getNoEvents());
        assertNull(third.getEvent(7));
        assertEquals("p08", text(third, 8));
        // destroy(true) removes the store's .mem file from disk.
        third.destroy(true);
        assertFalse(new File(name("per") + ".mem").exists());
    }

    @Test
    void mixedStoreKeepsOnlyPersistentEventsAndTheLastKeyAcrossRestart() {
        fMixedEventManager mgr = new fMixedEventManager(name("mix"), FACTORY);
        long k1 = put(mgr, "m1", true, 0).getKey();
        long k2 = put(mgr, "m2", true, 0).getKey();
        // A non-persistent event can be read while the store is open.
        long k3 = put(mgr, "m3", false, 0).getKey();
        assertEquals("m3", text(mgr, k3));
        // After purging k1 two events remain, m2 and m3; on reopen only the persistent m2 is left.
        assertEquals(1, mgr.purgeEvents(k1, k1));
        assertEquals(2, mgr.getNoEvents());
        mgr.close();

        fMixedEventManager again = new fMixedEventManager(name("mix"), FACTORY);
        assertEquals(1, again.getNoEvents());
        assertEquals("m2", text(again, k2));
        assertNull(again.getEvent(k3));
        // The key of the in-memory event was kept in the mapped file header
        assertEquals(k3, again.getLastKey());
        again.close();
    }

    @Test
    void multiFileStoreReloadsItsSpindles() throws Exception {
        // Like the mixed store, only the persistent event f2 survives the restart, while the last
        // key still counts the in-memory f3.
        fMultiFileStoreManager mgr = new fMultiFileStoreManager(name("multi"), FACTORY, 0, null, 0, 0, false, 1000);
        long k1 = put(mgr, "f1", true, 0).getKey();
        long k2 = put(mgr, "f2", true, 0).getKey();
        long k3 = put(mgr, "f3", false, 0).getKey();
        assertEquals("f3", text(mgr, k3));
        assertEquals(1, mgr.purgeEvents(k1, k1));
        mgr.close();

        fMultiFileStoreManager again = new fMultiFileStoreManager(name("multi"), FACTORY, 0, null, 0, 0, false, 1000);
        assertEquals("f2", text(again, k2));
        assertNull(again.getEvent(k1));
        assertNull(again.getEvent(k3));
        assertEquals(k3, again.getLastKey());
        again.close();
    }

    @Test
    void storeTasksEnforceCapacityAndTTL() throws Exception {
        // Per the test name, the last two arguments set a TTL in milliseconds and a capacity: this
        // store gets no TTL and a capacity of 3, and the task manager is given the same values.
        fPersistantEventManager capped = new fPersistantEventManager(name("cap"), FACTORY, 0L, null, 0, 3);
        for (int i = 1; i <= 5; i++) {
            put(capped, "c" + i, true, 0);
        }
        // One run of the tasks trims five events to three by dropping the oldest, keys 1 and 2, so
        // the first stored key becomes 3.
        fStoreTaskManager tasks = new fStoreTaskManager(capped, 0, 3, 0);
        tasks.execute();
        tasks.close();
        assertEquals(3, capped.size());
        assertEquals(3, capped.getFirstStoredKey());
        capped.close();

        fPersistantEventManager aging = new fPersistantEventManager(name("ttl"), FACTORY, 0L, null, 500, 0);
        put(aging, "old1", true, 0);
        put(aging, "old2", true, 0);
        // Sleeping 800 ms ages the first two events past the 500 ms TTL, while the third, added
        // after the sleep with key 3, is kept.
        Thread.sleep(800);
        put(aging, "new", true, 0);
        tasks = new fStoreTaskManager(aging, 500, 0, 0);
        tasks.execute();
        tasks.close();
        assertEquals(1, aging.size());
        assertEquals("new", text(aging, 3));
        aging.close();
    }

    @Test
    void mixedStoreExpiresEventsByTheirOwnTTL() throws Exception {
        fMixedEventManager mgr = new fMixedEventManager(name("mixttl"), FACTORY);
        // This event carries its own 100 ms TTL and the next one has none; after 300 ms checkTTL
        // removes only the first, and the removal holds after a restart.
        long shortLived = put(mgr, "short", true, 100).getKey();
        long kept = put(mgr, "forever", true, 0).getKey();
        Thread.sleep(300);
        mgr.checkTTL(0);
        assertEquals(1, mgr.getNoEvents());
        assertNull(mgr.getEvent(shortLived));
        assertEquals("forever", text(mgr, kept));
        mgr.close();

        fMixedEventManager again = new fMixedEventManager(name("mixttl"), FACTORY);
        assertEquals(1, again.getNoEvents());
        again.close();
    }

    @Test
    void mapReadsBackTheFieldAfterAString() throws Exception {
        fMapFileManager files = new fMapFileManager(name("map"));
        fMap map = files.allocate(64);
        // The string has a non-ASCII character, so its encoded length differs from its char count,
        // and the int written after it must still read back at the right position.
        map.writeUTF("h\u00e9llo");
        map.writeInt(42);
        // Rewinds the map so the reads start at its first byte.
        map.reset();
        assertEquals("h\u00e9llo", map.readUTF());
        assertEquals(42, map.readInt());
        files.close();
    }

    @Test
    void mapSurvivesAReorderStoppedBeforeItsMapsMoved() throws Exception {
        fMapFileManager files = new fMapFileManager(name("reorder"));
        files.allocate(8).writeLong(42);
        files.close();
        // A reorder first moves the store to its temporary name and starts an empty store
        assertTrue(new File(name("reorder")).renameTo(new File(name("reorder") + "_tmp")));
        assertTrue(new File(name("reorder")).createNewFile());

        // Opening at the original name must still find the map holding 42, which now sits under
        // the temporary name.
        fMapFileManager again = new fMapFileManager(name("reorder"));
        assertTrue(again.getMaps().hasMoreElements());
        assertEquals(42, again.getMaps().nextElement().readLong());
        again.close();
    }

    @Test
    void longQueueFindsValuesPastAnEmptiedBitset() {
        // retainAll against {5, 100} removes 1 and leaves the part that held it empty; peek must
        // look past it and return 100.
        PagedPrimitiveLongQueue q = longQueue(1, 100);
        q.retainAll(longQueue(5, 100));
        assertEquals(100, q.peek());

        PagedPrimitiveLongQueue r = longQueue(1, 100);
        // Retaining against {1, 101} keeps only 1, so last() must skip the part that held 100 and
        // return 1.
        r.retainAll(longQueue(1, 101));
        assertEquals(1, r.last());
    }

    @Test
    void metadataQueueReopensWithItsStoredPageSize() throws Exception {
        PersistentPagedPrimitiveLongQueueWithMetadata<RollbackData> q = new PersistentPagedPrimitiveLongQueueWithMetadata<>(name("queue"), 64, new RollbackData());
        q.add(10);
        q.add(100);
        q.close();

        // The store is reopened asking for page size 128 but was written with 64; the stored size
        // is used, so both values read back intact.
        PersistentPagedPrimitiveLongQueueWithMetadata<RollbackData> again = new PersistentPagedPrimitiveLongQueueWithMetadata<>(name("queue"), 128, new RollbackData());
        assertArrayEquals(new long[] {10, 100}, again.toArray());
        again.close();
    }

    private static PagedPrimitiveLongQueue longQueue(long... values) {
        PagedPrimitiveLongQueue q = new PagedPrimitiveLongQueue(64);
        for (long v : values) q.add(v);
        return q;
    }
}
