/*
 * Checks the event stores StorageFactory makes for each StorageType, each in its own file under a
 * temporary directory, holding Msg events that FACTORY rebuilds by id. add() takes each key from
 * the store as it goes, and await() polls for the results of the store's background tasks. One
 * test lowers the static scheduler and maintenance settings and restores them in finally, as they
 * hold for every store. The last test drives the older storage API with an event type of its own.
 */
package com.zallador.um.modules.storage;

import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StorageTest {
    /**
     * The stored form is just the text: write and read must mirror each other, and id 1 is what
     * FACTORY maps back to a Msg.
     */
    static final class Msg extends Event {
        String text;
        Msg(String t, long key) { text = t; setKey(key); }
        public int getID() { return 1; }
        public boolean isPersistent() { return true; }
        public void write(DataOutput out) throws IOException { out.writeUTF(text); }
        public void read(DataInput in) throws IOException { text = in.readUTF(); }
    }

    static final EventFactory FACTORY = new EventFactory() {
        public Event getEvent(int id) { return (id == 1) ? new Msg(null, 0) : null; }
    };

    /**
     * Not static, so each test and each parameter row gets a new directory.
     */
    @TempDir File dir;

    private StorageProperties props(StorageType type, String name) {
        return new StorageProperties(type, new File(dir, name).getAbsolutePath(), FACTORY);
    }

    /** Adds an event per text, each with the store's next key, as a caller would; returns the keys */
    private static long[] add(Storage s, String... texts) throws IOException {
        long[] keys = new long[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // The key is taken and stored into keys[i] inside the call, so the event and the
            // returned array carry the same key; addEvent must report success.
            assertTrue(s.addEvent(new Msg(texts[i], keys[i] = s.getNextKey())));
        }
        return keys;
    }

    private static String text(Storage s, long key) throws IOException {
        return (s.getEvent(key) == null) ? null : ((Msg) s.getEvent(key)).text;
    }

    interface Check { boolean ok() throws IOException; }
    /** Waits up to 5 s for the store's background tasks to bring about the check */
    private static void await(Check done) throws Exception {
        // At most 100 tries 50 ms apart, about 5 s; the assertion after the loop checks once more,
        // so the last state decides.
        for (int i = 0; i < 100 && !done.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.ok());
    }

    @ParameterizedTest
    @CsvSource({"RELIABLE,0", "PERSISTENT,0", "MIXED,0", "PERSISTENT,1000"})
    void eachStoreTypeAddsReadsSwapsAndRemoves(StorageType type, int perSpindle) throws Exception {
        StorageProperties p = props(type, "s" + type + perSpindle);
        p.setEventsPerSpindle(perSpindle);
        Storage s = StorageFactory.create(p);
        long[] k = add(s, "e0", "e1", "e2", "e3", "e4");
        // Keys start at one in every type (the multi-file store once began at 0)
        assertEquals(List.of(5L, 1L, 5L), List.of(s.size(), s.getFirstKey(), s.getLastKey()));
        assertEquals("e2", text(s, k[2]));

        Event[] range = new Event[3];
        // Asked from k[1] with room for three, the store fills e1, e2 and e3 and returns 3.
        assertEquals(3, s.getEvents(k[1], range));
        assertEquals("e1e2e3", ((Msg) range[0]).text + ((Msg) range[1]).text + ((Msg) range[2]).text);

        s.atomicEventSwap(new Msg("x2", k[2]), k[2]);
        assertEquals("x2", text(s, k[2]));
        assertEquals(5, s.size());

        assertEquals(1, s.removeEvent(k[0]));
        assertNull(s.getEvent(k[0]));
        assertEquals(List.of(4L, k[1]), List.of(s.size(), s.getFirstKey()));
        // Bytes on disk, none for the memory store (the multi-file store once gave its event count)
        assertTrue((type == StorageType.RELIABLE) ? s.getUsedDiskSpace() == 0 : s.getUsedDiskSpace() > 20);

        s.removeEvents();
        // Emptying the store keeps the last key at k[4] while size drops to 0.
        assertEquals(List.of(0L, k[4]), List.of(s.size(), s.getLastKey()));
        s.close();
        assertThrows(IOException.class, () -> s.size());
    }

    @Test
    void persistentStoreTellsItsSyncListenerAndReopensWithItsEvents() throws Exception {
        StorageProperties p = props(StorageType.PERSISTENT, "reopen");
        List<String> calls = new ArrayList<>();
        p.setSyncListener(new StorageSyncListener() {
            public void started(Storage s) { calls.add("started"); }
            public void completed(Storage s) { calls.add("completed"); }
        });
        Storage s = StorageFactory.create(p);
        add(s, "a", "b", "c");
        s.removeEvent(2);
        s.sync();
        // One sync call reports started, then completed, to the listener.
        assertEquals(List.of("started", "completed"), calls);
        s.close();

        Storage again = StorageFactory.create(props(StorageType.PERSISTENT, "reopen"));
        // The reopened store has only a and c: key 2 was removed before the sync and stays
        // removed.
        assertEquals(List.of(2L, 1L, 3L), List.of(again.size(), again.getFirstKey(), again.getLastKey()));
        assertEquals("a", text(again, 1));
        assertNull(again.getEvent(2));
        assertEquals("c", text(again, 3));
        again.delete();
        // delete removes the store's file, named after the path with .mem added.
        assertFalse(new File(dir, "reopen.mem").exists());
    }

    @Test
    void ttlCapacityAndCompactionRunInTheBackground() throws Exception {
        long minTime = StorageProperties.getMinTimeForScheduler();
        long maxTime = StorageProperties.getMaxTimeForScheduler();
        long minSize = new StorageProperties(StorageType.PERSISTENT, "x", FACTORY).getMinFileSizeBeforeAutoMaintenance();
        // Short scheduler times make the background tasks run within await's 5 s.
        StorageProperties.setMinTimeForScheduler(20);
        StorageProperties.setMaxTimeForScheduler(100);
        try {
            StorageProperties p = props(StorageType.PERSISTENT, "cap");
            p.setCapacity(3);
            Storage capped = StorageFactory.create(p);
            add(capped, "c1", "c2", "c3", "c4", "c5");
            // Capacity 3 after five adds: c1 and c2 are dropped and keys 3 to 5 remain.
            await(() -> capped.size() == 3 && capped.getFirstKey() == 3);
            assertEquals("c3", text(capped, 3));
            capped.close();

            p = props(StorageType.MIXED, "ttl");
            p.setTTL(300);
            Storage aging = StorageFactory.create(p);
            add(aging, "old");
            // The sleep of 400 ms passes the TTL of 300, so old ages out while new, added after
            // it, stays.
            Thread.sleep(400);
            long kept = add(aging, "new")[0];
            await(() -> aging.size() == 1);
            assertEquals("new", text(aging, kept));
            aging.close();

            // Compacts once 20% of the file is free, the file being above the minimum size set
            StorageProperties.setMinFileSizeBeforeAutoMaintenance(100);
            p = props(StorageType.PERSISTENT, "compact");
            p.setPercentFree(20);
            Storage compacted = StorageFactory.create(p);
            add(compacted, "d1", "d2", "d3", "d4", "d5", "d6", "d7", "d8", "d9", "d10");
            long before = compacted.getUsedDiskSpace();
            for (int i = 1; i <= 3; i++) {
                // Removing keys 1 to 3 frees 3 of the 10 events, past the 20% set.
                compacted.removeEvent(i);
            }
            // A free percentage of 0 shows compaction ran; the smaller file and the still readable
            // d10 show it kept the live events.
            await(() -> compacted.getFreeFileSpacePercentage() == 0);
            assertTrue(compacted.getUsedDiskSpace() < before);
            assertEquals("d10", text(compacted, 10));
            compacted.close();
        } finally {
            // Restores the saved values even when an assertion fails, as later stores read these
            // static settings.
            StorageProperties.setMinFileSizeBeforeAutoMaintenance(minSize);
            StorageProperties.setMinTimeForScheduler(minTime);
            StorageProperties.setMaxTimeForScheduler(maxTime);
        }
    }

    /** The older com.zallador.um.storage API over the same stores */
    static final class OldMsg extends com.zallador.um.storage.Event {
        String text;
        OldMsg(String t, long key) { text = t; setKey(key); }
        public int getID() { return 2; }
        public boolean isPersistent() { return true; }
        public void write(fEventOutputStream out) throws IOException { out.writeString(text); }
        public void read(fEventInputStream in) throws IOException { text = in.readString(); }
    }

    @Test
    void olderStorageApiStoresAndReloads() throws Exception {
        var factory = new com.zallador.um.storage.EventFactory() {
            public com.zallador.um.storage.Event getEvent(int id) { return (id == 2) ? new OldMsg(null, 0) : null; }
        };
        var props = new com.zallador.um.storage.StorageProperties(com.zallador.um.storage.StorageType.PERSISTENT,
                new File(dir, "old").getAbsolutePath(), factory);
        var s = com.zallador.um.storage.StorageFactory.create(props);
        for (String t : new String[] {"o1", "o2", "o3"}) {
            assertTrue(s.addEvent(new OldMsg(t, s.getNextKey())));
        }
        s.atomicEventSwap(new OldMsg("x2", 2), 2);
        assertEquals(1, s.removeEvent(1));
        var range = new com.zallador.um.storage.Event[5];
        // Key 1 is removed, so the range from 1 holds keys 2 and 3 only and begins with the
        // swapped x2.
        assertEquals(2, s.getEvents(1, range));
        assertEquals("x2", ((OldMsg) range[0]).text);
        s.close();

        var again = com.zallador.um.storage.StorageFactory.create(props);
        assertEquals(List.of(2L, 2L, 3L), List.of(again.size(), again.getFirstKey(), again.getLastKey()));
        assertEquals("o3", ((OldMsg) again.getEvent(3)).text);
        again.delete();
    }
}
