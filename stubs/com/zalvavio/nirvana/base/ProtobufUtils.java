// Stand-in for the realm's shared classes: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Protobuf helpers for stores.
 */
public final class ProtobufUtils
{
    private ProtobufUtils()
    {
    }

    /**
     * Writes each protobuf descriptor set registered for the store to dir (created if missing) as
     * &lt;first file of the set&gt;.fds and returns how many were written.
     */
    public static int exportDescriptors(String dir, nAbstractChannel store) throws IOException, nIllegalArgumentException
    {
        File directory = new File(dir);
        if (directory.exists() && !directory.isDirectory())
        {
            throw new nIllegalArgumentException(dir + " is not a directory");
        }
        nChannelAttributes attributes = store instanceof nChannel ? ((nChannel) store).getChannelAttributes()
                : ((nQueue) store).getQueueAttributes();
        byte[][] descriptors = attributes.getProtobufDescriptors();
        Files.createDirectories(directory.toPath());
        int written = 0;
        for (byte[] descriptor : descriptors)
        {
            String name;
            try
            {
                FileDescriptorSet set = FileDescriptorSet.parseFrom(descriptor);
                name = set.getFileCount() == 0 ? store.getName() + "-" + written : set.getFile(0).getName();
            }
            catch (InvalidProtocolBufferException e)
            {
                throw new nIllegalArgumentException("Store " + store.getName() + " holds a descriptor that is not a FileDescriptorSet");
            }
            Files.write(new File(directory, name.replace('/', '_') + ".fds").toPath(), descriptor);
            written++;
        }
        return written;
    }
}
