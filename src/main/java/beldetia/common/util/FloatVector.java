package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is an alternative list to {@link ArrayList} with the following differences:</br>
 * <ul>
 *     <li> Not suffered from boxing of values, contain {@code float} elements instead of {@link Float} </li>
 *     <li> Provides {@link #clone()} and {@link #toArray()} methods overlapping altered parts of array only. </li>
 *     <li> Array increases capacity with factor of {@link #CAPACITY_INCREAMENT_FACTOR}</li>
 * </ul>
 */
public final class FloatVector implements Cloneable, Serializable {
    
    private static final long serialVersionUID = -2327634131748729635L;
    
    private static final int NOT_FOUND_INDEX = -1;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;
    
    private float[] data;
    private int size;
    
    public FloatVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }
    
    public FloatVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        data = new float[initialCapacity];
    }
    
    public FloatVector(float[] array) {
        // The caller's array is copied, so later changes to it do not reach this vector; capacity
        // starts equal to array.length.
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
        FloatVector other = (FloatVector) obj;
        if (size != other.size) {
            return false;
        }
        // Only the first size elements are compared; capacity and stale slots beyond size do not
        // matter.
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
            // Same recipe as Arrays.hashCode(float[]) over the first size elements, so the result
            // equals Arrays.hashCode(toArray()).
            result = 31 * result + Float.floatToIntBits(data[i]);
        }
        return result;
    }
    
    /**
     * Returns the current capacity of this vector. It is the
     * size of the internal array.
     */
    public int capacity() {
        return data.length;
    }
    
    /**
     * Returns the number of elements in this vector (its size).
     * @return the number of elements
     */
    public int size() {
        return size;
    }
    
    /**
     * Returns {@code true} if this vector contains no elements.
     * @return true if this vector has no elements, false otherwise
     */
    public boolean isEmpty() {
        return size == 0;
    }
    
    /**
     * Sets the size of this vector to the given value. If the given
     * size is greater than the current size then the new elements
     * will be initialized to 0 values. A negative size is treated
     * as 0.
     *
     * @param newSize the new size of this vector
     */
    public void setSize(int newSize) {
        newSize = Math.max(0, newSize);
        if (newSize > size) {
            ensureCapacity(newSize);
            // Slots past size may still hold values left by remove, clear or an earlier larger
            // size, so the newly exposed range is zeroed explicitly; growing the array alone would
            // not clear reused capacity.
            Arrays.fill(data, size, newSize, 0f);
        }
        size = newSize;
    }
    
    /**
     * Decreases the capacity to the current size. The new capacity
     * will contain all the elements of this vector.
     */
    public void trimToSize() {
        if (data.length > size) {
            // toArray returns a copy of exactly size elements, which becomes the new backing
            // array.
            data = toArray();
        }
    }
    
    /**
     * Increases the capacity of this vector, if necessary, to ensure
     * that it can hold at least the number of components specified by
     * the input parameter. The new capacity is given by the value
     * {@code newCapacity=} {@link #CAPACITY_INCREAMENT_FACTOR}
     * {@code * oldCapacity}. This new capacity is returned if it is
     * greater than the given parameter, else the later is used as
     * the new capacity value.
     *
     * @param minCapacity the minimimum desired capacity
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > data.length) {
            // Growth example: capacity 10 asked for 11 becomes 15. At capacity 0 or 1 the product
            // truncates to 0 or 1, so minCapacity decides the new capacity.
            int newCapacity = Math.max((int) (data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }
    
    /**
     * Returns the element at the specified position in this vector.
     * @param index index of the element to be returned
     * @return the element at the specified position
     * @exception IndexOutOfBoundsException
     *            if the given index is invalid
     */
    public float get(int index) {
        // Only the upper bound is checked here; a negative index reaches data[index] and throws
        // ArrayIndexOutOfBoundsException from the array access.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        return data[index];
    }
    
    /**
     * Sets the element at the given index to the given float value.
     * @param index specifies the position of the new value
     * @param value the new value
     */
    public void set(int index, float value) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        data[index] = value;
    }
    
    /**
     * Returns the first element of this vector. An exception is
     * thrown if the vector is empty.
     * @return the first element of this vector
     * @exception NoSuchElementException if there are no elements in this vector
     */
    public float firstElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[0];
    }
    
    /**
     * Returns the last element of this vector. An exception is thrown
     * if the vector is empty.
     *
     * @return the last element of this vector
     * @exception NoSuchElementException if there are no elements in this vector
     */
    public float lastElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[size - 1];
    }
    
    /**
     * Adds the given float value to the end of this vector.
     *
     * @param value the value to be inserted
     */
    public void add(float value) {
        int newcount = size + 1;
        if (newcount > data.length) {
            ensureCapacity(newcount);
        }
        data[size++] = value;
    }
    
    /**
     * Inserts the given float value into this vector at the
     * specified index.
     * @param index the insertion position, 0-based
     * @param value the value to be inserted
     * @exception IndexOutOfBoundsException if the given index is invalid
     */
    public void add(int index, float value) {
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        ensureCapacity(size + 1);
        // arraycopy copies as if through a temporary array, so this overlapping right shift does
        // not overwrite elements before they move. index == size is allowed; it moves nothing and
        // the value is appended.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }
    
    /**
     * Adds the elements of the given {@code FloatVector} to
     * the end of this vector.
     * @param other the {@code FloatVector} to be inserted
     * @return {@code true} if this vector changed as a result of the operation, {@code false} otherwise
     */
    public boolean addAll(FloatVector other) {
        if (other == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // other.data is read before ensureCapacity runs, so appending a vector to itself copies
        // from the pre-growth array and still sees all size elements.
        return addElements(other.data, 0, other.size);
    }
    
    /**
     * Adds the elements of the given array to the end of this
     * vector.
     *
     * @param array the array whose elements is to be appended
     */
    public boolean addAll(float[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The input array should not be null.");
        }
        return addElements(array, 0, array.length);
    }
    
    /**
     * Inserts the elements of the given array value to the end of
     * this vector.
     * @param array the array whose elements is to be appended
     * @param offset determines the first element of the give array
     * @param length number of elements to be insert to this vector
     * @return {@code true} if this vector changed as a result of the operation, {@code false} otherwise
     */
    public boolean addElements(float[] array, int offset, int length) {
        // length is clamped so at most array.length - offset elements are taken; e.g. offset 3 and
        // length 10 on a 5-element array copies 2.
        int endIndex = Math.min(offset + length, array.length);
        int numOfAdded = (endIndex - offset);
        ensureCapacity(this.size + numOfAdded);
        System.arraycopy(array, offset, this.data, this.size, numOfAdded);
        this.size += numOfAdded;
        return numOfAdded > 0;
    }
    
    /**
     * Removes the element at the given index. Returns the removed
     * element.
     *
     * @param index the lement at this index will removed from the vector
     * @return the removed value at the given index
     * @exception IndexOutOfBoundsException if the given index is invalid
     */
    public float remove(int index) {
        // get validates the index before anything is shifted, so a bad index leaves the vector
        // unchanged.
        float old = get(index);
        int numToMove = size - index - 1;
        if (numToMove > 0) {
            // Shifts left over the removed slot; the stale last slot stays in data but lies
            // outside size.
            System.arraycopy(data, index + 1, data, index, numToMove);
        }
        size--;
        return old;
    }
    
    /**
     * Removes and retruns the last element of this vector.
     *
     * @return the last element of the vector
     * @exception IndexOutOfBoundsException if the vector is empty (no last element)
     */
    public float removeLast() {
        // On an empty vector this asks for index -1; get passes it to the array access, which
        // throws ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
        return remove(size - 1);
    }
    
    /**
     * Removes the given float value from the vector. Returns
     * {@code true} if the vector contains the given value
     * @param value the value to be removed
     * @return {@code true} if the vector contains the value, {@code false} otherwise
     */
    public boolean removeElement(float value) {
        int index = indexOf(value);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }
    
    /**
     * Removes all of the elements from this vector. The vector will be
     * empty invidually after returning from this method.
     */
    public void clear() {
        // Only the size is reset; capacity is kept and old values stay in data until overwritten.
        size = 0;
    }
    
    /**
     * Assigns the specified float value to each element of this vector.
     * @param value the value to be set
     */
    public void fill(float value) {
        Arrays.fill(data, 0, size, value);
    }
    
    /**
     * Returns {@code true} if this vector contains the given value.
     * @param value the value to be searched for
     * @return {@code true} if this vector contains the value, {@code false} otherwise
     */
    public boolean contains(float value) {
        return indexOf(value, 0) >= 0;
    }
    
    /**
     * Searchs for the given float value and returns teh first
     * occourence index. Returns -1 if the value is not found.
     * @param value the value to be searched for
     * @returns the index of the first occourence, or -1 if not found
     */
    public int indexOf(float value) {
        return indexOf(value, 0);
    }
    
    /**
     * Searchs for the given float value starting from the given index.
     * Returns the first occourence index of the given value. Returns -1
     * if the value is not found.
     * @param value the value to be searched for
     * @param index specifies the search start index, 0-based
     * @returns the index of the first occourence, or -1 if not found
     */
    public int indexOf(float value, int index) {
        // Comparison uses ==, so NaN is never found and 0.0f matches -0.0f. A negative start index
        // is treated as 0.
        for (int i = Math.max(0, index); i < size; i++) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }
    
    /**
     * Searchs for the given value by using binary search.
     * @param value the value to be searched for
     * @return the index of the first occourence, or -1 if not found
     */
    public int indexOfWithBinarySearch(float value) {
        // Arrays.binarySearch requires the first size elements to be sorted ascending, as after
        // sort(); among equal elements any matching index may be returned.
        int idx = Arrays.binarySearch(data, 0, size, value);
        return idx >= 0 ? idx : NOT_FOUND_INDEX;
    }
    
    /**
     * Searchs for the given float value and return the first
     * index of the given value backwards. Returns -1 if the
     * value is not found.
     *
     * @param value the value to be searched for
     * @return the index of the last occourence, or -1 if not found
     */
    public int lastIndexOf(float value) {
        return lastIndexOf(value, size - 1);
    }
    
    /**
     * Searchs for the given float value backwards starting from the given
     * index. Returns the last occourence index of the given value. Returns
     * -1 if the value is not found.
     *
     * @param value the value to be searched for
     * @param index specifies the index of the search start, 0-based
     * @return the index of the last occourence, or -1 if not found
     */
    public int lastIndexOf(float value, int index) {
        // The start is clamped to the last element; on an empty vector the loop starts at -1 and
        // returns -1 at once.
        for (int i = Math.min(index, this.size() - 1); i >= 0; i--) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }
    
    /**
     * Returns the number of occourences of the given float value.
     * @param value the value to be counted
     * @return the number of the occourences
     */
    public int count(float value) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Sorts the elements of this vector in ascending order.
     */
    public void sort() {
        Arrays.sort(data, 0, size);
    }
    
    /**
     * Reverses the elements of this vector.
     */
    public void reverse() {
        // Swaps pairs from the middle outward; e.g. size 5 swaps (1,3) then (0,4) and leaves index
        // 2 in place.
        for (int i = size / 2; --i >= 0;) {
            int j = this.size - 1 - i;
            swap(data, i, j);
        }
    }
    
    /**
     * Exchanges two elements specified by index in the given array.
     *
     * @param array the array where elemnets are swapped
     * @param i index of first element
     * @param j index of second element
     */
    private static void swap(float[] array, int i, int j) {
        float t = array[i];
        array[i] = array[j];
        array[j] = t;
    }
    
    @Override
    public FloatVector clone() {
        FloatVector other;
        try {
            other = (FloatVector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // The clone's array is trimmed to size, so its capacity equals this vector's size, not its
        // capacity, and the two never share an array.
        other.data = Arrays.copyOf(data, size);
        return other;
    }
    
    /**
     * Returns an array containing all of the elements of this vector.
     *
     * @return the array of the elements
     */
    public float[] toArray() {
        return Arrays.copyOf(data, size);
    }
    
    /**
     * Returns a String representation of this vector.
     *
     * @return a string representing this vector
     */
    @Override
    public String toString() {
        if (size == 0) {
            return "[]";
        }
        if (size == 1) {
            return "[" + this.get(0) + "]";
        }
        // size * 3 is only an initial capacity hint; the builder grows as needed.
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
    
    public List<Float> asUnmodifiableList() {
        // Live view: it reflects later changes to this vector and boxes each element on access.
        // AbstractList makes set, add and remove throw UnsupportedOperationException.
        return new AbstractList<Float>() {
            @Override
            public Float get(int index) {
                return FloatVector.this.get(index);
            }
            
            @Override
            public int size() {
                return FloatVector.this.size();
            }
        };
    }
    
}
