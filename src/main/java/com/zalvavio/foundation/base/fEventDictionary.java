/*
 * A string-keyed store of typed values (strings, boxed numbers, chars, booleans, primitive arrays,
 * string arrays and nested dictionaries) that can stream itself in a tagged binary form. Keys and
 * string values are wrapped as fStringEntry and kept in an insertion-ordered LinkedHashMap. Every
 * put overload funnels into putObjectInHash, which checks the write lock and drops the sorted-key
 * cache. Every getter funnels into getObjectFromHash, which falls back to an optional missing-key
 * handler, and then coerces by runtime type, returning 0, false or null on a mismatch.
 * writeExternal emits a count and then a key, a type tag and a payload per entry, and readExternal
 * reverses it, recursing for nested dictionaries and arrays and unpacking a gzip-compressed body
 * when flagged.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.SortedVectorIterator;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Only writeExternal takes the instance lock, and only around the sorted-key cache; every other
 * method reads and writes myHash without locking.
 */
public class fEventDictionary implements fExternalable
{
  /**
   * String and byte[] keys are both wrapped into a new fStringEntry before each lookup or store;
   * when sort-on-write is off, this insertion order is the order entries are written.
   */
  private final LinkedHashMap<fStringEntry, Object> myHash;
  /**
   * Set false by the String constructor when the flag text is missing, or by deserialize when the
   * header line does not match; both copy methods set it back to true.
   */
  private boolean isValidDictionary;
  /**
   * Checked by isWriteLocked() before mutations; merge's removal from its source checks the
   * source's own flag instead.
   */
  private boolean isWriteLocked;
  /**
   * Type tags written as one byte after each key; writeItem, getType, readExternal's switch and
   * the array helpers must all agree on these values.
   */
  private static final byte c_String = 0;
  private static final byte c_Long = 1;
  private static final byte c_Double = 2;
  private static final byte c_Boolean = 3;
  private static final byte c_Integer = 4;
  private static final byte c_Float = 5;
  private static final byte c_Char = 6;
  private static final byte c_Byte = 7;
  private static final byte c_Short = 8;
  private static final byte c_Dictionary = 9;
  /**
   * Array marker; it is followed by an int length and then a second tag from the scalar set, or
   * c_String or c_Dictionary, naming the element type.
   */
  private static final byte c_Array = 100;
  /**
   * Separator between key and value in the text form produced by toString and parsed by
   * extractKeyPair.
   */
  private static final String sMyDelimiter = "<delimiter>";
  /**
   * When a read dictionary has this Boolean set to true, the byte array under COMPRESSED_BODY is
   * gunzipped and parsed to replace the entries.
   */
  private static final String IS_COMPRESSED = "is_compressed";
  private static final String COMPRESSED_BODY = "compressed_body";

  /**
   * Base heap estimate for a dictionary; readExternal adds per-value, per-key and per-map amounts
   * on top of it.
   */
  private static final int SIZE_ESTIMATE = 96;
  /**
   * Added once per key read, plus MAP_USAGE_ESTIMATE once for any non-empty map.
   */
  private static final int MAP_PER_KEY_USAGE_ESTIMATE = 80;
  private static final int MAP_USAGE_ESTIMATE = 80;
  /**
   * Flat per-object sizes added for each boxed scalar read; 8-byte payloads use the larger figures
   * below.
   */
  private static final int INTEGER_OBJ_SIZE = 16;
  private static final int FLOAT_OBJ_SIZE = 16;
  private static final int SHORT_OBJ_SIZE = 16;
  private static final int CHAR_OBJ_SIZE = 16;
  private static final int BYTE_OBJ_SIZE = 16;
  private static final int BOOLEAN_OBJ_SIZE = 16;
  
  private static final int DOUBLE_OBJ_SIZE = 24;
  private static final int LONG_OBJ_SIZE = 24;
  /**
   * Counted once per array regardless of length, so a 1000-element int[] adds 16, the same as an
   * empty one.
   */
  private static final int ARRAY_OBJ_SIZE = 16;
  
  /**
   * Only readExternal increases this; puts, removes and clears leave it unchanged, so it reflects
   * what was read rather than the current contents.
   */
  private int heapUsageEstimate = SIZE_ESTIMATE;
  private boolean enableCaching = true;
  /**
   * Consulted only when the map has no non-null value for a key; what it returns is handed to the
   * caller and never stored.
   */
  private fMissingKeyHandler myMissingHandler;
  /**
   * Passed from a parent to each nested dictionary or dictionary-array element just before that
   * child is written.
   */
  private boolean mySortOnWrite = false;
  /**
   * Sorted snapshot of key/value pairs used by sorted writes; put, remove, merge, copy and
   * readExternal set it to null so the next sorted write rebuilds it.
   */
  private SortedVector<SortedString> mySortedKeys;
  
  /**
   * Pairs a key with the value captured when the cache was built; ordering and equality use only
   * the key through fStringEntry.compare.
   */
  private static class SortedString implements SortedObject {
	  private final fStringEntry key;
	  private final Object value;
	  
	  SortedString(fStringEntry key, Object value){
		  this.key = key;
		  this.value = value;
	  }
	  
	  public fStringEntry getKey(){
		  return key;
	  }
	  
	  public Object getVal(){
		  return value;
	  }
	  
	/**
	 * The position-based comparisons are not used for these elements, and both report false.
	 */
	@Override
	public boolean equals(long pos) {
		return false;
	}
		
	@Override
	public boolean lessThan(long pos) {
		return false;
	}
	
	/**
	 * Orders by key alone; when the argument is not a SortedString it is handed to
	 * fStringEntry.compare unchanged.
	 */
	@Override
	public boolean lessThan(Object item) {
		if(item instanceof SortedString){
			return this.key.compare(((SortedString)item).key) < 0;
		} else {
			return this.key.compare(item) < 0;
		}
	}
	
	/**
	 * Two pairs with the same key but different values are equal here; hashCode also uses only the
	 * key so the two stay consistent.
	 */
	@Override
	public boolean equals(Object item) {
		if (item == null) return false;
		if (item instanceof SortedString) {
			return this.key.compare(((SortedString) item).key) == 0;
		}
		return this.key.compare(item) == 0;
	}
	
	@Override
	public int hashCode() {
		return this.key.hashCode();
	}
  }

  /**
   * Starts empty, valid and writable.
   */
  public fEventDictionary()
  {
    myHash = new LinkedHashMap<fStringEntry, Object>();

    isValidDictionary = true;
    isWriteLocked = false;
  }

