/*
 * Hash map that stores entries densely in parallel keys, values and hashes arrays at indices 0 to
 * size - 1. A separate bucket table holds the 1-based index of each chain's first entry, with 0
 * meaning empty. Each hashes slot packs the key's high hash bits above the mask and the 1-based
 * index of the next entry in the same bucket below it, so chains live inside the hashes array. The
 * table is allocated by the first put. When a bucket chain reaches nine entries, all entries move
 * into a LinkedHashMap kept in the table field, and the public methods forward to it from then on.
 */
package app.collect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class CompactHashMap extends AbstractMap implements Serializable {
    /**
     * Returned by removeEntry when the key is absent, so a stored null value can be told apart
     * from a miss.
     */
    private static final Object NOT_FOUND = new Object();
    /**
     * Bucket array from TableUtil: each slot holds the 1-based index of its chain's first entry,
     * or 0. It is null before the first put and holds a Map in delegate mode.
     */
    transient Object table;
    /**
     * Per entry, the bits above mask() hold the key's hash prefix and the bits within mask() hold
     * the 1-based index of the next entry in its bucket; 0 ends the chain.
     */
    transient int[] hashes;
    transient Object[] keys;
    transient Object[] values;
    /**
     * The low 5 bits hold the bit length of the mask, which mask() reads, and the remaining bits
     * count structural changes in steps of 32. Before the table exists, put reads the whole value
     * as the expected entry count.
     */
    private transient int metadata;
    /**
     * Number of entries in the arrays; unused in delegate mode, where size() asks the delegate.
     */
    private transient int size;
    private transient Set keySetView;
    private transient Set entrySetView;
    private transient Collection valuesView;

    /**
     * Only sets metadata through initialize; the table and arrays are created lazily by the first
     * put.
     */
    CompactHashMap(int expectedSize) {
        super();
        this.initialize(12);
    }

    /**
     * Example: low bits of 4 give (1 << 4) - 1 = 15, i.e. a table of 16 slots.
     */
    private final int mask() {
        return (1 << (this.metadata & 31)) - 1;
    }



    /**
     * Returns the dense index of key, or -1 when the table is unallocated or the key is absent. It
     * compares the stored hash prefix first and calls ValueEquality.equal only when the prefix
     * matches.
     */
    private final int indexOf(Object key) {
        if (this.isUninitialized()) {
            return -1;
        } else {
            int hash = HashUtil.hash(key);
            int mask = this.mask();
            Object table = this.table;
            // The getClass() calls here and throughout the class only force a NullPointerException
            // if the field is null.
            table.getClass();
            int next = TableUtil.get(table, hash & mask);
            if (next == 0) {
                return -1;
            } else {
                // Example with mask 15 and hash 0x35: bucket 5 is searched, and only entries whose
                // stored prefix equals 0x30 are compared by key.
                int hashPrefix = ~mask;
                int hashSuffix = hash & hashPrefix;

                do {
                    // Links are 1-based so that 0 can mark the end of a chain.
                    int indexL0 = next - 1;
                    int[] hashes = this.hashes;
                    hashes.getClass();
                    int entryHash = hashes[indexL0];
                    if ((entryHash & hashPrefix) == hashSuffix) {
                        Object[] keys = this.keys;
                        keys.getClass();
                        if (ValueEquality.equal(key, keys[indexL0])) {
                            return indexL0;
                        }
                    }

                    next = entryHash & mask;
                } while (next != 0);

                return -1;
            }
        }
    }

    /**
     * Builds a table of newCapacity slots and relinks every existing entry into it, then stores
     * the new mask in metadata and returns it. The entry put is inserting (targetIndex) is linked
     * first, so it ends up at the tail of its new chain; put writes that entry's hashes slot
     * afterwards.
     */
    private final int resizeTable(int oldMask, int newCapacity, int targetHash, int targetIndex) {
        int newMask = newCapacity - 1;
        Object newTable = TableUtil.create(newCapacity);
        if (targetIndex != 0) {
            TableUtil.set(newTable, targetHash & newMask, targetIndex + 1);
        }

        Object oldTable = this.table;
        oldTable.getClass();
        int[] oldHashes = this.hashes;
        oldHashes.getClass();

        for (int i = 0; i <= oldMask; ++i) {
            int oldEntry;
            for (int next = TableUtil.get(oldTable, i); next != 0; next = oldEntry & oldMask) {
                int index = next - 1;
                oldEntry = oldHashes[index];
                // The bits of a hash within oldMask equal its old bucket i, so OR-ing i onto the
                // stored prefix restores the full hash. Example: with oldMask 15, bucket 5 and
                // prefix 0x30, the hash is 0x35; it lands in bucket 21 under newMask 31 and keeps
                // 0x20 as its stored prefix.
                int hash = oldEntry & ~oldMask | i;
                int tableIndex = hash & newMask;
                // Entries are pushed onto the head of their new chain. oldEntry was read before
                // this overwrite, so the loop still follows the old link.
                int newNext = TableUtil.get(newTable, tableIndex);
                TableUtil.set(newTable, tableIndex, next);
                oldHashes[index] = newNext & newMask | hash & ~newMask;
            }
        }

        this.table = newTable;
        this.setTableSize(newMask);
        return newMask;
    }

    /**
     * Finds key through TableUtil.findEntry and, on a hit, returns the old value after
     * moveLastEntry has closed the gap. size is decremented only afterwards because moveLastEntry
     * uses the pre-removal size to locate the last entry.
     */
    private final Object removeEntry(Object key) {
        if (this.isUninitialized()) {
            return NOT_FOUND;
        } else {
            int mask = this.mask();
            Object oldTable = this.table;
            oldTable.getClass();
            int[] oldHashes = this.hashes;
            oldHashes.getClass();
            Object[] oldKeys = this.keys;
            oldKeys.getClass();
            int index = TableUtil
                    .findEntry(key, (Object) null, mask, oldTable, oldHashes, oldKeys, (Object[]) null);
            if (index == -1) {
                return NOT_FOUND;
            } else {
                Object[] oldValues = this.values;
                oldValues.getClass();
                Object oldValue = oldValues[index];
                this.moveLastEntry(index, mask);
                --this.size;
                this.incrementModCount();
                return oldValue;
            }
        }
    }

    /**
     * Stores the bit length of a mask in the low 5 bits and keeps the modification-count bits.
     * Example: mask 15 has bit length 4, so mask() returns 15 again.
     */
    private final void setTableSize(int size) {
        this.metadata = 32 - Integer.numberOfLeadingZeros(size) & 31 | this.metadata & -32;
    }

    /**
     * In array mode the arrays keep their length: only the used slots are zeroed, along with the
     * whole table. In delegate mode, metadata is reset to an expected count based on the
     * delegate's size and the table is nulled, so the next put allocates compact arrays again.
     */
    @Override
    public final void clear() {
        if (!this.isUninitialized()) {
            this.incrementModCount();
            Map delegate = this.delegateMap();
            if (delegate == null) {
                Object[] oldKeys = this.keys;
                oldKeys.getClass();
                Arrays.fill(oldKeys, 0, this.size, (Object) null);
                Object[] oldValues = this.values;
                oldValues.getClass();
                Arrays.fill(oldValues, 0, this.size, (Object) null);
                Object oldTable = this.table;
                oldTable.getClass();
                // Each table array type that can occur is zeroed with its own Arrays.fill
                // overload.
                if (oldTable instanceof byte[]) {
                    Arrays.fill((byte[]) oldTable, (byte) 0);
                } else if (oldTable instanceof short[]) {
                    Arrays.fill((short[]) oldTable, (short) 0);
                } else {
                    Arrays.fill((int[]) oldTable, 0);
                }

                int[] oldHashes = this.hashes;
                oldHashes.getClass();
		        Arrays.fill(oldHashes, 0, this.size, 0);

                this.size = 0;
            } else {
                this.metadata = IntRanges.constrainToRange(this.size(), 3, 1073741823);
                delegate.clear();
                this.table = null;
                this.size = 0;
            }
        }
    }


    @Override
    public final boolean containsKey(Object key) {
        Map delegateMap = this.delegateMap();
        return delegateMap != null ? delegateMap.containsKey(key) : this.indexOf(key) != -1;
    }

    /**
     * A linear scan over values 0 to size - 1, since there is no lookup by value.
     */
    @Override
    public final boolean containsValue(Object value) {
        Map delegateMap = this.delegateMap();
        if (delegateMap == null) {
            int i = 0;

            while (true) {
                if (i >= this.size) {
                    return false;
                }

                Object[] values = this.values;
                values.getClass();
                if (ValueEquality.equal(value, values[i])) {
                    break;
                }

                ++i;
            }

            return true;
        } else {
            return delegateMap.containsValue(value);
        }
    }

    /**
     * The entry, key and values views are each created on first use and cached in a transient
     * field.
     */
    @Override
    public final Set entrySet() {
        Set result = this.entrySetView;
        if (result == null) {
            result = new EntrySetHelper(this);
            this.entrySetView = result;
        }

        return result;
    }
	
    /**
     * Entries occupy indices 0 to size - 1 without gaps, so iteration is a plain count and
     * nextEntryIndex returns -1 past the last entry. In this class these methods run only while
     * the arrays are active.
     */
    final int firstEntryIndex() {
        return this.isEmpty() ? -1 : 0;
    }

    final int nextEntryIndex(int indexL0) {
        return ++indexL0 < this.size ? indexL0 : -1;
    }

    @Override
    public final Object get(Object key) {
        Map delegateMap = this.delegateMap();
        if (delegateMap != null) {
            return delegateMap.get(key);
        } else {
            int index = this.indexOf(key);
            if (index == -1) {
                return null;
            } else {
                Object[] values = this.values;
                values.getClass();
                return values[index];
            }
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * The table field doubles as the delegate: a Map there marks delegate mode.
     */
    final Map delegateMap() {
        Object table = this.table;
        return table instanceof Map ? (Map) table : null;
    }

    @Override
    public final Set keySet() {
        Set result = this.keySetView;
        if (result == null) {
            result = new KeySetHelper(this);
            this.keySetView = result;
        }

        return result;
    }

    /**
     * Adds 32 so the low 5 table-size bits stay untouched.
     */
    final void incrementModCount() {
        this.metadata += 32;
    }

    /**
     * Before allocation, metadata holds the expected entry count, which put reads when it creates
     * the arrays.
     */
    final void initialize(int expectedSize) {
        this.metadata = IntRanges.constrainToRange(12, 1, 1073741823);
    }

    /**
     * Moves the entry at size() - 1 into dstIndex and repoints the link that referred to it,
     * either the bucket head or a predecessor's link bits, from size() to dstIndex + 1. It must
     * run before size is decremented. When dstIndex is already the last index, its slots are
     * simply cleared.
     */
    final void moveLastEntry(int dstIndex, int mask) {
        Object oldTable = this.table;
        oldTable.getClass();
        int[] oldHashes = this.hashes;
        oldHashes.getClass();
        Object[] oldKeys = this.keys;
        oldKeys.getClass();
        Object[] oldValues = this.values;
        oldValues.getClass();
        int currentSize = this.size();
        int srcIndex = currentSize - 1;
        if (dstIndex < srcIndex) {
            Object keyToMove = oldKeys[srcIndex];
            oldKeys[dstIndex] = keyToMove;
            oldValues[dstIndex] = oldValues[srcIndex];
            oldKeys[srcIndex] = null;
            oldValues[srcIndex] = null;
            oldHashes[dstIndex] = oldHashes[srcIndex];
            oldHashes[srcIndex] = 0;
            int tableIndex = HashUtil.hash(keyToMove) & mask;
            int next = TableUtil.get(oldTable, tableIndex);
            // The head holds 1-based indices, so the last entry is referenced as currentSize.
            if (next == currentSize) {
                TableUtil.set(oldTable, tableIndex, dstIndex + 1);
            } else {
                // walk the bucket chain to the entry that points at the moved one
                int entryIndex;
                int entry;
                do {
                    entryIndex = next - 1;
                    entry = oldHashes[entryIndex];
                    next = entry & mask;
                } while (next != currentSize);

                // Only the link bits are rewritten; the predecessor's hash prefix is kept.
                oldHashes[entryIndex] = dstIndex + 1 & mask | entry & ~mask;
            }
        } else {
            oldKeys[dstIndex] = null;
            oldValues[dstIndex] = null;
            oldHashes[dstIndex] = 0;
        }

    }

    final boolean isUninitialized() {
        return this.table == null;
    }

    /**
     * Returns the previous value for key, or null. New entries go at index size and are linked at
     * the tail of their bucket chain; replacing a value does not touch the modification count.
     */
    @Override
    public final Object put(Object key, Object value) {
        if (this.isUninitialized()) {
            Checks.checkState(this.isUninitialized(), "Arrays already allocated");
            // Example of the first allocation: metadata 12 gives minCapacity 13 and highestOneBit
            // 8, which doubles to 16 because 13 > 8. The table gets 16 slots (mask 15) and the
            // arrays get 12.
            int expectedSize = this.metadata;
            int minCapacity = Math.max(expectedSize + 1, 2);
            int tableSize = Integer.highestOneBit(minCapacity);
            if (minCapacity > (int) (double) tableSize) {
                tableSize += tableSize;
                if (tableSize <= 0) {
                    tableSize = 1073741824;
                }
            }

            int capacity = Math.max(4, tableSize);
            this.table = TableUtil.create(capacity);
            this.setTableSize(capacity - 1);
            this.hashes = new int[expectedSize];
            this.keys = new Object[expectedSize];
            this.values = new Object[expectedSize];
        }

        Map delegate = this.delegateMap();
        if (delegate == null) {
            int[] oldHashes = this.hashes;
            oldHashes.getClass();
            Object[] oldKeys = this.keys;
            oldKeys.getClass();
            Object[] oldValues = this.values;
            oldValues.getClass();
            int newEntryIndex = this.size;
            int newSize = newEntryIndex + 1;
            int hash = HashUtil.hash(key);
            int mask = this.mask();
            int tableIndex = hash & mask;
            Object oldTable = this.table;
            oldTable.getClass();
            int next = TableUtil.get(oldTable, tableIndex);
            if (next != 0) {
                int hashPrefix = ~mask;
                int keyHashPrefix = hash & hashPrefix;
                // Counts the entries already in this chain; at 9 or more the map switches to
                // delegate mode.
                int bucketLength = 0;

                while (true) {
                    next--;
                    int entry = oldHashes[next];
                    int entryHashPrefix = entry & hashPrefix;
                    if (entryHashPrefix == keyHashPrefix && ValueEquality.equal(key, oldKeys[next])) {
                        Object oldValue = oldValues[next];
                        oldValues[next] = value;
                        return oldValue;
                    }

                    int entryNext = entry & mask;
                    ++bucketLength;
                    if (entryNext == 0) {
                        if (bucketLength >= 9) {
                            // too many collisions in one bucket: switch to a LinkedHashMap delegate
                            int delegateCapacity = this.mask() + 1;
                            Map newDelegate = new LinkedHashMap(delegateCapacity, 1.0F);

                            for (int i = this.firstEntryIndex(); i >= 0; i = this.nextEntryIndex(i)) {
                                Object[] currentKeys = this.keys;
                                currentKeys.getClass();
                                Object currentKey = currentKeys[i];
                                Object[] currentValues = this.values;
                                currentValues.getClass();
                                newDelegate.put(currentKey, currentValues[i]);
                            }

                            this.table = newDelegate;
                            this.hashes = null;
                            this.keys = null;
                            this.values = null;
                            this.incrementModCount();
                            return newDelegate.put(key, value);
                        }

                        // A link must fit within the mask bits, so the entry count may not exceed
                        // mask. Inserting entry mask + 1 forces a resize first, and the resize
                        // also links the new entry.
                        if (newSize > mask) {
                            mask = this.resizeTable(mask, TableUtil.capacityFor(mask), hash, newEntryIndex);
                            break;
                        }

                        // Appends the new entry at the tail by storing its 1-based index, newSize,
                        // in the last entry's link bits.
                        oldHashes[next] = newSize & mask | entryHashPrefix;
                        break;
                    }

                    next = entryNext;
                }
            } else if (newSize > mask) {
                // Resizing here also places the new entry at the head of its empty bucket.
                mask = this.resizeTable(mask, TableUtil.capacityFor(mask), hash, newEntryIndex);
            } else {
                Object currentTable = this.table;
                currentTable.getClass();
                // Empty bucket: the new entry becomes the head.
                TableUtil.set(currentTable, tableIndex, newSize);
            }

            int[] currentHashes = this.hashes;
            currentHashes.getClass();
            int length = currentHashes.length;
            if (newSize > length) {
                // Grows by about half, forced odd and capped. Example: length 12 becomes 12 + 6 =
                // 18, then 18 | 1 = 19.
                int newLength = Math.min(1073741823, Math.max(1, length >>> 1) + length | 1);
                if (newLength != length) {
                    int[] hashesToCopy = this.hashes;
                    hashesToCopy.getClass();
                    this.hashes = Arrays.copyOf(hashesToCopy, newLength);
                    Object[] keysToCopy = this.keys;
                    keysToCopy.getClass();
                    this.keys = Arrays.copyOf(keysToCopy, newLength);
                    Object[] valuesToCopy = this.values;
                    valuesToCopy.getClass();
                    this.values = Arrays.copyOf(valuesToCopy, newLength);
                }
            }

            // mask may have changed in resizeTable, so the prefix is taken from the current mask.
            // The zero link bits mark the new entry as the end of its chain.
            int entryHash = ~mask & hash;
            int[] newHashes = this.hashes;
            newHashes.getClass();
            newHashes[newEntryIndex] = entryHash;
            Object[] newKeys = this.keys;
            newKeys.getClass();
            newKeys[newEntryIndex] = key;
            Object[] newValues = this.values;
            newValues.getClass();
            newValues[newEntryIndex] = value;
            this.size = newSize;
            this.incrementModCount();
            return null;
        } else {
            return delegate.put(key, value);
        }
    }

    @Override
    public final Object remove(Object key) {
        Map delegateMap = this.delegateMap();
        if (delegateMap != null) {
            return delegateMap.remove(key);
        } else {
            Object value = this.removeEntry(key);
            // NOT_FOUND is mapped back to null, so removing a null value and missing the key
            // return the same result.
            return value == NOT_FOUND ? null : value;
        }
    }

    @Override
    public final int size() {
        Map delegateMap = this.delegateMap();
        return delegateMap != null ? delegateMap.size() : this.size;
    }

    @Override
    public final Collection values() {
        Collection result = this.valuesView;
        if (result == null) {
            result = new ValuesHelper(this);
            this.valuesView = result;
        }

        return result;
    }

    /**
     * Writes the entry count followed by each key and value.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The table and arrays are transient, so the count and pairs are written by hand after the
        // default fields.
        stream.defaultWriteObject();
        stream.writeInt(this.size());
        Map delegate = this.delegateMap();
        if (delegate != null) {
            for (Object o : delegate.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                stream.writeObject(entry.getKey());
                stream.writeObject(entry.getValue());
            }
        } else {
            for (int i = this.firstEntryIndex(); i >= 0; i = this.nextEntryIndex(i)) {
                stream.writeObject(this.keys[i]);
                stream.writeObject(this.values[i]);
            }
        }
    }

    /**
     * Transient fields come back null, leaving the map uninitialized. Metadata is reset, and each
     * pair is reinserted through put, which rebuilds the table.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        int elementCount = stream.readInt();
        this.initialize(elementCount);
        for (int i = 0; i < elementCount; i++) {
            Object key = stream.readObject();
            Object value = stream.readObject();
            this.put(key, value);
        }
    }

	/**
	 * Package-level accessors that give other classes in this package access to private state and
	 * operations.
	 */
	static int metadataOf(CompactHashMap map){ return map.metadata; }
	static int sizeOf(CompactHashMap map){ return map.size; }
	static int maskOf(CompactHashMap map){ return map.mask(); }
	static int indexOfIn(CompactHashMap map,Object key){ return map.indexOf(key); }
	static Object removeEntryFrom(CompactHashMap map,Object key){ return map.removeEntry(key); }
	static Object tableOf(CompactHashMap map){ Object table = map.table; table.getClass(); return table; }
	static Object sentinel(){ return NOT_FOUND; }
	static void setSizeOf(CompactHashMap map,int size){ map.size = size; }
}
