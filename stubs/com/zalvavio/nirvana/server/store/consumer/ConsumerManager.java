// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server.store.consumer;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Reads and writes the durable records of a channel's .nsb file: one record after another, each
 * the durable's name, type, last acknowledged EID, unique id, selector and persistent flag, in the
 * project's event stream encoding.
 */
public final class ConsumerManager
{
    public static final String NSB_FILE_SUFFIX = ".nsb";

    private ConsumerManager()
    {
    }

    /**
     * Reads the next record. The stand-in keeps no live consumer state, so the owner, version and
     * context the caller may pass are not used.
     * @throws java.io.EOFException at the end of the file.
     */
    public static Consumer readConsumer(fEventInputStream in, Object owner, int version, Object context) throws IOException
    {
        String name = in.readString();
        String type = in.readString();
        long lastAck = in.readLong();
        long uniqueId = in.readLong();
        String selector = in.readString();
        boolean persistent = in.readBoolean();
        return new Consumer(name, type, lastAck, uniqueId, selector, persistent);
    }

    public static void writeConsumer(fEventOutputStream out, Consumer consumer) throws IOException
    {
        out.writeString(consumer.getName());
        out.writeString(consumer.getTypeString());
        out.writeLong(consumer.getLastAck());
        out.writeLong(consumer.getUniqueId());
        out.writeString(consumer.getSelector());
        out.writeBoolean(consumer.isPersistent());
    }

    /**
     * Replaces file (a channel's path without suffix, plus .nsb) with the given records; with none
     * the file is removed.
     */
    public static void save(String storePath, List<Consumer> consumers) throws IOException
    {
        File file = new File(storePath + NSB_FILE_SUFFIX);
        if (consumers.isEmpty())
        {
            Files.deleteIfExists(file.toPath());
            return;
        }
        File temp = new File(storePath + NSB_FILE_SUFFIX + ".tmp");
        try (fEventOutputStream out = new fEventOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
        {
            for (Consumer consumer : consumers)
            {
                writeConsumer(out, consumer);
            }
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