  /**
   * Builds from the text form; input without "EventDictionaryFlag" yields an empty dictionary
   * marked invalid, and a null argument throws NullPointerException from contains.
   */
  public fEventDictionary(String dic)
  {
    myHash = new LinkedHashMap<fStringEntry, Object>();
    if (dic.contains("EventDictionaryFlag"))
    {
      isValidDictionary = true;
      // deserialize may set isValidDictionary back to false if the first line is not the expected
      // header.
      deserialize(dic);
    }
    else
    {
      isValidDictionary = false;
    }
    isWriteLocked = false;
  }

  /**
   * Lets reads supply values for absent keys, which also makes containsKey report true for them.
   */
  public void setMissingKeyHandler(fMissingKeyHandler missingHandler)
  {
    myMissingHandler = missingHandler;
  }

  /**
   * Affects only this instance; nested dictionaries keep their own lock flags.
   */
  public void setReadOnly(boolean value)
  {
    isWriteLocked = value;
  }

  private void setSortOnWrite(boolean sortOnWrite)
  {
    mySortOnWrite = sortOnWrite;
  }

  private boolean getSortOnWrite()
  {
    return mySortOnWrite;
  }

  /**
   * A key stored with a null value reports false, and a key answered by the missing-key handler
   * reports true.
   */
  public boolean containsKey(String key)
  {
    Object result = getObjectFromHash(key);
    if (result != null) return true;
    return false;
  }

  /**
   * Dropping the cache makes the next sorted write rebuild it without this key.
   */
  public void remove(String key) {
    isWriteLocked();
    removeObjectFromHash(key);
    this.mySortedKeys = null;
  }

  /**
   * Enables clearB, so when overwrite is on, entries in dic2 whose value already equals this
   * dictionary's value are removed from dic2.
   */
  public void merge(fEventDictionary dic2, boolean overwrite)
  {
    isWriteLocked();
    merge(dic2, overwrite, true);
  }

