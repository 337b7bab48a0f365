/*
 * Holds distinct entries, compared by identity, in the first count slots of entries; every slot
 * after them is null. add grows the array to 2n+1 when it is full. remove shifts the later entries
 * left and nulls the freed last slot, so toArray readers can stop at the first null.
 */
package unnamed;

/**
 * A small list of commands, each held once. toArray gives the backing array, where a null entry
 * ends the list.
 */
public class CommandList {
    private Object[] entries;
    private int count;

    public CommandList(int capacity) {
        // At least one slot, so the first growth step, 2n+1, always enlarges the array.
        entries = new Object[capacity < 1 ? 1 : capacity];
    }

    public void add(Object entry) {
        if (contains(entry)) {
            return;
        }
        if (count == entries.length) {
            // For example, a full array of 4 grows to 9.
            Object[] larger = new Object[count * 2 + 1];
            System.arraycopy(entries, 0, larger, 0, count);
            entries = larger;
        }
        entries[count++] = entry;
    }

    public void remove(Object entry) {
        for (int i = 0; i < count; i++) {
            if (entries[i] == entry) {
                System.arraycopy(entries, i + 1, entries, i, count - i - 1);
                entries[--count] = null;
                return;
            }
        }
    }

    public boolean contains(Object entry) {
        for (int i = 0; i < count; i++) {
            if (entries[i] == entry) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return count;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            entries[i] = null;
        }
        count = 0;
    }

    public Object[] toArray() {
        return entries;
    }
}
