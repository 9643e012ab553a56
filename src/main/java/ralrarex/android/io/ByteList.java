/*
 * add, push and insert all go through insert, which doubles the backing array when it is full;
 * pop, removeAt and truncate set each freed slot back to null.
 */
package ralrarex.android.io;

/**
 * Growable list of objects; size and items are read directly by the callers.
 */
public final class ByteList {
  public int size;
  public Object[] items = new Object[8];

  public final void add(final Object item) {
    insert(item, size);
  }

  public final void push(final Object item) {
    insert(item, size);
  }

  public final Object pop() {
    Object item = items[--size];
    items[size] = null;
    return item;
  }

  public final void insert(final Object item, final int index) {
    if (size == items.length) {
      // Capacity doubles, so 8 slots grow to 16, then 32.
      Object[] grown = new Object[size * 2];
      System.arraycopy(items, 0, grown, 0, size);
      items = grown;
    }
    // Shifts the items from index up one place; when index equals size nothing moves, so add and
    // push append.
    System.arraycopy(items, index, items, index + 1, size - index);
    items[index] = item;
    size++;
  }

  public final boolean contains(final Object item) {
    for (int i = 0; i < size; i++) {
      // Compares references with ==, not equals.
      if (items[i] == item) {
        return true;
      }
    }
    return false;
  }

  public final void removeAt(final int index) {
    System.arraycopy(items, index + 1, items, index, size - index - 1);
    items[--size] = null;
  }

  public final void truncate(final int length) {
    while (size > length) {
      items[--size] = null;
    }
  }

  public final void clear() {
    truncate(0);
  }
}
