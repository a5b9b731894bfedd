import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import com.zallador.um.modules.storage.Storage;
import com.zallador.um.modules.storage.StorageFactory;
import com.zallador.um.modules.storage.StorageProperties;
import com.zallador.um.modules.storage.StorageType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes a few events to a store of each type through the UM storage API and reads them back:
 * a RELIABLE (memory) store, a MIXED and a PERSISTENT store in one file each, and a PERSISTENT
 * store split over several files (eventsPerSpindle > 0). The file stores are closed and opened
 * again, and give their events back from disk. The stores are written under the directory given
 * as the argument, or a new temporary one.
 */
public class StorageExample
{
    /** The application's event: a line of text */
    static class Note extends Event
    {
        String text;

        public int getID()
        {
            return 1;
        }

        public boolean isPersistent()
        {
            return true;
        }

        public void write(DataOutput out) throws IOException
        {
            out.writeUTF(text);
        }

        public void read(DataInput in) throws IOException
        {
            text = in.readUTF();
        }
    }

    /** Gives the stores an empty event of the id they read back */
    static final EventFactory FACTORY = new EventFactory()
    {
        public Event getEvent(int id)
        {
            return (id == 1) ? new Note() : null;
        }
    };

    public static void main(String[] args) throws Exception
    {
        File dir = (args.length > 0) ? new File(args[0]) : Files.createTempDirectory("um-stores").toFile();
        System.out.println("stores in " + dir);
        for (StorageType type : StorageType.values())
        {
            run(new StorageProperties(type, new File(dir, type.name().toLowerCase()).getPath(), FACTORY));
        }
        StorageProperties split = new StorageProperties(StorageType.PERSISTENT, new File(dir, "split").getPath(), FACTORY);
        split.setEventsPerSpindle(1000);
        run(split);
    }

    private static void run(StorageProperties props) throws Exception
    {
        Storage store = StorageFactory.create(props);
        for (String line : new String[] {"first", "second", "third"})
        {
            Note note = new Note();
            note.text = line;
            note.setKey(store.getNextKey());
            store.addEvent(note);
        }
        long first = store.getFirstKey();
        store.removeEvent(first);
        if (props.getType() != StorageType.RELIABLE)
        {
            // A file store keeps its events: open it again to read them back
            store.close();
            store = StorageFactory.create(props);
        }
        String name = props.getType() + ((props.getEventsPerSpindle() > 0) ? " (multi-file)" : "");
        System.out.println(name + ": " + store.size() + " events, keys " + store.getFirstKey() + ".." + store.getLastKey()
                + ", " + store.getUsedDiskSpace() + " bytes on disk");
        Event[] events = new Event[10];
        int count = store.getEvents(store.getFirstKey(), events);
        for (int i = 0; i < count; i++)
        {
            System.out.println("  " + events[i].getKey() + ": " + ((Note) events[i]).text);
        }
        store.close();
    }
}
