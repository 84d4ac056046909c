package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Varying size array of <code>short</code> primitives. Its implementation
 * has limitated functionality compared to similar
 * {@link java.util.List List} classes. Methods not collected here can be
 * invoked via the result of {@link #asUnmodifiableList()}.
 *
 *
 */
public final class ShortVector implements Cloneable, Serializable{

    private static final long serialVersionUID = 8407562362886825374L;
    private static final int NOT_FOUND_INDEX = -1;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    /**
     * Growth multiplier used by ensureCapacity: a full vector of 10 grows to 15, then to 22 (22.5
     * truncated), then to 33.
     */
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    /**
     * Only slots [0, size) are elements. The rest is spare capacity and may still hold stale
     * values left by remove, clear or a shrinking setSize, so every read and comparison is bounded
     * by size, never by data.length.
     */
    private short[] data;
    private int size;


    /**
     * Constructs an empty vector with capacity 10.
     */
    public ShortVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }


    /**
     * Constructs an empty vector with given capacity.
     */
    public ShortVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        // size stays 0; only capacity is reserved.
        data = new short[initialCapacity];
    }

    /**
     * Constructs a vector using the given array.
     */
    public ShortVector(short[] array) {
        // Copies the argument, so later changes to the caller's array do not affect this vector. A
        // null array throws NullPointerException.
        data = Arrays.copyOf(array, array.length);
        size = array.length;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShortVector other = (ShortVector) obj;
        if (size != other.size) {
            return false;
        }

        // Compares only the first size slots, so vectors with equal contents but different
        // capacities are equal.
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
            // Adding the short value directly matches Short.hashCode, so the result equals
            // asUnmodifiableList().hashCode() for the same contents.
            result = 31 * result + data[i];
        }
        return result;
    }


    /**
     * Returns the current capacity of the vector.
     */
    public int capacity() {
        return data.length;
    }


    /**
     * Returns the number of elements in the vector.
     */
    public int size() {
        return size;
    }


    /**
     * Returns <code>true</code> if the vector is empty.
     */
    public boolean isEmpty() {
        return size == 0;
    }


    /**
     * Sets the size of this vector. If the new size is greater than the current size, new <code>0</code> items are added to the end of the vector. If the new size is lesser than the current size, all components at index <code>newSize</code> and greater are discarded.
     *
     * @param newSize the new size of this vector
     */
    public void setSize(int newSize) {
        // A negative size is clamped to 0 rather than rejected.
        newSize = Math.max(0, newSize);
        if (newSize > size) {
            ensureCapacity(newSize);
            // Zeroing is needed because the newly exposed slots may hold stale values. The cast
            // selects the short[] overload of Arrays.fill.
            Arrays.fill(data, size, newSize, (short) 0);
        }
        size = newSize;
    }


    /**
     * Trims the capacity of this vector to its size.
     */
    public void trimToSize() {
        if (data.length > size) {
            // toArray returns an exact-size copy, so capacity becomes size. An empty vector ends
            // with a zero-length array.
            data = toArray();
        }
    }


    /**
     * Increases the capacity of this vector, if necessary, to ensure that it can hold at least the number of components specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > data.length) {
            // Grows by at least half the current capacity, so repeated add calls cost amortized
            // constant time. minCapacity wins when larger, which also covers capacity 0, where the
            // factor alone would give 0.
            int newCapacity = Math.max((int) (data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }


    /**
     * Returns the element at the specified position in this vector.
     *
     * @param index index of the element to return
     * @return object at the specified index
     */
    public short get(int index) {
        // Only the upper bound is checked here. A negative index fails at the array access with
        // ArrayIndexOutOfBoundsException, itself an IndexOutOfBoundsException.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }
        return data[index];
    }


    /**
     * Sets the component at the specified index of this vector to the specified object. The previous component at that position is discarded.
     *
     * @param index index of the element to replace
     * @param value element to be stored at the specified position
     */
    public void set(int index, short value) {
        // As in get, a negative index is rejected by the array access itself.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }
        data[index] = value;
    }


    /**
     * Returns the first element of the vector, if exists.
     *
     * @return The first element of the vector
     *
     * @throws NoSuchElementException if the vector is empty
     */
    public short firstElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[0];
    }


    /**
     * Returns the last element of the vector, if exists.
     *
     * @return The last element of the vector
     *
     * @throws NoSuchElementException if the vector is empty
     */
    public short lastElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[size - 1];
    }


    /**
     * Adds an element to the end of the vector.
     *
     * @param value The object to be added
     */
    public void add(short value){
        int newCount = size + 1;
        if (newCount > data.length) {
            ensureCapacity(newCount);
        }
        data[size++] = value;
    }


    /**
     * Inserts an element into the vector.
     *
     * @param index location to insert desired value
     * @param value desired value to be inserted into the vector
     *
     * @throws IndexOutOfBoundsException If the index is greater than the size of the vector.
     */
    public void add(int index, short value) {
        // index == size is allowed and appends.
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }

        ensureCapacity(size + 1);
        // System.arraycopy handles the overlapping ranges correctly, shifting [index, size) one
        // slot right. The copy length is 0 when appending.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }


    /**
     * Concatenates the elements of another vector at the end of this vector.
     *
     * @param other The vector to be concatenated
     *
     * @return <code>true</code> if it has been changed
     *
     * @see #addAll(short[])
     */
    public boolean addAll(ShortVector other) {
        if (other == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // Only the first other.size slots are copied, never other's spare capacity. Passing this
        // vector itself doubles its contents.
        return addElements(other.data, 0, other.size);
    }


    /**
     * Concatenates the elements of an array at the end of this vector.
     *
     * @param array The array to be concatenated
     *
     * @return <code>true</code> if it has been changed
     *
     * @see #addAll(ShortVector)
     */
    public boolean addAll(short[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The input array should not be null.");
        }
        return addElements(array, 0, array.length);
    }


    /**
     * Concatenates elements of the given array (or part of it) at the end of this vector.
     *
     * @param array The array containing the elements
     * @param offset The start index
     * @param length The number of elements to add
     *
     * @return <code>true</code> if it has been changed
     *
     * @see #addAll(short[])
     * @see #addAll(ShortVector)
     */
    public boolean addElements(short[] array, int offset, int length) {
        // The length is capped at the end of the array: offset 2 and length 10 on a 5-element
        // array add 3 elements. Returns false when nothing was added.
        int endIndex = Math.min(offset + length, array.length);
        int numOfAdded = endIndex - offset;
        // Capacity is ensured before size changes, so a failing copy leaves size untouched.
        ensureCapacity(size + numOfAdded);
        System.arraycopy(array, offset, data, size, numOfAdded);
        size += numOfAdded;
        return numOfAdded > 0;
    }


    /**
     * Removes the element at the specified position in this vector.
     *
     * @param index Position of the element that is to be removed from the vector
     * @return The previous element
     *
     * @throws IndexOutOfBoundsException If the index is greater than the size of the vector.
     */
    public short remove(int index) {
        // get performs the bounds check before anything is shifted, so an invalid index leaves the
        // vector unchanged.
        short old = get(index);
        // Removing the last element needs no shift; the removed value stays in the spare slot past
        // size.
        int numToMove = size - index - 1;
        if (numToMove > 0) {
            System.arraycopy(data, index + 1, data, index, numToMove);
        }
        size--;
        return old;
    }


    /**
     * Removes the last element in this vector.
     *
     * @throws IndexOutOfBoundsException If no component exist at the index.
     */
    public short removeLast() {
        // On an empty vector this calls remove(-1), which throws ArrayIndexOutOfBoundsException
        // rather than NoSuchElementException.
        return remove(size - 1);
    }


    /**
     * Removes the first occurrence of the specified element in this vector, if it is present.
     *
     * @param value The object to be removed
     *
     * @return <code>true</code> if the vector contained the specified element, <code>false</code> otherwise
     */
    public boolean removeElement(short value) {
        int index = indexOf(value);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }


    /**
     * Removes all of the elements from this vector. The <code>capacity</code> is untouched.
     */
    public void clear() {
        // Elements are not zeroed; setSize zeroes slots again when it grows.
        size = 0;
    }


    /**
     * Fills up the vector with the given value.
     */
    public void fill(short value) {
        Arrays.fill(data, 0, size, value);
    }


    /**
     * Returns <code>true</code> if this vector contains the specified element.
     *
     * @param value The object to be searched for
     *
     * @return <code>true</code> if containing, <code>false</code> otherwise
     */
    public boolean contains(short value) {
        return indexOf(value, 0) >= 0;
    }


    /**
     * Returns the index of the first occurrence of the specified element in this vector.
     *
     * @param value The object to be searched for
     *
     * @return the index of the specified element, <code>-1</code> if not found
     */
    public int indexOf(short value) {
        return indexOf(value, 0);
    }


    /**
     * Returns the index of the first occurrence of the specified element in this vector, searching forwards from the index, or returns <code>-1</code> if not found.
     *
     * @param value The object to be searched for
     * @param index Index to start searching from
     *
     * @return the index of the specified element, <code>-1</code> if not found
     */
    public int indexOf(short value, int index) {
        // A negative start is treated as 0. A start at or past size returns -1.
        for (int i = Math.max(0, index); i < size; i++) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }


    /**
     * Returns the index of the first occurrence of the specified element in this vector or returns <code>-1</code> if not found.
     *
     * Use binary search, therefore the vector must be sorted.
     *
     * @param value The object to be searched for
     *
     * @return the index of the specified element, <code>-1</code> if not found
     */
    public int indexOfWithBinarySearch(short value) {
        // Searches only [0, size), and the result is meaningful only if that range is sorted
        // ascending. With duplicate values Arrays.binarySearch does not specify which match it
        // returns. Negative insertion points collapse to -1.
        int idx = Arrays.binarySearch(data, 0, size, value);
        return idx >= 0 ? idx : NOT_FOUND_INDEX;
    }


    /**
     * Returns the index of the last occurrence of the specified element in this vector.
     *
     * @param value The object to be searched for
     *
     * @return the index of the specified element, <code>-1</code> if not found
     */
    public int lastIndexOf(short value) {
        return lastIndexOf(value, size - 1);
    }


    /**
     * Returns the index of the last occurrence of the specified element in this vector, searching backwards from the index, or returns <code>-1</code> if not found.
     *
     * @param value The object to be searched for
     * @param index Index to start searching from
     *
     * @return the index of the specified element, <code>-1</code> if not found
     */
    public int lastIndexOf(short value, int index) {
        // A start past the end is clamped to the last element. A negative start, or an empty
        // vector, returns -1.
        for (int i = Math.min(index, size() - 1); i >= 0; i--) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }


    /**
     * Returns the number of occurrences of the specified element in this vector
     *
     * @param value The object which will be counted
     *
     * @return the number of occurrences
     */
    public int count(short value) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                count++;
            }
        }
        return count;
    }


    /**
     * Sort vector elements. Only the [0,size) elements are sorted in the array.
     */
    public void sort() {
        // Sorts by signed value. Spare slots are excluded, so stale values cannot move into the
        // element range.
        Arrays.sort(data, 0, size);
    }


    /**
     * Reverses the order of the elements.
     */
    public void reverse(){
        // Swaps pairs from the middle outward. For size 5 it swaps (1,3) then (0,4) and leaves
        // index 2 in place; size 0 or 1 does nothing.
        for (int i = size / 2, j; --i >= 0;) {
            j = size - 1 - i;
            swap(data, i, j);
        }
    }


    private static void swap(short[] array, int i, int j) {
        short t = array[i];
        array[i] = array[j];
        array[j] = t;
    }


    /**
     * Returns a clone of this vector.
     */
    @Override
    public ShortVector clone() {
        ShortVector other;
        try {
            // super.clone shares the data array with this vector, so the clone is given its own
            // copy below.
            other = (ShortVector) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable.
            throw new RuntimeException(e);
        }
        // The clone's capacity equals this vector's size, not its capacity.
        other.data = Arrays.copyOf(data, size);
        return other;
    }


    /**
     * Returns a new array containing all of the elements in this vector. The
     * new array will have a "non-wrapper" type, depending on the concrete
     * implementation of this vector type.
     * The returned array will be independent from this vector.
     *
     * @return an array containing the elements of this vector
     */
    public short[] toArray() {
        return Arrays.copyOf(data, size);
    }


    @Override
    public String toString() {
        if (size == 0) {
            return "[]";
        }
        if (size == 1) {
            return "[" + get(0) + "]";
        }

        // The initial capacity is only an estimate; StringBuilder grows as needed.
        StringBuilder result = new StringBuilder(size * 3);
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
     * Returns an unmodifiable list backed by this vector.
     * Any changes done on this vector will affect the returned list.
     *
     * @return unmodifiable list backed by this vector
     */
    public List<Short> asUnmodifiableList() {
        // Read-only view: AbstractList's add, set and remove throw UnsupportedOperationException.
        // Size and elements are read from the vector on every call, so the view reflects later
        // changes.
        return new AbstractList<Short>() {

            @Override
            public Short get(int index) {
                return ShortVector.this.get(index);
            }

            @Override
            public int size() {
                return ShortVector.this.size();
            }
        };
    }
}