  /**
   * Walks dic2 in its insertion order. A nested dictionary on both sides is merged into a fresh
   * dictionary; a dictionary over a non-dictionary replaces it only with overwrite; absent keys
   * are always added; an existing scalar is replaced, deleted or cleared from dic2 only when
   * overwrite is set.
   */
  public void merge(fEventDictionary dic2, boolean overwrite, boolean clearB)
  {
    isWriteLocked();

    Iterator iter = dic2.myHash.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry mapping = (Map.Entry)iter.next();

      Object value = mapping.getValue();
      if ((value instanceof fEventDictionary)) {
        if (this.myHash.containsKey(mapping.getKey())) {
          Object d2 = this.myHash.get(mapping.getKey());
          if ((d2 instanceof fEventDictionary))
          {
            // Builds a new dictionary from this side and then dic2's side, so neither nested map
            // is changed; for example {a:{x:1}} merged with {a:{y:2}} leaves a holding a new
            // dictionary {x:1, y:2}.
            fEventDictionary dic = new fEventDictionary();
            dic.merge((fEventDictionary)d2, overwrite);
            dic.merge((fEventDictionary)value, overwrite, false);
            this.myHash.put((fStringEntry)mapping.getKey(), dic);
          } else if (overwrite)
          {
            // Removing before putting moves the key to the end of insertion order, because a
            // LinkedHashMap put on an existing key keeps its old position.
            this.myHash.remove(mapping.getKey());
            this.myHash.put((fStringEntry)mapping.getKey(), value);
          }

        } else
        {
          this.myHash.put((fStringEntry)mapping.getKey(), value);
        }
      }
      else if (!this.myHash.containsKey(mapping.getKey())) {
        this.myHash.put((fStringEntry)mapping.getKey(), value);
      } else if (overwrite)
      {
        boolean addVal = true;
        // A String or fStringEntry equal to the deletion marker removes the key instead of being
        // stored; this only happens for an existing key with overwrite, since an absent key stores
        // the marker through the branch above.
        if (((value instanceof String)) || ((value instanceof fStringEntry))) {
          if (value.toString().equals("<NRVUPD_KEY_DELETED>"))
          {
            this.myHash.remove(mapping.getKey());
            addVal = false;
          }
        }

        if (addVal) {
          // Objects.equals compares arrays by identity, so two arrays with equal contents count as
          // different and the stored one is replaced.
          if (!Objects.equals(this.myHash.get(mapping.getKey()), value))
          {
            this.myHash.remove(mapping.getKey());
            this.myHash.put((fStringEntry)mapping.getKey(), value);
          }
          else if (clearB) {
            if (dic2.isWriteLocked) {
              throw new Error("Dictionary is currently write locked");
            }
            iter.remove();
          }
        }
      }
    }
    this.mySortedKeys = null;
  }

  /**
   * Shallow copy: nested dictionaries, arrays and fStringEntry values are shared with dic2 after
   * putAll.
   */
  public void copy(fEventDictionary dic2)
  {
    isWriteLocked();
    myHash.clear();
    myHash.putAll(dic2.myHash);
    isValidDictionary = true;
    this.mySortedKeys = null;
  }

  /**
   * Recurses only into fEventDictionary values; arrays, including fEventDictionary[] elements, and
   * fStringEntry values stay shared with dic2.
   */
  public void copy(fEventDictionary dic2, boolean deepCopy)
  {
    isWriteLocked();
    if (!deepCopy) {
      copy(dic2);
      return;
    }
    myHash.clear();
    Iterator iter = dic2.myHash.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      Object entryVal = entry.getValue();
      Object newVal = entryVal;

      if ((entryVal instanceof fEventDictionary)) {
        fEventDictionary dict = (fEventDictionary)entryVal;
        newVal = new fEventDictionary();
        ((fEventDictionary)newVal).copy(dict, true);
      }

      myHash.put((fStringEntry)entry.getKey(), newVal);
    }
    isValidDictionary = true;
    this.mySortedKeys = null;
  }

  public boolean isEnableCaching() {
    return this.enableCaching;
  }

  public void setEnableCaching(boolean enableCaching) {
    this.enableCaching = enableCaching;
  }

  /**
   * Iterates the live key set, so remove() on it changes the map without the write-lock check or a
   * reset of mySortedKeys.
   */
  public Iterator<fStringEntry> getKeyIterator()
  {
    return myHash.keySet().iterator();
  }

  public Iterator<Object> getValueIterator() {
    return myHash.values().iterator();
  }

  /**
   * Live view backed by the map, not a copy.
   */
  public Collection<Object> values() {
    return this.myHash.values();
  }

  public Iterator<Map.Entry<fStringEntry, Object>> getEntrySet()
  {
    return this.myHash.entrySet().iterator();
  }

  /**
   * Copies the keys into a Vector, so later map changes do not affect the returned enumeration.
   */
  public Enumeration<fStringEntry> getKeys()
  {
    Vector<fStringEntry> v = new Vector<fStringEntry>();
    v.addAll(myHash.keySet());
    return v.elements();
  }

  public Set<fStringEntry> getKeySet() {
    return this.myHash.keySet();
  }

  public Enumeration<Object> getValues()
  {
    Vector<Object> v = new Vector<Object>();
    v.addAll(myHash.values());
    return v.elements();
  }

  /**
   * Snapshot of each key rendered with toString.
   */
  public Enumeration<String> getKeysAsStrings()
  {
    Iterator<fStringEntry> iter = this.myHash.keySet().iterator();
    Vector<String> stringVector = new Vector<String>();
    while (iter.hasNext())
    {
      fStringEntry entry = iter.next();
      Object val = entry.toString();
      stringVector.add(val.toString());
    }

    return stringVector.elements();
  }

  /**
   * Returns the Class's toString form, such as "class java.lang.Long", or null when there is
   * neither a stored value nor a handler value.
   */
  public String getClass(String key)
  {
    Object result = getObjectFromHash(key);
    if (result == null) {
      return null;
    }
    return result.getClass().toString();
  }

  /**
   * Same unwrapping as get, except that an fStringEntry reporting isNull yields null instead of
   * its string.
   */
  public Object getNullable(String key)
  {
    Object result = getObjectFromHash(key);
    if ((result instanceof fStringEntry)) {
      if (((fStringEntry)result).isNull()) {
        result = null;
      } else {
        result = ((fStringEntry)result).getString();
      }
    } else if ((result instanceof fStringEntry[])) {
      result = convertToStringArray((fStringEntry[])result);
    }
    return result;
  }

  /**
   * Stored strings come back as String and string arrays as a freshly converted String[]; numbers,
   * primitive arrays and nested dictionaries are returned as stored.
   */
  public Object get(String key)
  {
    Object result = getObjectFromHash(key);
    if ((result instanceof fStringEntry)) {
      result = ((fStringEntry)result).getString();
    } else if ((result instanceof fStringEntry[])) {
      result = convertToStringArray((fStringEntry[])result);
    }
    return result;
  }

  /**
   * Byte-key form with the same unwrapping; compareTo uses it to read this side.
   */
  public Object get(byte[] key)
  {
    Object result = getObjectFromHash(key);
    if ((result instanceof fStringEntry)) {
      result = ((fStringEntry)result).getString();
    } else if ((result instanceof fStringEntry[])) {
      result = convertToStringArray((fStringEntry[])result);
    }
    return result;
  }

  /**
   * No unwrapping; if the key is missing, the handler is asked with the key's bytes.
   */
  public Object getNative(fStringEntry key)
  {
    return getObjectFromHash(key);
  }

  /**
   * String entries come back as their byte form; an fStringEntry[] is returned unconverted.
   */
  public Object getRaw(String key)
  {
    Object result = getObjectFromHash(key);
    if ((result instanceof fStringEntry)) {
      result = ((fStringEntry)result).getBytes();
    }
    return result;
  }

  public void put(String key, fEventDictionary value)
  {
    putObjectInHash(key, value);
  }

  /**
   * Stores the value as given, so a String passed as Object stays a String rather than an
   * fStringEntry; writeItem and getType accept both forms.
   */
  public void put(String key, Object value) {
    putObjectInHash(key, value);
  }

  public void put(byte[] key, Object value) {
    putObjectInHash(key, value);
  }

  public void put(String key, fEventDictionary[] value) {
    putObjectInHash(key, value);
  }

  public fEventDictionary getDictionary(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof fEventDictionary)) {
      return null;
    }
    return (fEventDictionary)entry;
  }

  public fEventDictionary getDictionary(byte[] key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof fEventDictionary)) {
      return null;
    }
    return (fEventDictionary)entry;
  }

  public fEventDictionary[] getDictionaryArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof fEventDictionary[])) {
      return null;
    }
    return (fEventDictionary[])entry;
  }

  public void put(String key, String value)
  {
    putObjectInHash(key, new fStringEntry(value));
  }

  public void put(byte[] key, String value) {
    putObjectInHash(key, new fStringEntry(value));
  }

  public void put(byte[] key, byte[] value) {
    putObjectInHash(key, new fStringEntry(value));
  }

  /**
   * A null array stores nothing and keeps any existing value; null elements stay null slots and
   * are written later with a -1 length.
   */
  public void put(String key, String[] value)
  {
    if (value != null) {
      fStringEntry[] newValue = new fStringEntry[value.length];
      for (int i = 0; i < value.length; i++) {
        if (value[i] != null) {
          newValue[i] = new fStringEntry(value[i]);
        }
      }
      putObjectInHash(key, newValue);
    }
  }

  public void put(String key, short value) {
    putObjectInHash(key, Short.valueOf(value));
  }

  /**
   * Arrays are stored by reference, so the caller's later changes to them show through gets and
   * writes.
   */
  public void put(String key, short[] value)
  {
    putObjectInHash(key, value);
  }

  public void put(String key, byte value) {
    putObjectInHash(key, Byte.valueOf(value));
  }

  public void put(byte[] key, byte value) {
    putObjectInHash(key, Byte.valueOf(value));
  }

  public void put(String key, byte[] value) {
    putObjectInHash(key, value);
  }

  /**
   * Any of the four integer boxes is narrowed; a stored Integer 300 returns (byte)300, which is
   * 44. A missing key or any other type returns 0, which a stored 0 also returns.
   */
  public byte getByte(String key)
  {
    Object entry = getObjectFromHash(key);

    if ((!(entry instanceof Long)) && (!(entry instanceof Short)) && (!(entry instanceof Byte)) && (!(entry instanceof Integer))) {
      return 0;
    }

    if ((entry instanceof Byte)) {
      return ((Byte)entry).byteValue();
    }
    if ((entry instanceof Long)) {
      return ((Long)entry).byteValue();
    }
    if ((entry instanceof Short)) {
      return ((Short)entry).byteValue();
    }
    return ((Integer)entry).byteValue();
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getByteArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof byte[])) {
      return null;
    }
    return (byte[])entry;
  }

  /**
   * Narrowing example: a stored Long 70000 returns 70000 - 65536 = 4464.
   */
  public short getShort(String key)
  {
    Object entry = getObjectFromHash(key);

    if ((!(entry instanceof Long)) && (!(entry instanceof Short)) && (!(entry instanceof Byte)) && (!(entry instanceof Integer))) {
      return 0;
    }

    if ((entry instanceof Short)) {
      return ((Short)entry).shortValue();
    }
    if ((entry instanceof Byte)) {
      return ((Byte)entry).shortValue();
    }
    if ((entry instanceof Integer)) {
      return ((Integer)entry).shortValue();
    }
    return ((Long)entry).shortValue();
  }

  public short[] getShortArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof short[])) {
      return null;
    }
    return (short[])entry;
  }

  public void put(String key, char value) {
    putObjectInHash(key, Character.valueOf(value));
  }

  public void put(byte[] key, char value) {
    putObjectInHash(key, Character.valueOf(value));
  }

  public void put(String key, char[] value) {
    putObjectInHash(key, value);
  }

  /**
   * Only a stored Character counts; anything else returns the NUL char.
   */
  public char getChar(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof Character)) {
      return '\000';
    }
    return ((Character)entry).charValue();
  }

  public char[] getCharArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof char[])) {
      return null;
    }
    return (char[])entry;
  }

  public void put(String key, boolean value) {
    putObjectInHash(key, Boolean.valueOf(value));
  }

  public void put(byte[] key, boolean value) {
    putObjectInHash(key, Boolean.valueOf(value));
  }

  public void put(String key, boolean[] value) {
    putObjectInHash(key, value);
  }

  public void put(String key, int value) {
    putObjectInHash(key, Integer.valueOf(value));
  }

  public void put(byte[] key, int value) {
    putObjectInHash(key, Integer.valueOf(value));
  }

  public void put(String key, int[] value) {
    putObjectInHash(key, value);
  }

  /**
   * Narrowing keeps the low 32 bits; a stored Long 4294967297 returns 1.
   */
  public int getInt(String key)
  {
    Object entry = getObjectFromHash(key);

    if ((!(entry instanceof Long)) && (!(entry instanceof Short)) && (!(entry instanceof Byte)) && (!(entry instanceof Integer))) {
      return 0;
    }
    if ((entry instanceof Integer)) {
      return ((Integer)entry).intValue();
    }
    if ((entry instanceof Byte)) {
      return ((Byte)entry).intValue();
    }
    if ((entry instanceof Short)) {
      return ((Short)entry).intValue();
    }
    return ((Long)entry).intValue();
  }

  /**
   * Byte-key form with the same type rules as getInt(String).
   */
  public int getInt(byte[] key)
  {
    Object entry = getObjectFromHash(key);

    if ((!(entry instanceof Long)) && (!(entry instanceof Short)) && (!(entry instanceof Byte)) && (!(entry instanceof Integer))) {
      return 0;
    }
    if ((entry instanceof Integer)) {
      return ((Integer)entry).intValue();
    }
    if ((entry instanceof Byte)) {
      return ((Byte)entry).intValue();
    }
    if ((entry instanceof Short)) {
      return ((Short)entry).intValue();
    }
    return ((Long)entry).intValue();
  }

  public int[] getIntArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof int[])) {
      return null;
    }
    return (int[])entry;
  }

  public void put(String key, long value) {
    putObjectInHash(key, Long.valueOf(value));
  }

  public void put(byte[] key, long value) {
    putObjectInHash(key, Long.valueOf(value));
  }

  public void put(String key, long[] value) {
    putObjectInHash(key, value);
  }

  public void put(String key, float value) {
    putObjectInHash(key, Float.valueOf(value));
  }

  public void put(byte[] key, float value) {
    putObjectInHash(key, Float.valueOf(value));
  }

  public void put(String key, float[] value) {
    putObjectInHash(key, value);
  }

  /**
   * Float is returned as is and Double is narrowed; integer boxes are not converted and return
   * 0.0F.
   */
  public float getFloat(String key)
  {
    Object entry = getObjectFromHash(key);
    if ((!(entry instanceof Float)) && (!(entry instanceof Double))) {
      return 0.0F;
    }
    if ((entry instanceof Float)) {
      return ((Float)entry).floatValue();
    }
    return ((Double)entry).floatValue();
  }

  public float getFloat(byte[] key)
  {
    Object entry = getObjectFromHash(key);
    if ((!(entry instanceof Float)) && (!(entry instanceof Double))) {
      return 0.0F;
    }
    if ((entry instanceof Float)) {
      return ((Float)entry).floatValue();
    }
    return ((Double)entry).floatValue();
  }

  public float[] getFloatArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof float[])) {
      return null;
    }
    return (float[])entry;
  }

  public void put(String key, double value) {
    putObjectInHash(key, Double.valueOf(value));
  }

  public void put(String key, double[] value)
  {
    putObjectInHash(key, value);
  }

  /**
   * Goes through get, so non-string values are turned to text with toString; for example a stored
   * Long 5 yields "5".
   */
  public String getString(String key)
  {
    Object entry = get(key);
    if (entry == null) {
      return null;
    }
    return entry.toString();
  }

  /**
   * Only a stored fStringEntry[] qualifies; a single string under the key returns null.
   */
  public String[] getStringArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (entry == null) {
      return null;
    }
    if (!(entry instanceof fStringEntry[])) {
      return null;
    }
    return convertToStringArray((fStringEntry[])entry);
  }

  /**
   * Null elements stay null in the result; a null array throws NullPointerException at
   * entry.length.
   */
  public static String[] convertToStringArray(fStringEntry[] entry)
  {
    String[] sArr = new String[entry.length];
    for (int i = 0; i < entry.length; i++) {
      if (entry[i] != null) {
        sArr[i] = entry[i].getString();
      }
    }
    return sArr;
  }

  /**
   * Unwraps a stored fStringEntry directly and renders any other non-null value with toString.
   */
  public String getString(byte[] key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof fStringEntry)) {
      if (entry != null) {
        return entry.toString();
      }
      return null;
    }
    return ((fStringEntry)entry).getString();
  }

  /**
   * Widens any of the four integer boxes; Float and Double return 0L rather than being truncated.
   */
  public long getLong(String key)
  {
    Object entry = getObjectFromHash(key);

    if ((!(entry instanceof Long)) && (!(entry instanceof Short)) && (!(entry instanceof Byte)) && (!(entry instanceof Integer))) {
      return 0L;
    }
    if ((entry instanceof Long)) {
      return ((Long)entry).longValue();
    }
    if ((entry instanceof Short)) {
      return ((Short)entry).longValue();
    }
    if ((entry instanceof Integer)) {
      return ((Integer)entry).longValue();
    }

    return ((Byte)entry).longValue();
  }

  public long getLong(byte[] key)
  {
    Object entry = getObjectFromHash(key);

    if ((!(entry instanceof Long)) && (!(entry instanceof Short)) && (!(entry instanceof Byte)) && (!(entry instanceof Integer))) {
      return 0L;
    }
    if ((entry instanceof Long)) {
      return ((Long)entry).longValue();
    }
    if ((entry instanceof Short)) {
      return ((Short)entry).longValue();
    }
    if ((entry instanceof Integer)) {
      return ((Integer)entry).longValue();
    }

    return ((Byte)entry).longValue();
  }

  public long[] getLongArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof long[])) {
      return null;
    }
    return (long[])entry;
  }

  /**
   * Only a stored Boolean counts; a string "true" returns false.
   */
  public boolean getBoolean(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof Boolean)) {
      return false;
    }
    return ((Boolean)entry).booleanValue();
  }

  public boolean getBoolean(byte[] key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof Boolean)) {
      return false;
    }
    return ((Boolean)entry).booleanValue();
  }

  public boolean[] getBooleanArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof boolean[])) {
      return null;
    }
    return (boolean[])entry;
  }

  /**
   * A stored Float is widened to double; integer boxes return 0.0D.
   */
  public double getDouble(String key)
  {
    Object entry = getObjectFromHash(key);
    if ((!(entry instanceof Float)) && (!(entry instanceof Double))) {
      return 0.0D;
    }
    if ((entry instanceof Double)) {
      return ((Double)entry).doubleValue();
    }
    return ((Float)entry).doubleValue();
  }

  public double getDouble(byte[] key)
  {
    Object entry = getObjectFromHash(key);
    if ((!(entry instanceof Float)) && (!(entry instanceof Double))) {
      return 0.0D;
    }
    if ((entry instanceof Double)) {
      return ((Double)entry).doubleValue();
    }
    return ((Float)entry).doubleValue();
  }

  public double[] getDoubleArray(String key)
  {
    Object entry = getObjectFromHash(key);
    if (!(entry instanceof double[])) {
      return null;
    }
    return (double[])entry;
  }

  /**
   * Emits the flag prefix, then for each entry the key text and the delimiter, and the value's
   * toString plus a comma only when the value is non-null.
   */
  @Override
  public String toString()
  {
    Iterator iter = getKeyIterator();
    StringBuilder sb = new StringBuilder("EventDictionaryFlag : ");

    while (iter.hasNext()) {
      fStringEntry key = (fStringEntry)iter.next();
      sb.append(key.toString()).append("<delimiter>");
      if (this.myHash.get(key) != null)
        sb.append(this.myHash.get(key).toString()).append(",");
    }
    return sb.toString();
  }

  /**
   * False only after the String constructor rejected its input or deserialize found no header
   * line.
   */
  public boolean isValid()
  {
    return isValidDictionary;
  }

  public int getSize() {
    return this.myHash.size();
  }

  /**
   * After readExternal this is the accumulated estimate; a dictionary built only through puts
   * reports the 96-byte base.
   */
  public int estimateHeapUsage()
  {
    return this.heapUsageEstimate;
  }

  /**
   * Layout is an int count, then per entry a key byte array, a one-byte tag and a tag-specific
   * payload; entries are added to the existing map without clearing it first.
   */
  @Override
  public void readExternal(fEventInputStream is)
    throws IOException
  {
    int size = is.readInt();
    for (int i = 0; i < size; i++)
    {
      byte[] key = is.readByteArray();
      Object obj = null;
      byte b = is.readByte();
      // An unknown tag is logged and the entry is still stored with a null value.
      switch (b) {
      case c_String:
        // Reads with readByteArrayNull, the counterpart of the -1 length writeItem emits for null
        // strings.
        obj = new fStringEntry(is.readByteArrayNull());
        this.heapUsageEstimate += fStringEntry.SIZE_ESTIMATE;
        break;
      case c_Long:
        obj = Long.valueOf(is.readLong());
        this.heapUsageEstimate += LONG_OBJ_SIZE;
        break;
      case c_Double:
        obj = Double.valueOf(is.readDouble());
        this.heapUsageEstimate += DOUBLE_OBJ_SIZE;
        break;
      case c_Boolean:
        obj = Boolean.valueOf(is.readBoolean());
        this.heapUsageEstimate += BOOLEAN_OBJ_SIZE;
        break;
      case c_Integer:
        obj = Integer.valueOf(is.readInt());
        this.heapUsageEstimate += INTEGER_OBJ_SIZE;
        break;
      case c_Float:
        obj = Float.valueOf(is.readFloat());
        this.heapUsageEstimate += FLOAT_OBJ_SIZE;
        break;
      case c_Char:
        // Chars travel as one-character strings; only the first character is kept.
        String temp = is.readString();
        obj = Character.valueOf(temp.charAt(0));
        this.heapUsageEstimate += CHAR_OBJ_SIZE;
        break;
      case c_Byte:
        obj = Byte.valueOf(is.readByte());
        this.heapUsageEstimate += BYTE_OBJ_SIZE;
        break;
      case c_Short:
        obj = Short.valueOf(is.readShort());
        this.heapUsageEstimate += SHORT_OBJ_SIZE;
        break;
      case c_Dictionary:
        // Recurses into the same format, and the child's whole estimate is added to this one.
        obj = new fEventDictionary();
        ((fEventDictionary)obj).readExternal(is);
        this.heapUsageEstimate += ((fEventDictionary)obj).estimateHeapUsage();
        break;
      case c_Array:
        obj = readArray(is);
        this.heapUsageEstimate += ARRAY_OBJ_SIZE;
        break;
      default:
        fConstants.logger.error("Unknown dictionary entry type while reading dictionary: " + b);
      }
      // A failing put is printed and reading continues with the next entry.
      try {
        this.myHash.put(new fStringEntry(key), obj);
      } catch (Exception e) {
        e.printStackTrace();
      }

      this.mySortedKeys = null;
    }
    // Example: three Integer entries give 96 + 3*16 + 3*80 + 80 = 464.
    if (size > 0) {
      this.heapUsageEstimate += size * MAP_PER_KEY_USAGE_ESTIMATE;
      this.heapUsageEstimate += MAP_USAGE_ESTIMATE;
    }

    // The entries read so far form an envelope; on success they are replaced by the gunzipped
    // inner dictionary, and the two removes only take effect if the inner dictionary itself has
    // those keys.
    if ((containsKey("is_compressed")) && (getBoolean("is_compressed"))) {
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(getByteArray("compressed_body"));
        GZIPInputStream gzipInputStream = new GZIPInputStream(bis);
        try {
          fEventInputStream fs = fStreamFactory.createInputStream(gzipInputStream);

          fEventDictionary dic = new fEventDictionary();
          dic.readExternal(fs);

          // The map is cleared only after the inner read succeeds, so a decompression or parse
          // failure is logged and leaves the envelope entries in place; the inner dictionary's
          // heap estimate is not added.
          this.myHash.clear();
          this.myHash.putAll(dic.myHash);
          remove("is_compressed");
          remove("compressed_body");
          // Errors from closing either stream are ignored.
          try {
            fs.close();
          } catch (Throwable e) {
          }
        } finally {
          try {
            gzipInputStream.close();
          } catch (Throwable e) {
          }
        }
      } catch (Throwable t) {
        fConstants.logger.error("Error while decompressing dictionary");
        fConstants.logger.error(t);
      }
    }
  }

  /**
   * Writes the key bytes, then the tag and the payload; a nested dictionary first receives this
   * dictionary's sort flag so the whole tree is written the same way.
   */
  private void writeItem(fEventOutputStream os, fStringEntry key, Object value)
    throws IOException
  {
    os.writeByteArray(key.getBytes());
    if ((value instanceof fEventDictionary)) {
      os.writeByte(c_Dictionary);
      ((fEventDictionary)value).setSortOnWrite(getSortOnWrite());
      ((fEventDictionary)value).writeExternal(os);
    } else if ((value instanceof fStringEntry))
    {
      os.writeByte(c_String);
      // A null fStringEntry is written as a -1 length in place of a byte array.
      if (!((fStringEntry)value).isNull())
        os.writeByteArray(((fStringEntry)value).getBytes());
      else
        os.writeInt(-1);
    }
    else if ((value instanceof String)) {
      os.writeByte(c_String);
      os.writeByteArray(fStringByteConverter.convert((String)value));
    }
    else if ((value instanceof Long)) {
      os.writeByte(c_Long);
      os.writeLong(((Long)value).longValue());
    }
    else if ((value instanceof Double)) {
      os.writeByte(c_Double);
      os.writeDouble(((Double)value).doubleValue());
    }
    else if ((value instanceof Boolean)) {
      os.writeByte(c_Boolean);
      os.writeBoolean(((Boolean)value).booleanValue());
    }
    else if ((value instanceof Byte)) {
      os.writeByte(c_Byte);
      os.writeByte(((Byte)value).byteValue());
    }
    else if ((value instanceof Integer)) {
      os.writeByte(c_Integer);
      os.writeInt(((Integer)value).intValue());
    }
    else if ((value instanceof Float)) {
      os.writeByte(c_Float);
      os.writeFloat(((Float)value).floatValue());
    }
    else if ((value instanceof Character)) {
      os.writeByte(c_Char);
      os.writeString(value.toString());
    }
    else if ((value instanceof Short)) {
      os.writeByte(c_Short);
      os.writeShort(((Short)value).shortValue());
    }
    else if (value == null) {
      // A null value is encoded as a null string, so it is read back as an fStringEntry rather
      // than as null.
      os.writeByte(c_String);
      os.writeInt(-1);
    } else {
      os.writeByte(c_Array);
      writeArray(os, value);
    }
  }

  /**
   * Writes the entry count first, then the entries in insertion order, or in the order kept by the
   * cached SortedVector when sort-on-write is set.
   */
  @Override
  public void writeExternal(fEventOutputStream os)
    throws IOException
  {
    os.writeInt(this.myHash.size());
    if(this.mySortOnWrite){
	    Iterator entryIT = myHash.entrySet().iterator();
	    synchronized (this) {
		    // The cache is built lazily under the instance lock from the map's current entries; an
		    // entry whose add throws is skipped.
		    if(this.mySortedKeys == null){
		    	this.mySortedKeys = new SortedVector<SortedString>();
		    	while (entryIT.hasNext()) {
		    		try {
		    			Map.Entry pairs = (Map.Entry)entryIT.next();
		    			this.mySortedKeys.add(new SortedString((fStringEntry)pairs.getKey(),pairs.getValue()));
		    		} catch (Exception e) {
		    		}
		    	}
		    }
	    }

		// Writes the values captured when the cache was built, which is why mutators must reset
		// mySortedKeys for their changes to be written.
		synchronized (this) {
		    Iterator iterator = new SortedVectorIterator(this.mySortedKeys);
	    	while(iterator.hasNext()){
	    		SortedString mapping = (SortedString) iterator.next();
	    		writeItem(os, mapping.getKey(), mapping.getVal());
	    	}
		}
    } else {
	    Iterator iter = myHash.entrySet().iterator();
	    while (iter.hasNext()) {
	      Map.Entry mapping = (Map.Entry)iter.next();
	      writeItem(os, (fStringEntry)mapping.getKey(), mapping.getValue());
	    }
    }
  }

  private void removeObjectFromHash(String key) {
    isWriteLocked();
    myHash.remove(new fStringEntry(key));
  }

  /**
   * Leaves isValidDictionary and the heap estimate unchanged.
   */
  public void clear() {
    isWriteLocked();
    myHash.clear();
  }

  /**
   * A stored null counts as missing, so the handler is asked for it too; the handler's answer is
   * returned without being cached.
   */
  private Object getObjectFromHash(String key) {
    Object result = myHash.get(new fStringEntry(key));
    if (result != null) return result;

    if (this.myMissingHandler != null)
    {
      result = this.myMissingHandler.getObjectFromString(key);
    }

    return result;
  }

  /**
   * Byte-key lookup with the same fallback, using the handler's byte form.
   */
  private Object getObjectFromHash(byte[] key) {
    Object result = myHash.get(new fStringEntry(key));
    if (result != null) return result;

    if (this.myMissingHandler != null)
    {
      result = this.myMissingHandler.getObjectFromBytes(key);
    }

    return result;
  }

  /**
   * Uses the given key as is and passes its bytes to the handler on a miss.
   */
  private Object getObjectFromHash(fStringEntry key) {
    Object result = myHash.get(key);
    if (result != null) return result;

    if (this.myMissingHandler != null)
    {
      result = this.myMissingHandler.getObjectFromBytes(key.getBytes());
    }

    return result;
  }

  /**
   * If isWriteLocked throws, nothing is stored; a failing put is swallowed, and the cache is reset
   * only after a successful put.
   */
  private void putObjectInHash(String key, Object value) {
    isWriteLocked();
    try {
      myHash.put(new fStringEntry(key), value);
      this.mySortedKeys = null;
    }
    catch (Exception e)
    {
    }
  }

  private void putObjectInHash(byte[] key, Object value) {
    isWriteLocked();
    try {
      myHash.put(new fStringEntry(key), value);
      this.mySortedKeys = null;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Enforces rather than reports the lock: it logs, throws only when
   * fRuntime.sThrowErrorOnReadOnly is set, and otherwise lets the caller go on modifying.
   */
  private void isWriteLocked() {
    if (isWriteLocked) {
      fConstants.logger.log("Error: Dictionary is currently write locked");
      if (fRuntime.sThrowErrorOnReadOnly)
        throw new Error("Dictionary is currently write locked");
    }
  }

  /**
   * Array layout is an int length, an element tag, then the elements; the tag selects the Java
   * array type created.
   */
  private Object readArray(fEventInputStream is)
    throws IOException
  {
    int n = is.readInt();
    // Rejects a negative length before any allocation.
    if (n < 0) {
      throw new IOException("Invalid array length while reading dictionary: " + n);
    }
    byte b = is.readByte();

    switch (b) {
    case c_Boolean:
      boolean[] barray = new boolean[n];
      for (int i = 0; i < n; i++) {
        barray[i] = is.readBoolean();
      }
      return barray;
    case c_Char:
      char[] carray = new char[n];
      for (int i = 0; i < n; i++) {
        // Each char takes one read() call, matching the one write(c) per char in writeArray.
        carray[i] = ((char)is.read());
      }
      return carray;
    case c_Long:
      long[] larray = new long[n];
      for (int i = 0; i < n; i++) {
        larray[i] = is.readLong();
      }
      return larray;
    case c_Double:
      double[] darray = new double[n];
      for (int i = 0; i < n; i++) {
        darray[i] = is.readDouble();
      }
      return darray;
    case c_Integer:
      int[] iarray = new int[n];
      for (int i = 0; i < n; i++) {
        iarray[i] = is.readInt();
      }
      return iarray;
    case c_Byte:
      byte[] barray2 = new byte[n];
      // Filled by a single read call, matching the single write of the whole array in writeArray.
      is.read(barray2);
      return barray2;
    case c_Float:
      float[] farray = new float[n];
      for (int i = 0; i < n; i++) {
        farray[i] = is.readFloat();
      }
      return farray;
    case c_Short:
      short[] sarray = new short[n];
      for (int i = 0; i < n; i++) {
        sarray[i] = is.readShort();
      }
      return sarray;
    case c_String:
      fStringEntry[] eArray = new fStringEntry[n];
      for (int i = 0; i < n; i++) {
        eArray[i] = new fStringEntry(is.readByteArrayNull());
      }
      return eArray;
    case c_Dictionary:
      fEventDictionary[] dArray = new fEventDictionary[n];
      for (int i = 0; i < n; i++) {
        fEventDictionary fd = new fEventDictionary();
        fd.readExternal(is);
        dArray[i] = fd; }
      return dArray;
    }

    // An unknown element tag returns null, which readExternal stores as the entry's value.
    return null;
  }

  /**
   * Writes the length and element tag before the elements, in the layout readArray expects.
   */
  private void writeArray(fEventOutputStream os, Object o)
    throws IOException
  {
    if ((o instanceof byte[])) {
      byte[] barray = (byte[])o;
      os.writeInt(barray.length);
      os.writeByte(c_Byte);
      os.write(barray);
    }
    else if ((o instanceof char[])) {
      char[] carray = (char[])o;
      os.writeInt(carray.length);
      os.writeByte(c_Char);
      for (char c : carray) {
        os.write(c);
      }
    }
    else if ((o instanceof boolean[])) {
      boolean[] barray = (boolean[])o;
      os.writeInt(barray.length);
      os.writeByte(c_Boolean);
      for (boolean b : barray)
        os.writeBoolean(b);
    }
    else if ((o instanceof short[])) {
      short[] sarray = (short[])o;
      os.writeInt(sarray.length);
      os.writeByte(c_Short);
      for (short s : sarray)
        os.writeShort(s);
    }
    else if ((o instanceof int[])) {
      int[] iarray = (int[])o;
      os.writeInt(iarray.length);
      os.writeByte(c_Integer);
      for (int i : iarray)
        os.writeInt(i);
    }
    else if ((o instanceof long[])) {
      long[] larray = (long[])o;
      os.writeInt(larray.length);
      os.writeByte(c_Long);
      for (long l : larray)
        os.writeLong(l);
    }
    else if ((o instanceof float[])) {
      float[] farray = (float[])o;
      os.writeInt(farray.length);
      os.writeByte(c_Float);
      for (float f : farray)
        os.writeFloat(f);
    }
    else if ((o instanceof double[])) {
      double[] darray = (double[])o;
      os.writeInt(darray.length);
      os.writeByte(c_Double);
      for (double d : darray) {
        os.writeDouble(d);
      }
    }
    else if ((o instanceof fStringEntry[])) {
      fStringEntry[] earray = (fStringEntry[])o;
      os.writeInt(earray.length);
      os.writeByte(c_String);
      // Null or null-valued string elements are written as a -1 length, which readByteArrayNull
      // reads back.
      for (fStringEntry e : earray)
        if ((e != null) && (!e.isNull()))
          os.writeByteArray(e.getBytes());
        else
          os.writeInt(-1);
    }
    else if ((o instanceof fEventDictionary[]))
    {
      // Each element is written as a full nested dictionary with no per-element tag, carrying this
      // dictionary's sort flag.
      fEventDictionary[] darray = (fEventDictionary[])o;
      os.writeInt(darray.length);
      os.writeByte(c_Dictionary);
      for (fEventDictionary dic : darray)
      {
        dic.setSortOnWrite(getSortOnWrite());
        dic.writeExternal(os);
      }
    }
    else {
      throw new IOException("Unsupported dictionary value type: " + o.getClass().getName());
    }
  }

  /**
   * Maps a value to the tag writeItem would use; null maps to c_String and any unrecognized object
   * to c_Array.
   */
  public byte getType(Object entry) {
    if ((entry instanceof fStringEntry)) return c_String;
    if ((entry instanceof String)) return c_String;
    if ((entry instanceof Long)) return c_Long;
    if ((entry instanceof Double)) return c_Double;
    if ((entry instanceof Boolean)) return c_Boolean;
    if ((entry instanceof Byte)) return c_Byte;
    if ((entry instanceof Integer)) return c_Integer;
    if ((entry instanceof Float)) return c_Float;
    if ((entry instanceof Character)) return c_Char;
    if ((entry instanceof Short)) return c_Short;
    if ((entry instanceof fEventDictionary)) return c_Dictionary;
    if (entry == null) return c_String;
    return c_Array;
  }

   /**
    * Splits on newlines; when the first line equals "dbEventFilterTag" ignoring case, each later
    * line is parsed as a key/value pair stored as a string.
    */
   private void deserialize(String input) {
    StringTokenizer tks = new StringTokenizer(input, "\n");

    if (tks.nextToken().equalsIgnoreCase("dbEventFilterTag")) {
      while (tks.hasMoreElements()) {
        extractKeyPair(tks.nextToken());
      }
    }
    else
    {
      // Without the header, the whole input is kept as one string under "TAG" and the dictionary
      // is marked invalid.
      put("TAG", input);
      isValidDictionary = false;
    }
  }

  private void extractKeyPair(String input)
  {
    // Lines without the delimiter are skipped, and only the first delimiter splits, so
    // "a<delimiter>b<delimiter>c" stores "b<delimiter>c" under key "a".
    int index = input.indexOf("<delimiter>");
    if (index != -1)
      put(input.substring(0, index), input.substring(index + "<delimiter>".length()));
  }

  /**
   * Checks only the keys of dic against this dictionary, so keys present only here are ignored;
   * {x:1, y:2}.compareTo({x:1}) is true, while the reverse is false.
   */
  public boolean compareTo(fEventDictionary dic)
  {
    Iterator iter = dic.myHash.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      // This side is read through get(byte[]), which unwraps strings and consults the handler; the
      // other side is the raw stored value, and only its string arrays are converted.
      Object o = get(((fStringEntry)entry.getKey()).getBytes());

      Object o2 = entry.getValue();
      if (o2 instanceof fStringEntry[]) {
        o2 = convertToStringArray((fStringEntry[])o2);
      }
      // A key missing on one side and present on the other is a mismatch.
      if (((o == null) && (o2 != null)) || ((o != null) && (o2 == null))) {
        return false;
      }

      // equals is tried first; for arrays it compares identity, so each array type falls through
      // to Arrays.equals on its contents.
      if ((o != null) && 
        (!o.equals(o2))) {
        if (((o instanceof byte[])) && ((o2 instanceof byte[])))
        {
          if (!Arrays.equals((byte[])o, (byte[])o2)) {
            return false;
          }
        }
        else if (((o instanceof char[])) && ((o2 instanceof char[])))
        {
          if (!Arrays.equals((char[])o, (char[])o2)) {
            return false;
          }
        }
        else if (((o instanceof boolean[])) && ((o2 instanceof boolean[])))
        {
          if (!Arrays.equals((boolean[])o, (boolean[])o2)) {
            return false;
          }
        }
        else if (((o instanceof short[])) && ((o2 instanceof short[])))
        {
          if (!Arrays.equals((short[])o, (short[])o2)) {
            return false;
          }
        }
        else if (((o instanceof int[])) && ((o2 instanceof int[])))
        {
          if (!Arrays.equals((int[])o, (int[])o2)) {
            return false;
          }
        }
        else if (((o instanceof long[])) && ((o2 instanceof long[])))
        {
          if (!Arrays.equals((long[])o, (long[])o2)) {
            return false;
          }
        }
        else if (((o instanceof float[])) && ((o2 instanceof float[])))
        {
          if (!Arrays.equals((float[])o, (float[])o2)) {
            return false;
          }
        }
        else if (((o instanceof double[])) && ((o2 instanceof double[])))
        {
          if (!Arrays.equals((double[])o, (double[])o2)) {
            return false;
          }
        }
        else if (((o instanceof String[])) && ((o2 instanceof String[])))
        {
          if (!Arrays.equals((String[])o, (String[])o2)) {
            return false;
          }
        }
        else if (((o instanceof fEventDictionary[])) && ((o2 instanceof fEventDictionary[])))
        {
          // Dictionary arrays must have the same length and are compared element by element with
          // the same one-directional rule.
          if (((fEventDictionary[])o).length != ((fEventDictionary[])o2).length) {
            return false;
          }
          fEventDictionary[] eThis = (fEventDictionary[])o;
          fEventDictionary[] eThat = (fEventDictionary[])o2;
          for (int i = 0; i < eThis.length; i++) {
            if (!eThis[i].compareTo(eThat[i]))
            {
              return false;
            }
          }
        }
        else if ((((o instanceof String)) && ((o2 instanceof fStringEntry))) || (((o instanceof fStringEntry)) && ((o2 instanceof String))))
        {
          // A raw fStringEntry on the other side is compared to this side's String by text.
          if (!o.toString().equals(o2.toString()))
          {
            return false;
          }
        }
        else if (((o instanceof fEventDictionary)) && ((o2 instanceof fEventDictionary)))
        {
          if (!((fEventDictionary)o).compareTo((fEventDictionary)o2)) {
            return false;
          }
        }
        else {
          // Any other pairing of types, such as Integer 1 against Long 1, is a mismatch.
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Sums key byte lengths and value payload sizes, without tags or length prefixes; for example a
   * 2-byte key holding a Long counts 2 + 8 = 10.
   */
  public int calculateSize()
  {
    Iterator iter = getEntrySet();
    int size = 0;
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      size += ((fStringEntry)entry.getKey()).getBytes().length + getEntrySize(entry.getValue());
    }

    return size;
  }

  /**
   * Sizes are looked up by the value's exact class; types not listed, such as Boolean, String or
   * int[], count 0.
   */
  private static int getEntrySize(Object value) {
    if (value == null) {
      return 0;
    }
    Class tValue = value.getClass();
    int retValue = 0;
    if ((tValue == Integer.TYPE) || (tValue == Integer.class)) {
      retValue = 4;
    }if ((tValue == Short.TYPE) || (tValue == Short.class)) {
      retValue = 2;
    }if ((tValue == Byte.TYPE) || (tValue == Byte.class)) {
      retValue = 1;
    }if ((tValue == Character.TYPE) || (tValue == Character.class)) {
      retValue = 2;
    }if ((tValue == Long.TYPE) || (tValue == Long.class)) {
      retValue = 8;
    }if ((tValue == Float.TYPE) || (tValue == Float.class)) {
      retValue = 4;
    }if ((tValue == Double.TYPE) || (tValue == Double.class)) {
      retValue = 8;
    }if (tValue == Byte[].class)
    {
      retValue = ((Byte[])value).length;
    }if (tValue == byte[].class)
    {
      retValue = ((byte[])value).length;
    }if (tValue == fStringEntry.class)
    {
      retValue = ((fStringEntry)value).getBytes().length;
    }if (tValue == fEventDictionary.class)
    {
      // Nested dictionaries add their own calculateSize recursively.
      retValue += ((fEventDictionary)value).calculateSize();
    }
    // String arrays count the bytes of each non-null element; dictionary arrays sum each element's
    // calculateSize.
    if (tValue == fStringEntry[].class)
    {
      fStringEntry[] fs = (fStringEntry[])value;
      for (fStringEntry f : fs)
        if (f != null)
          retValue += f.getBytes().length;
    }
    else if (tValue == fEventDictionary[].class)
    {
      fEventDictionary[] dic = (fEventDictionary[])value;
      for (fEventDictionary f : dic) {
        retValue += f.calculateSize();
      }
    }
    return retValue;
  }
}
