/*
 * Yields all n! orderings of 0..n-1 in lexicographic order by recursion. Each level fixes one
 * position of a shared array and hands the remaining positions to a child iterator over the unused
 * values. When a child runs out, its parent moves to its next value and builds a fresh child from
 * the values left. For n = 3, the first two calls return [0,1,2] and [0,2,1].
 */
package beldetia.common.util.math;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Iterator to iterate on the permutations of n object selected from n objects.
 */
public class PermutationIterator {
  /**
   * Values this level may place, kept in ascending order; counter indexes the one currently
   * placed.
   */
  private final MyIntVec numbers;
  /**
   * One array is shared by every level, and each level writes only slot myIndex.
   */
  private int[] actualPermutations = null;
  private boolean doInit = false;
  private PermutationIterator myPermutations = null;
  private int counter = 0;
  private int myIndex = 0;

  /**
   * Create a new iterator.
   * @param n number of objects from which n will be selected
   */
  public PermutationIterator(final int n) {
    this.actualPermutations = new int[n];
    this.numbers = new MyIntVec(n);
    for(int i = 0; i < n; ++i) {
      this.actualPermutations[i] = i;
      this.numbers.add(i);
    }
    init();
  }

  private PermutationIterator(final MyIntVec numbers, final int[] actual,
      final boolean init) {
    this.actualPermutations = actual;
    this.doInit = init;
    this.numbers = numbers;
    init();
  }

  private void init() {
    // Fewer values means a deeper level: for n = 3, a level holding two values fills slot 1.
    this.myIndex = this.actualPermutations.length - this.numbers.size();
    final MyIntVec lessNumber = (MyIntVec) this.numbers.clone();
    if(lessNumber.size() > 1) {
      lessNumber.remove(0);
      this.myPermutations = new PermutationIterator(lessNumber,
          this.actualPermutations, this.doInit);
    }
    this.doInit = false;
  }

  /**
   * reset the iterator.
   */
  public void reset() {
    // Only the top level, at slot 0, resets, rebuilding its whole child chain from all values.
    if(this.myIndex == 0) {
      this.counter = 0;
      init();
    }
  }

  /**
   * Check if there is/are next permutation(s)
   * @return  true if there is next permutation
   */
  public boolean hasNext() {
    return this.counter < this.numbers.size();
  }

  /**
   * Return the next permutation.
   * @return reference to the new array of int reflects the next permutation
   */
  public int[] next() {
    boolean ok = this.counter < this.numbers.size();
    if(!ok) {
      throw new NoSuchElementException("No more permutations.");
    }

    this.actualPermutations[this.myIndex] = this.numbers.get(this.counter);
    if(this.myPermutations != null) {
      this.myPermutations.next();
      // The child has exhausted its orderings, so this level advances. A leaf instead advances on
      // every call.
      if(!this.myPermutations.hasNext()) {
        ++this.counter;
        ok = (this.counter < this.numbers.size());
        if(ok) {
          final MyIntVec lessNumber = (MyIntVec) this.numbers.clone();
          // Removing by index keeps the ascending order: for values [0,1,2] and counter 1, the
          // child gets [0,2].
          lessNumber.remove(this.counter);
          this.myPermutations = new PermutationIterator(lessNumber,
              this.actualPermutations, this.doInit);
        }
      }
    } else {
      ++this.counter;
    }
    // A copy is returned because the shared array keeps changing.
    final int[] ret = new int[this.actualPermutations.length];
    System.arraycopy(this.actualPermutations, 0, ret, 0, ret.length);
    return ret;
  }

  private static class MyIntVec {
    public ArrayList numbers = null;

    MyIntVec() {
    }

    MyIntVec(final int n) {
      this.numbers = new ArrayList(n);
    }

    public void add(final int element) {
      this.numbers.add(new int[] {
          element}
      );
    }

    public int get(final int index) {
      final int[] num = (int[]) this.numbers.get(index);
      return num[0];
    }

    public int remove(final int index) {
      final int[] num = (int[]) this.numbers.remove(index);
      return num[0];
    }

    public int size() {
      return this.numbers.size();
    }

    @Override
    public Object clone() {
      final MyIntVec newIntVec = new MyIntVec();
      // This is a shallow list copy. Removals on the clone leave the original untouched, and the
      // shared one-element arrays are never modified.
      newIntVec.numbers = (ArrayList) this.numbers.clone();
      return newIntVec;
    }
  }
}
