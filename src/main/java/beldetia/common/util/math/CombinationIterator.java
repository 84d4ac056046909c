package beldetia.common.util.math;

import java.util.NoSuchElementException;

/**
 * Iterator to iterate on combinations.
 * 
 */
public class CombinationIterator {
  private final int the_n;
  private int[] nextCombination;
  
  /**
   * Yields k-element index sets from 0..n-1 in lexicographic order, starting at {0, ..., k-1}; k
   * == 0 yields exactly one empty array.
   */
  public CombinationIterator(final int n, final int k) {
    this.the_n = n;
    if(n<k) throw new IllegalArgumentException("Cannot create combination iterator, the total number of objects ("+n+") is smaller than the objects to choose ("+k+")");
    if(k<0) throw new IllegalArgumentException("Cannot create combination iterator for negative number of objects (k="+k+")");
    this.nextCombination = new int[k];
    for(int i=0;i<k;i++) {
      this.nextCombination[i] = i;
    }
  }

  /**
   * Check if there is/are next combination(s).
   * @return true if there is next combination else false
   */
  public boolean hasNext() {
    return(nextCombination != null);
  }

  /**
   * Return the next combination.
   * @return a new array of int that represents the selected objects
   */
  public int[] next() {
    if(nextCombination != null) {
      final int k = nextCombination.length;
      final int[] ret = new int[k];
      // A copy is returned so callers cannot disturb the iteration state.
      System.arraycopy(nextCombination, 0, ret, 0, k);
      if(!next(nextCombination, the_n)) {
        nextCombination = null;
      }

      return ret;
    }
    throw new NoSuchElementException("No more combinations.");
  }

  private static boolean next(final int[] arr, final int n) {
    final int k = arr.length;
    for(int i = k - 1; i >= 0; --i) {
      // Position i can be at most n-(k-i); with n=5 and k=3 the last combination is [2,3,4], and
      // [0,3,4] is followed by [1,2,3].
      if(arr[i] < n - (k - i)) {
        ++arr[i];
        for(int j = i + 1; j < k; ++j) {
          arr[j] = arr[i] + j - i;
        }
        return true;
      }
    }
    return false;
  }
}
