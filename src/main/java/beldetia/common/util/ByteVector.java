package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The dynamically growing byte array implementation for holding byte data with vector like semantics
 * (the original capacity is 10, then the capacity is increased with 50% and so on).
 * A byte vector instance automatically grows to hold more data item.
 */
public final class ByteVector implements Cloneable, Serializable {

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = -1393815508326465236L;

  private static final int NOT_FOUND_INDEX = -1;

  private static final int DEFAULT_INITIAL_CAPACITY = 10;
  /**
   * Growth example: capacity 10 becomes 15, then 22 (22.5 truncated), then 33. A larger
   * minCapacity takes precedence.
   */
  private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

  /**
   * Only the first size entries are valid. Slots from size up to data.length are spare and may
   * still hold old bytes after remove, clear or a shrinking setSize.
   */
  private byte[] data;

  /**
   * Number of actual items in this byte vector.
   */
  private int size;

  /**
   * Default constructor.
   */
  public ByteVector() {
    this(DEFAULT_INITIAL_CAPACITY);
  }

  /**
   * Constructor to specify the initial capacity of the ByteVector.
   *
   * @param initialCapacity number of elements to allocate as the initial capacity of the ByteVector.
   * @throws IllegalArgumentException if initialCapacity is negative.
   */
  public ByteVector(final int initialCapacity) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
    }

    data = new byte[initialCapacity];
  }

  /**
   * Copy constructor to copy an arbitrary array of bytes into newly created ByteVector.
   * The size of the new ByteVector will correspond to the length of the given array.
   *
   * @param array array to make a copy of.
   */
  public ByteVector(final byte[] array) {
    // Copies the caller's array, so later changes to it do not affect this vector. A null array
    // throws NullPointerException.
    data = Arrays.copyOf(array, array.length);
    size = array.length;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    // The class is final, so this test gives the same result as instanceof.
    if (getClass() != obj.getClass()) {
      return false;
    }

    ByteVector other = (ByteVector) obj;

    // Both objects must have the same size.
    if (size != other.size) {
      return false;
    }

    // Only the first size bytes are compared. Capacity and spare slots never affect equality.
    for (int i = 0; i < size; i++) {
      if (data[i] != other.data[i]) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;

    for (int i = 0; i < size; i++) {
      // Uses the same recurrence as Arrays.hashCode over the first size bytes, so equal vectors
      // hash equally whatever their capacity.
      result = 31 * result + data[i];
    }

    return result;
  }

  /**
   * Returns the internal buffer size (not number of stored elements).
   *
   * @return the current capacity of this ByteVector instance.
   */
  public int capacity() {
    return data.length;
  }

  /**
   * Returns the number of elements stored by this byte vector. Note that this number could differ from the number
   * provided by {@link #capacity()} already.
   *
   * @return the current size of this ByteVector instance.
   */
  public int size() {
    return size;
  }

  /**
   * Tests whether this ByteVector is empty.
   *
   * @return true if this vector is empty, i.e. the size is zero.
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Sets the size of this ByteVector.
   * The new size's value will be the maximum of zero and newSize. When the current size is less than newSize,
   * the additional items will be zero,
   * however if newSize is less than the current size, then the content is truncated to the specified size.
   *
   * @param newSize new size of this ByteVector instance.
   */
  public void setSize(int newSize) {
    // A negative size is treated as 0.
    newSize = Math.max(0, newSize);

    // The new slots must be zeroed because they may hold old bytes left by earlier removes or
    // shrinks.
    if (newSize > size) {
      // Growing: ensure the new capacity if necessary.
      ensureCapacity(newSize);

      // Fill up the extra items.
      Arrays.fill(data, size, newSize, (byte) 0);
    }

    size = newSize;
  }

  /**
   * Trims the storage capacity to the size of this instance. An application can use this operation to minimize
   * the storage of a ByteVector instance.
   */
  public void trimToSize() {
    if (data.length > size) {
      // toArray returns an exact-size copy, so capacity equals size afterwards.
      data = toArray();
    }
  }

  /**
   * Ensures that the ByteVector data storage can hold at least the requested amount of data.
   * If the current capacity is less than requested one, then the internal array is reallocated.
   *
   * @param minCapacity minimum required size to hold data.
   */
  public void ensureCapacity(final int minCapacity) {
    if (minCapacity > data.length) {
      // Example: capacity 10 and minCapacity 11 give 15. From capacity 0, 0 * 1.5 is 0, so
      // minCapacity alone decides the new size.
      int newCapacity = Math.max((int) (data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
      data = Arrays.copyOf(data, newCapacity);
    }
  }

  /**
   * Returns the item at the specified index.
   * The index must be less than the number of data item stored in this vector.
   *
   * @param index index of the item to return.
   * @return the item at the specified index.
   * @throws IndexOutOfBoundsException if the specified index is greater than {@code size() - 1}.
   */
  public byte get(final int index) {
    // Only the upper bound is checked here. A negative index fails at the array access with
    // ArrayIndexOutOfBoundsException, which is an IndexOutOfBoundsException.
    if (index >= size) {
      throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
    }

    return data[index];
  }

  /**
   * Sets the element at the specified position in this vector to the specified object. The previous item there is
   * simply overwritten.
   *
   * @param index index of the element to change.
   * @param value replacement value.
   * @throws IndexOutOfBoundsException if the specified index is greater than {#code size()-1}.
   */
  public void set(final int index, final byte value) {
    if (index >= size) {
      throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
    }

    data[index] = value;
  }

  /**
   * Returns the first element of this byte vector. The methods throws a {@link NoSuchElementException}
   * if this vector is empty.
   *
   * @return the first element of this byte vector.
   * @throws NoSuchElementException if this vector is empty.
   */
  public byte firstElement() {
    if (size == 0) {
      throw new NoSuchElementException("The vector is empty.");
    }

    return data[0];
  }

  /**
   * Returns the last element of this byte vector. The methods throws a {@link NoSuchElementException}
   * if this vector is empty.
   *
   * @return the last element of this byte vector.
   * @throws NoSuchElementException if this vector is empty.
   */
  public byte lastElement() {
    if (size == 0) {
      throw new NoSuchElementException("The vector is empty.");
    }

    return data[size - 1];
  }

  /**
   * Appends the specified value to the end of this ByteVector instance. This method is similar to add(size(), value)
   * as every item is appended at the end of this vector.
   *
   * @param value item to add to the end of this vector.
   */
  public void add(final byte value) {

    // Ensure the capacity of the underlying storage where size as the index of the first empty location
    final int newCount = size + 1;
    // This pre-check only skips the call; ensureCapacity repeats the same test.
    if (newCount > data.length) {
      ensureCapacity(newCount);
    }

    data[size++] = value;
  }

  /**
   * Inserts the specified byte at the specified position in this byte vector. Shifts the element currently at that
   * position (if any) and any subsequent items to the vector is in specified index. The size of the byte vector
   * is increased with 1.
   *
   * @param index index at which the specified byte is to be inserted
   * @param value value to be inserted
   * @throws IndexOutOfBoundsException if the specified index is greater than {#code size()}.
   */
  public void add(final int index, final byte value) {

    // It is allowed to push value to the end of the vector
    if (index > size) {
      throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
    }

    // Capacity must be ensured before the shift, because the shift writes one slot past the
    // current size.
    ensureCapacity(size + 1);

    // Shift those items which are after the insertion point
    System.arraycopy(data, index, data, index + 1, size - index);

    data[index] = value;

    size++;
  }

  /**
   * Appends all items in the specified byte vector to the end the vector, in the order that they appear in the
   * specified vector.
   *
   * @param other byte vector containing elements to add to this vector.
   * @return <tt>true</tt> if this vector changed as a result of the call.
   */
  public boolean addAll(final ByteVector other) {
    if (other == null) {
      throw new IllegalArgumentException("The input should not be null.");
    }

    // Passes other.size, not other.data.length, so the other vector's spare slots are never
    // copied. Adding a vector to itself copies its size bytes once.
    return addElements(other.data, 0, other.size);
  }

  /**
   * Appends all items in the specified raw byte array to the end the vector.
   *
   * @param array byte array containing elements to add to this vector.
   * @return <tt>true</tt> if this vector changed as a result of the call.
   */
  public boolean addAll(final byte[] array) {
    if (array == null) {
      throw new IllegalArgumentException("The input array should not be null.");
    }

    return addElements(array, 0, array.length);
  }

  /**
   * Appends the specified items (the range defined by <code>offset</code> and <code>length</code>) to the
   * end of the vector. The number of the appended items is based on the given length value. If the
   * <code>offset + length</code> is greater than the size of the array, then we simply ignore the extra values.
   *
   * @param array  byte array containing elements to add to this vector.
   * @param offset start offset of the vector elements to append.
   * @param length number of elements to append.
   * @return <tt>true</tt> if this vector changed as a result of the call.
   */
  public boolean addElements(final byte[] array, final int offset, final int length) {
    // The range is clipped at the array end. Example: offset 2 and length 10 on a 5-byte array
    // append 3 bytes.
    int endIndex = Math.min(offset + length, array.length);
    final int numOfAdded = endIndex - offset;

    ensureCapacity(size + numOfAdded);

    System.arraycopy(array, offset, data, size, numOfAdded);

    size += numOfAdded;

    // Returns false when nothing was appended, for example when the source is empty.
    return numOfAdded > 0;
  }

  /**
   * Removes the item at the specified position in this Vector instance. Shifts any subsequent items to the left (subtracts
   * one from their indices). The size of the vector is reduced by one.
   *
   * @param index the index of the item to be removed.
   * @return the item that was removed from the list.
   * @throws IndexOutOfBoundsException if index is out of range (index < 0 || index >= size()).
   */
  public byte remove(final int index) {
    // get validates the index before anything is shifted, so an invalid index leaves the vector
    // unchanged.
    final byte old = get(index);

    int numToMove = size - index - 1;
    if (numToMove > 0) {
      // Shifts the tail left by one. The old last slot keeps its byte but now lies beyond size.
      System.arraycopy(data, index + 1, data, index, numToMove);
    }

    size--;

    return old;
  }

  /**
   * Removes the last element in this byte vector. Same as remove(size()-1).
   * The size of the vector is reduced by one.
   *
   * @return the item that was removed as the last element.
   * @throws IndexOutOfBoundsException if the vector is empty.
   */
  public byte removeLast() {
    // On an empty vector this becomes remove(-1), which throws before size changes.
    return remove(size - 1);
  }

  /**
   * Removes the first occurrence of specified value in this byte vector.
   *
   * @param value value object whose first occurrence is to be removed.
   * @return true if the value existed and has been removed, false otherwise.
   */
  public boolean removeElement(final byte value) {
    final int index = indexOf(value);
    if (index >= 0) {
      remove(index);

      return true;
    }

    return false;
  }

  /**
   * Removes all of the byte elements from this vector. The size of the vector will be zero when this call returns.
   */
  public void clear() {
    // Only size is reset. Capacity and the old bytes remain, and setSize zeroes them again when it
    // grows.
    size = 0;
  }

  /**
   * Fills this byte vector with the specified value. This operation changes neither the capacity nor the size of
   * this vector.
   *
   * @param value the value to be stored in all elements of the vector.
   */
  public void fill(final byte value) {
    Arrays.fill(data, 0, size, value);
  }

  /**
   * Indicates whether the specified value is a component of this vector.
   *
   * @param value a value object to be checked if it occurs in this vector.
   * @return <code>true</code> if the value occurs as a component of this vector;
   * <code>false</code> otherwise.
   */
  public boolean contains(final byte value) {
    return indexOf(value, 0) >= 0;
  }

  /**
   * Returns the _first_ index of specified byte value. This method indicates whether the specified value is a component of this vector.
   *
   * @param value a value object to be checked.
   * @return Returns the index of the specified value if it occurs; -1 otherwise. It is by design that if there are
   * more than one occurrences, then the smallest index will be returned.
   */
  public int indexOf(final byte value) {
    return indexOf(value, 0);
  }

  /**
   * Returns the _first_ index of specified byte value after a given offset.
   *
   * @param value  a value object to be checked.
   * @param offset start element index to perform the specified search.
   * @return Returns the index of the specified value if it occurs; -1 otherwise. It is by design that if there are
   * more than one occurrences, then the smallest index will be returned.
   */
  public int indexOf(final byte value, final int offset) {
    // A negative offset is treated as 0.
    for (int i = Math.max(0, offset); i < size; i++) {
      if (value == data[i]) {
        return i;
      }
    }

    return NOT_FOUND_INDEX;
  }

  /**
   * Return the index of the specified byte element or {@code -1} if the element was not found. The binary search
   * is implemented using {@link Arrays#binarySearch(byte[], int, int, byte)} method, so the byte vector must
   * be sorted to search for elements with a binary search.
   *
   * @param key element to search for.
   * @return the index (zero-based) of the specified element or {@code -1} if the element was not found.
   */
  public int indexOfWithBinarySearch(final byte key) {
    // The result is undefined for an unsorted vector. With duplicates, any matching index may be
    // returned. Negative insertion points are all mapped to -1.
    final int idx = Arrays.binarySearch(data, 0, size, key);

    return idx >= 0 ? idx : NOT_FOUND_INDEX;
  }

  /**
   * Returns the index of the _last_ occurrence of specified byte value.
   *
   * @param value a value object to be checked.
   * @return Returns the index of the specified value if it occurs; -1 otherwise. It is by design that if there are
   * more than one occurrences, then the largest index will be returned.
   */
  public int lastIndexOf(final byte value) {
    return lastIndexOf(value, size - 1);
  }

  /**
   * Returns the index of the _last_ occurrence of specified byte value.
   *
   * @param value  a value object to be checked.
   * @param offset element index to start search of the specified value.
   * @return Returns the index of the specified value if it occurs; -1 otherwise. It is by design that if there are
   * more than one occurrences, then the largest index will be returned.
   */
  public int lastIndexOf(final byte value, final int offset) {
    // An offset past the last element is clamped to size - 1. A negative offset returns -1 without
    // searching.
    for (int i = Math.min(offset, size() - 1); i >= 0; i--) {
      if (value == data[i]) {
        return i;
      }
    }

    return NOT_FOUND_INDEX;
  }

  /**
   * Returns the number of occurrences of a given byte.
   *
   * @param value a value object to be checked.
   * @return the number of occurrences of a given byte.
   */
  public int count(final byte value) {
    int count = 0;

    for (int i = 0; i < size; i++) {
      if (data[i] == value) {
        count++;
      }
    }

    return count;
  }

  /**
   * Sorts the byte vector in an ascending, numerical order.
   */
  public void sort() {
    // Bytes are signed, so the order runs from -128 to 127.
    Arrays.sort(this.data, 0, size);
  }

  /**
   * Reverses the order of the elements in the current byte vector.
   */
  public void reverse() {
    // Swaps i with size - 1 - i for every i below size / 2. Example: size 5 swaps 1 with 3, then 0
    // with 4, and the middle element stays in place.
    int i = this.size / 2;
    while (--i >= 0) {
      int j = this.size - 1 - i;
      swap(this.data, i, j);
    }
  }

  /**
   * Swap two elements in an array.
   *
   * @param array the array from which two of the elements are being swapped.
   * @param i     the index of the first element.
   * @param j     the index of the second element.
   */
  private static void swap(final byte[] array, final int i, final int j) {
    final byte t = array[i];
    array[i] = array[j];
    array[j] = t;
  }

  /**
   * Creates a copy of this
   *
   * @return the copy of this
   */
  @Override
  public ByteVector clone() {
    ByteVector other;
    try {
      other = (ByteVector) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }

    // super.clone would share the data array, so the clone gets its own copy. The copy is trimmed,
    // so the clone's capacity equals its size.
    other.data = Arrays.copyOf(data, size);
    return other;
  }

  /**
   * Returns a copy of the stored elements.
   *
   * @return a new array holding the stored elements.
   */
  public byte[] toArray() {
    return Arrays.copyOf(data, size);
  }

  /**
   * @return a new array containing the specified range from the underlying byte vector.
   */
  public byte[] copyOfRange(int from, int to) {
    // The range is read from the internal buffer, so it is not limited to size.
    return Arrays.copyOfRange(data, from, to);
  }

  /**
   * Returns a string representation of this byte vector.
   *
   * @return a string representation of the object which is a list-type representation of the byte values.
   */
  @Override
  public String toString() {

    // Check special cases of small arrays.
    if (size == 0) {
      return "[]";
    } else if (size == 1) {
      return "[" + get(0) + "]";
    }

    // Create the string builder with the best initial capacity, knowing that single bytes
    // are at most 3 character long.
    final StringBuilder result = new StringBuilder(size * 3);
    result.append('[');
    result.append(get(0));

    for (int i = 1; i < size; i++) {
      result.append(',');
      result.append(get(i));
    }

    result.append(']');

    return result.toString();
  }

  /**
   * Returns an unmodifiable view of this byte vector. Query operations on the returned List "read through"(dynamical) to the byte vector. an unmodifiable view of this byte vector
   */
  public List<Byte> asUnmodifiableList() {
    // The view reads through on every call, so it reflects later changes. Modifying methods
    // inherited from AbstractList throw UnsupportedOperationException.
    return new AbstractList<Byte>() {
      @Override
      public Byte get(final int index) {
        // The index is checked by ByteVector.get, and each byte is boxed to Byte.
        return ByteVector.this.get(index);
      }

      @Override
      public int size() {
        return ByteVector.this.size();
      }
    };
  }

}
