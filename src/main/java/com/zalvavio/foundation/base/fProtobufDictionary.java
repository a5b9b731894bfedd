package com.zalvavio.foundation.base;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class fProtobufDictionary extends fEventDictionary
{
    private final Descriptor type;
    private final boolean isValidDictionary;
    private Message msg;

    public fProtobufDictionary(Descriptor _descriptor, byte[] buffer) throws InvalidProtocolBufferException
    {
    	if (_descriptor == null)
        {
            throw new IllegalArgumentException("Protocol buffer message type must not be null");
        }
    	
    	if(buffer == null)
        {
            throw new IllegalArgumentException("Protocol buffer data must not be null");
        }
    	
    	this.type = _descriptor;
    	this.msg = DynamicMessage.parseFrom(this.type, buffer);
    	
        isValidDictionary = true;
    }
    
    fProtobufDictionary(Message message)
    {
        this.type = message.getDescriptorForType();
        this.msg = message;

        isValidDictionary = true;
    }


    public fProtobufDictionary(Message.Builder type, byte[] buffer) throws InvalidProtocolBufferException
    {
        if (type == null)
        {
            throw new IllegalArgumentException("Protocol buffer builder must not be null");
        }

        if(buffer == null)
        {
            throw new IllegalArgumentException("Protocol buffer data must not be null");
        }

        //Work on a clone so the given builder is left untouched
        final Message.Builder localBuilder = type.clone();
        this.type = localBuilder.getDescriptorForType();
        this.msg = localBuilder.mergeFrom(buffer).build();

        isValidDictionary = true;
    }

    @Override
    public boolean containsKey(String key)
    {
        if (this.type.findFieldByName(key) != null)
        {
            return this.type.findFieldByName(key).isRepeated() ? this.msg.getRepeatedFieldCount(this.type.findFieldByName(key)) > 0 : this.msg.hasField(this.type.findFieldByName(key));
        }
        else
        {
            return false;
        }
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#get(byte[])
    */
    @Override
    public Object get(byte[] key)
    {
        return super.get(key);
    }

    /**
     * Same as {@link fProtobufDictionary#get(String)}.
     */
    @Override
    public Object getNullable(String key) {
        return get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object get(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd == null) {
            return this.type.findNestedTypeByName(key);
        }

        if (fd.isRepeated()) {
            int repeatedFieldCount = this.msg.getRepeatedFieldCount(fd);
            Object result = null;
            if (repeatedFieldCount > 0) {
                Object firstItem = this.msg.getRepeatedField(fd, 0);
                Class<?> firstObjectClass = firstItem.getClass();
                if (firstObjectClass.equals(Descriptors.EnumValueDescriptor.class)) {
                    result = new String[repeatedFieldCount];
                    for(int pos = 0; pos < repeatedFieldCount; ++pos) {
                        List<Descriptors.EnumValueDescriptor> values = fd.getEnumType().getValues();
                        Array.set(result, pos, values.get(values.indexOf(this.msg.getRepeatedField(fd, pos))).getName());
                    }
                } else {
                    if (Number.class.isAssignableFrom(firstObjectClass) || Boolean.class.equals(firstObjectClass) || Character.class.equals(firstObjectClass)) {
                        result = createPrimitiveArray(firstObjectClass, repeatedFieldCount);
                    } else if (Message.class.isAssignableFrom(firstObjectClass)) {
                        fProtobufDictionary[] dictionaryResult = new fProtobufDictionary[repeatedFieldCount];
                        for(int pos = 0; pos < repeatedFieldCount; ++pos) {
                            Message dm = (Message)this.msg.getRepeatedField(fd, pos);
                            Array.set(dictionaryResult, pos, new fProtobufDictionary(dm));
                        }

                        return dictionaryResult;
                    } else {
                        result = Array.newInstance(firstObjectClass, repeatedFieldCount);
                    }

                    for(int pos = 0; pos < repeatedFieldCount; ++pos) {
                        Array.set(result, pos, this.msg.getRepeatedField(fd, pos));
                    }
                }
            }
            return result;
        } else {
            Object obj = this.msg.getField(fd);
            switch(this.type.findFieldByName(key).getType()) {
                case ENUM:
                    List<Descriptors.EnumValueDescriptor> values = fd.getEnumType().getValues();
                    return values.get(values.indexOf(obj)).getName();
                case MESSAGE:
                    return new fProtobufDictionary((Message)obj);
                case BYTES:
                    return ((ByteString)obj).toByteArray();
            }

            return obj;
        }
    }

    private Object createPrimitiveArray(Class<?> firstObjectClass, int repeatedFieldCount) {
        if(firstObjectClass.equals(Long.class)) {
            return new long[repeatedFieldCount];
        } else if(firstObjectClass.equals(Integer.class)) {
            return new int[repeatedFieldCount];
        } else if(firstObjectClass.equals(Double.class)) {
            return new double[repeatedFieldCount];
        } else if(firstObjectClass.equals(Float.class)) {
            return new float[repeatedFieldCount];
        } else if(firstObjectClass.equals(Boolean.class)) {
            return new boolean[repeatedFieldCount];
        } else if(firstObjectClass.equals(Short.class)) {
            return new short[repeatedFieldCount];
        } else if(firstObjectClass.equals(Byte.class)) {
            return new byte[repeatedFieldCount];
        } else  if(firstObjectClass.equals(Character.class)) {
            return new char[repeatedFieldCount];
        }
        return null;
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getBoolean(byte[])
    */
    @Override
    public boolean getBoolean(byte[] key)
    {
        return super.getBoolean(key);
    }

    @Override
    public boolean getBoolean(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.BOOLEAN))
        {
            return (boolean) this.msg.getField(fd);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean[] getBooleanArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.BOOLEAN))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            boolean[] result = new boolean[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = (boolean) this.msg.getRepeatedField(fd, i);
            }

            return result;

        }
        else
        {
            return null;
        }
    }

    @Override
    public byte getByte(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.BYTE_STRING))
        {
            return ((ByteString) this.msg.getField(fd)).byteAt(0);
        }
        else
        {
            return 0x00;
        }
    }

    @Override
    public byte[] getByteArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.BYTE_STRING))
        {
            return ((ByteString) this.msg.getField(fd)).toByteArray();
        }
        else
        {
            return null;
        }
    }

    @Override
    public char getChar(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.STRING))
        {
            return ((String) this.msg.getField(fd)).charAt(0);
        }
        else
        {
            return '\u0000';
        }
    }

    @Override
    public char[] getCharArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.STRING))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            char[] result = new char[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = ((String) this.msg.getRepeatedField(fd, i)).charAt(0);
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getClass(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);
        return this.msg.getField(fd).getClass().toString();
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getDictionary(byte[])
    */
    @Override
    public fEventDictionary getDictionary(byte[] key)
    {
        return super.getDictionary(key);
    }

    @Override
    public fEventDictionary getDictionary(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getType().equals(Type.MESSAGE))
        {
            return new fProtobufDictionary((Message) this.msg.getField(fd));
        }
        else
        {
            return null;
        }
    }

    @Override
    public fEventDictionary[] getDictionaryArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getType().equals(Type.MESSAGE))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            fProtobufDictionary[] result = new fProtobufDictionary[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = new fProtobufDictionary((Message) this.msg.getRepeatedField(fd, i));
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getDouble(byte[])
    */
    @Override
    public double getDouble(byte[] key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(fStringByteConverter.convert(key));

        if (fd.getJavaType().equals(JavaType.DOUBLE))
        {
            return (Double) this.msg.getField(fd);
        }
        else if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            return ((Float) this.msg.getField(fd)).doubleValue();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public double getDouble(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.DOUBLE))
        {
            return (Double) this.msg.getField(fd);
        }
        else if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            return ((Float) this.msg.getField(fd)).doubleValue();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public double[] getDoubleArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.DOUBLE))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            double[] result = new double[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = (Double) this.msg.getRepeatedField(fd, i);
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public Iterator getEntrySet()
    {
        return this.msg.getAllFields().entrySet().iterator();
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getFloat(byte[])
    */
    @Override
    public float getFloat(byte[] key)
    {
        return super.getFloat(key);
    }

    @Override
    public float getFloat(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            return (Float) this.msg.getField(fd);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public float[] getFloatArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            float[] result = new float[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = (Float) this.msg.getRepeatedField(fd, i);
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getInt(byte[])
    */
    @Override
    public int getInt(byte[] key)
    {
        return super.getInt(key);
    }

    @Override
    public int getInt(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            return (Integer) this.msg.getField(fd);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int[] getIntArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            int[] result = new int[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = (Integer) this.msg.getRepeatedField(fd, i);
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public Iterator getKeyIterator()
    {
        return this.type.getFields().iterator();
    }

    @Override
    public Enumeration getKeys()
    {
        return getKeysAsStrings();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration getKeysAsStrings()
    {
        final List<FieldDescriptor> fields = this.type.getFields();
        final List<String> fieldNames = new ArrayList<String>();
        for (final FieldDescriptor fd : fields)
        {
            fieldNames.add(fd.getName());
        }

        return Collections.enumeration(fieldNames);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getLong(byte[])
    */
    @Override
    public long getLong(byte[] key)
    {
        return super.getLong(key);
    }

    @Override
    public long getLong(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.LONG))
        {
            return (Long) this.msg.getField(fd);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public long[] getLongArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.LONG))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            long[] result = new long[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = (Long) this.msg.getRepeatedField(fd, i);
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public Object getRaw(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);
        return this.msg.getField(fd);
    }

    @Override
    public short getShort(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            return ((Integer) this.msg.getField(fd)).shortValue();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public short[] getShortArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            short[] result = new short[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = ((Integer) this.msg.getRepeatedField(fd, i)).shortValue();
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getSize()
    {
        return this.msg.getSerializedSize();
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#getString(byte[])
    */
    @Override
    public String getString(byte[] key)
    {
        return super.getString(key);
    }

    @Override
    public String getString(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.STRING))
        {
            return (String) this.msg.getField(fd);
        }
        else
        {
            switch(fd.getType())
            {
                case ENUM:
                    final List<Descriptors.EnumValueDescriptor> values = fd.getEnumType().getValues();
                    return values.get(values.indexOf(this.msg.getField(fd))).getName();
                default:
                    return this.msg.getField(fd).toString();
            }
        }
    }

    @Override
    public String[] getStringArray(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.STRING))
        {
            int arraySize = this.msg.getRepeatedFieldCount(fd);
            String[] result = new String[arraySize];

            for (int i = 0; i < arraySize; i++ )
            {
                result[i] = (String) this.msg.getRepeatedField(fd, i);
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public Iterator getValueIterator()
    {
        return this.msg.getAllFields().values().iterator();
    }

    @Override
    public Enumeration getValues()
    {
        return Collections.enumeration(this.msg.getAllFields().values());
    }

    @Override
    public boolean isValid()
    {
        return this.isValidDictionary;
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], boolean)
    */
    @Override
    public void put(byte[] key, boolean value)
    {
        super.put(key, value);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], byte[])
    */
    @Override
    public void put(byte[] key, byte[] value)
    {
        super.put(key, value);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], float)
    */
    @Override
    public void put(byte[] key, float value)
    {
        super.put(key, value);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], int)
    */
    @Override
    public void put(byte[] key, int value)
    {
        super.put(key, value);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], long)
    */
    @Override
    public void put(byte[] key, long value)
    {
        super.put(key, value);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], java.lang.Object)
    */
    @Override
    public void put(byte[] key, Object value)
    {
        super.put(key, value);
    }

    /* (non-Javadoc)
    * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], java.lang.String)
    */
    @Override
    public void put(byte[] key, String value)
    {
        super.put(key, value);
    }

    @Override
    public void put(String key, boolean value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
    }

    @Override
    public void put(String key, boolean[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final boolean b : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), b);
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, byte value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), ByteString.copyFrom(new byte[] { value })).build();
    }

    @Override
    public void put(String key, byte[] value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), ByteString.copyFrom(value)).build();
    }

    @Override
    public void put(String key, char value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), String.valueOf(value)).build();
    }

    @Override
    public void put(String key, char[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final char c : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), String.valueOf(c));
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, double value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
    }

    @Override
    public void put(String key, double[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final Double d : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), d);
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, fEventDictionary value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value instanceof fProtobufDictionary ? ((fProtobufDictionary) value).msg : value).build();
    }

    @Override
    public void put(String key, fEventDictionary[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final fEventDictionary fd : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), fd instanceof fProtobufDictionary ? ((fProtobufDictionary) fd).msg : fd);
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, float value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
    }

    @Override
    public void put(String key, float[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final Float f : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), f);
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, int value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
    }

    @Override
    public void put(String key, int[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final Integer i : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), i);
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, long value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
    }

    @Override
    public void put(String key, long[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final long l : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), l);
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, Object value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
    }

    @Override
    public void put(String key, short value)
    {
        this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), (int) value).build();
    }

    @Override
    public void put(String key, short[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final Short s : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), s.intValue());
        }

        this.msg = builder.build();
    }

    @Override
    public void put(String key, String value)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);
        if(fd.getType() == Type.ENUM) {
            this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), fd.getEnumType().findValueByName(value)).build();
        } else {
            this.msg = this.msg.toBuilder().setField(this.type.findFieldByName(key), value).build();
        }
    }

    @Override
    public void put(String key, String[] value)
    {
        final Builder builder = this.msg.toBuilder().clearField(this.type.findFieldByName(key));
        for (final String s : value)
        {
            builder.addRepeatedField(this.type.findFieldByName(key), s);
        }

        this.msg = builder.build();
    }

    @Override
    public void remove(String key)
    {
        final FieldDescriptor fd = this.type.findFieldByName(key);
        this.msg = this.msg.toBuilder().clearField(fd).build();
    }

    @Override
    public String toString()
    {
        return this.msg.getAllFields().toString();
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeInt(0x00);
    }

    public byte[] reserialize() {
        return msg.toByteArray();
    }

    public boolean isTransient() {
        return true;
    }

    public final class dummyClass {

    }
}
