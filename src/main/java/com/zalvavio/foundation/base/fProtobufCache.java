package com.zalvavio.foundation.base;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The protocol buffer message types known for a channel, looked up by full message type name
 * (for example "shop.Order" or "shop.Order.Line" for a nested type).
 * <p>
 * It is built from serialised FileDescriptorSets, as written by
 * <code>protoc --include_imports --descriptor_set_out</code>. The files of all sets are
 * resolved together, so a file may import a file given in another set.
 * </p>
 */
public class fProtobufCache {

    private final Map<String, Descriptor> myTypes = new HashMap<String, Descriptor>();

    /**
     * @param descriptorSets serialised FileDescriptorSets
     * @throws IllegalArgumentException if a set cannot be parsed, or a file's imports are missing
     *         or its content is invalid
     */
    public fProtobufCache(byte[][] descriptorSets) {
        Map<String, FileDescriptorProto> protos = new LinkedHashMap<String, FileDescriptorProto>();
        for (byte[] set : descriptorSets) {
            try {
                for (FileDescriptorProto proto : FileDescriptorSet.parseFrom(set).getFileList()) {
                    protos.put(proto.getName(), proto);
                }
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException("Invalid protobuf descriptor set", e);
            }
        }
        Map<String, FileDescriptor> built = new HashMap<String, FileDescriptor>();
        for (String name : protos.keySet()) {
            for (Descriptor type : build(name, protos, built).getMessageTypes()) {
                addType(type);
            }
        }
    }

    /**
     * @param typeName full name of a message type
     * @return its descriptor, or null if the cache does not know it
     */
    public Descriptor getDescriptor(String typeName) {
        return myTypes.get(typeName);
    }

    /**
     * @param typeName full name of a message type, as bytes
     * @return its descriptor, or null if the cache does not know it
     */
    public Descriptor getDescriptor(byte[] typeName) {
        return getDescriptor(fStringByteConverter.convert(typeName));
    }

    private void addType(Descriptor type) {
        myTypes.put(type.getFullName(), type);
        for (Descriptor nested : type.getNestedTypes()) {
            addType(nested);
        }
    }

    /**
     * Builds a file after the files it imports.
     */
    private static FileDescriptor build(String name, Map<String, FileDescriptorProto> protos, Map<String, FileDescriptor> built) {
        FileDescriptor file = built.get(name);
        if (file != null) {
            return file;
        }
        FileDescriptorProto proto = protos.get(name);
        if (proto == null) {
            throw new IllegalArgumentException("Protobuf descriptor file " + name + " is imported but not given");
        }
        FileDescriptor[] dependencies = new FileDescriptor[proto.getDependencyCount()];
        for (int i = 0; i < dependencies.length; i++) {
            dependencies[i] = build(proto.getDependency(i), protos, built);
        }
        try {
            file = FileDescriptor.buildFrom(proto, dependencies);
        } catch (Descriptors.DescriptorValidationException e) {
            throw new IllegalArgumentException("Invalid protobuf descriptor file " + name, e);
        }
        built.put(name, file);
        return file;
    }
}
