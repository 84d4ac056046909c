package beldetia.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class provides easy data holder for a range of non-negative integers. Parses a range
 * format string to storing it as sorted set of separate integer intervals. Provides iterating
 * over the contained integers in ascending order. The defined intervals can be accessed as 2D
 * integer array.
 */
public class IntRange implements Cloneable {

    public static final String SUBRANGE_SEPARATOR = ","; // NOI18N
    public static final String INTERVAL_SEPARATOR = "-"; // NOI18N
    /**
     * Contains all intervals of the ranges as {<start>, <end>} sets.
     * The 2D array is ordered in ascending order by the start of the intervals.
     */
    private int[][] intervals = null;
    /**
     * The array index of the interval that yields the next integer.
     */
    private int intervalIndex = 0;
    private int element = -1;
    /**
     * Both use -1 as "none": element is the last value produced by next0, and nextElement holds a
     * value hasNext already looked ahead to. This works because testConsistency rejects negative
     * starts.
     */
    private int nextElement = -1;
    private int count = 0;
    private int maxCount = Integer.MAX_VALUE;

    /**
     * The subtraction cannot overflow because every start has been checked to be non-negative.
     */
    private static final Comparator<int[]> intervalComparator = (o1, o2) -> o1[0] - o2[0];

    private static void testConsistency(List<int[]> intervalList) {
        for (int[] is : intervalList) {
            if (is.length != 2) {
                throw new IllegalArgumentException("Not an interval: " + StringTools.arrayToString(is, INTERVAL_SEPARATOR));
            }
            if (is[0] < 0) {
                throw new IllegalArgumentException("Negative value: " + is[0] + " found in IntRange.");
            }
            if (is[0] > is[1]) {
                throw new IllegalArgumentException("Illegal range format (start > end): " + is[0] + " - " + is[1]);
            }
        }
    }

    /**
     * Convenience constructor with List of {@code int[]}s
     */
    public IntRange(List<int[]> intervalList) {
        this(intervalList.toArray(new int[0][]));
    }

    public IntRange(int[][] intervals) {
        // Copies first so fusing never changes the caller's arrays.
        int[][] c = deepCopyIntInt(intervals);
        ArrayList<int[]> tmp = new ArrayList<>(intervals.length);
        tmp.addAll(Arrays.asList(c));
        testConsistency(tmp);
        this.intervals = unionOfIntervalList(tmp);
    }

    /**
     * Convenience constructor for a single interval.
     */
    public IntRange(int min, int max) {
        this(new int[][]{{min, max}});
    }

    /**
     * @param range a string format of non-negative integer intervals,
     *              where the integers and the intervals are separated by commas.
     *              Each interval is presented as d1-d2, where d1 stands for the
     *              start and d2 for the end of the interval. A single interval
     *              is also possible: d1 (without intervalSeparator).
     *              It's also possible to omit d1 to use 1 as the start
     *              or omit d2 to use infinity as the end.
     */
    public IntRange(String range) throws IllegalArgumentException {
        int[][] parsed = parseRange(range, true);
        intervals = parsed != null ? parsed : new int[0][2];
    }

    /**
     * @param range a String format of integer intervals
     * @return {@code true} if the given String parameter is in the valid range format
     */
    public static boolean isValidRangeString(String range) {
        try {
            return parseRange(range, false) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void reset() {
        intervalIndex = 0;
        element = -1;
        nextElement = -1;
        count = 0;
    }

    /**
     * Parses the specifed String into a sorted, non duplicated set of intervals where each
     * interval is represented by an integer array with two elements [first element,
     * second element].
     */
    private static int[][] parseRange(String range, boolean fuseOverlaps) throws IllegalArgumentException {
        ArrayList<int[]> intervalList = new ArrayList<>();

        StringTokenizer st = new StringTokenizer(range, SUBRANGE_SEPARATOR);
        while (st.hasMoreTokens()) {
            String subrange = st.nextToken().trim();
            int start = -1;
            int end = -1;
            int k = subrange.indexOf(INTERVAL_SEPARATOR);
            try {
                if (k == -1) { // A single number.
                    start = end = Integer.decode(subrange);
                } else { // A range.
                    // If the left side of the range is left blank: set it to 1 (default)
                    // If the right side of the range is left blank: set it to Integer.MAX_VALUE (infinity)
                    String s1 = subrange.substring(0, k).trim();
                    // A missing start means 1 and a missing end means Integer.MAX_VALUE: "-5"
                    // reads as 1-5 and "3-" as 3 up to MAX_VALUE. Integer.decode also accepts
                    // forms such as "0x1F".
                    start = s1.isEmpty() ? 1 : Integer.decode(s1);
                    String s2 = subrange.substring(k + 1).trim();
                    end = s2.isEmpty() ? Integer.MAX_VALUE : Integer.decode(s2);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal range format (number format error): " + range, e);
            }
            intervalList.add(new int[]{start, end});
        }
        testConsistency(intervalList);
        // Only the parsing constructor asks for fusing, and a single subrange needs neither
        // sorting nor fusing.
        if (fuseOverlaps && intervalList.size() >= 2) {
            return unionOfIntervalList(intervalList);
        }
        // A string with no numbers, such as "" or ",", yields null, which isValidRangeString
        // reports as invalid.
        return intervalList.size() > 0 ? intervalList.toArray(new int[intervalList.size()][2]) : null;
    }

    private static int[][] unionOfIntervalList(List<int[]> intervalList) {
        // Sorting
        Collections.sort(intervalList, intervalComparator);
        int[][] intervals = new int[intervalList.size()][2];
        intervalList.toArray(intervals);
        // Fusing the overlapping ranges (['a-b', 'c-d'] means b+1>=c, 'a-1,1-3')
        intervalList.clear();
        int j = intervals.length;
        // i jumps to j, the first interval that was not fused into intervals[i].
        for (int i = 0; i < intervals.length; i = j) {
            intervalList.add(intervals[i]);
            j = i + 1;
            while (j < intervals.length) {
                int minOfNext = intervals[j][0];
                // Adjacent intervals are fused as well as overlapping ones: {1,3},{4,6} becomes
                // {1,6}, while {1,3},{5,6} stay apart. The MAX_VALUE guard keeps end + 1 from
                // wrapping to a negative number.
                int maxOfCurrent = intervals[i][1] == Integer.MAX_VALUE ? Integer.MAX_VALUE : intervals[i][1] + 1;
                if (minOfNext > maxOfCurrent) {
                    break;
                }
                intervals[i][1] = Math.max(intervals[i][1], intervals[j][1]);
                j++;
            }
        }
        if (intervalList.size() < intervals.length) {
            intervals = new int[intervalList.size()][2];
            intervalList.toArray(intervals);
        }
        for (int[] is : intervals) {
            for (int i : is) {
                if (i < 0) {
                    throw new UnsupportedOperationException("[BUG] unionOfIntervalList resulted in negative integer");
                }
            }
        }
        return intervals;
    }

    /**
     * @return the size of the current set of unique integers in the range, including the current max count
     */
    public int size() {
        long s = 0;
        for (int[] interval : intervals) {
            // Summed in a long because a range such as "0-" holds 2^31 values, more than an int
            // can hold; the result is then capped at maxCount.
            s += (long) interval[1] - interval[0] + 1L;
        }
        return (int) Math.min(s, maxCount);
    }

    public int[] toArray() {
        // Restarts iteration, so any iteration in progress on this instance is lost.
        reset();
        int[] a = new int[size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = next();
        }
        return a;
    }

    /**
     * @return {@code true} if there is a further integer in the range.
     */
    public boolean hasNext() {
        // hasNext advances once and caches the value, so repeated calls do not skip elements; next
        // then consumes the cached value.
        if (nextElement != -1) {
            return true;
        } else {
            next0();
            nextElement = element;
            return nextElement != -1;
        }
    }

    /**
     * @return the next element in the range.
     * @throws NoSuchElementException if there is no further element.
     */
    public int next() throws NoSuchElementException {
        if (nextElement == -1) {
            next0();
        }
        nextElement = -1;
        if (element == -1) {
            throw new NoSuchElementException();
        }
        count++;
        return element;
    }

    private void next0() {
        // count < maxCount stops iteration after maxCount values even if intervals remain.
        if (intervalIndex < intervals.length && count < maxCount) {
            int[] interval = intervals[intervalIndex];
            if (element == -1) {
                element = interval[0];
            } else {
                element++;
                if (element > interval[1]) {
                    intervalIndex++;
                    element = -1;
                    // Moves to the start of the next interval; the nested call does not recurse
                    // again because element is -1 there.
                    next0();
                }
            }
        } else {
            element = -1;
        }
    }

    public boolean contains(int num) {
        for (int[] interval : intervals) {
            if (interval[0] <= num && interval[1] >= num) {
                return true;
            }
        }
        return false;
    }

    public int min() {
        // -1 means empty, which an intersection can produce.
        return intervals.length == 0 ? -1 : intervals[0][0];
    }

    public int max() {
        return intervals.length == 0 ? -1 : intervals[intervals.length - 1][1];
    }

    public int[][] getIntervals() {
        // Returns the internal array; changes to it change this range.
        return intervals;
    }

    /**
     * Extends the current IntRange with the given range. To be done to guarantee that the list of the intervals remain
     * sorted and non-overlapping.
     */
    public void unionWith(IntRange range) {
        ArrayList<int[]> intervalList = new ArrayList<>();
        Collections.addAll(intervalList, this.intervals);
        for (int[] interv : range.intervals) {
            // The other range's arrays are cloned because fusing writes to interval ends; this
            // range's own arrays can be reused since its intervals field is replaced.
            intervalList.add(interv.clone());
        }
        this.intervals = unionOfIntervalList(intervalList);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < intervals.length; i++) {
            buffer.append(intervals[i][0]);
            if (intervals[i][0] != intervals[i][1]) {
                buffer.append(INTERVAL_SEPARATOR);
                // An unbounded end prints as "3-", which the parser reads back the same way.
                if (intervals[i][1] != Integer.MAX_VALUE) {
                    buffer.append(intervals[i][1]);
                }
            }
            if (i < intervals.length - 1) {
                buffer.append(SUBRANGE_SEPARATOR);
            }
        }
        return buffer.toString();
    }

    /**
     * The current IntRange instance will be intersected with the given IntRange instance.
     */
    public void intersectionWith(IntRange range) {
        int[] subRangeIndex = new int[]{0, 0};
        ArrayList<int[]> mergedIntervals = new ArrayList<>();

        while (subRangeIndex[0] < intervals.length && subRangeIndex[1] < range.intervals.length) {
            intersectSubranges(range, subRangeIndex, mergedIntervals);
        }
        intervals = mergedIntervals.toArray(new int[mergedIntervals.size()][2]);
    }

    /**
     * Intersects any two ranges. Results an interval which stands for the common part of the intervals.
     * If the inersection of the intervals are empty, so according to the intersection rule, no interval will be added.
     */
    private void intersectSubranges(IntRange range, int[] subRangeIndex, List<int[]> mergedIntervals) {
        int[] interval0 = this.intervals[subRangeIndex[0]];
        int[] interval1 = range.intervals[subRangeIndex[1]];
        if (interval0[0] > interval1[1]) {
            subRangeIndex[1]++;
            return;
        } else if (interval1[0] > interval0[1]) {
            subRangeIndex[0]++;
            return;
        }
        // Do the intersection
        int[] intervalResult = new int[2];
        intervalResult[0] = Math.max(interval0[0], interval1[0]);
        intervalResult[1] = Math.min(interval0[1], interval1[1]);
        mergedIntervals.add(intervalResult);
        // The interval that ends first cannot meet any later interval of the other range, so only
        // it is advanced. Example: 1-5 with 3-4,5-8 gives 3-4 and 5-5; these adjacent pieces are
        // not fused.
        if (interval0[1] < interval1[1]) {
            subRangeIndex[0]++;
        } else if (interval1[1] < interval0[1]) {
            subRangeIndex[1]++;
        } else {
            subRangeIndex[0]++;
            subRangeIndex[1]++;
        }
    }

    private static int[][] deepCopyIntInt(int[][] a) {
        int[][] ret = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null) {
                ret[i] = a[i].clone();
            }
        }
        return ret;
    }

    /**
     * Copies the instance together with a deep copy of its intervals.
     */
    @Override
    public IntRange clone() {
        try {
            // super.clone also copies maxCount and the iteration position, so the clone continues
            // from where this instance is.
            IntRange cloned = (IntRange) super.clone();
            cloned.intervals = deepCopyIntInt(intervals);
            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // cannot happen
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IntRange other = (IntRange) o;
        // Iteration state is ignored but maxCount counts; hashCode leaves maxCount out, which
        // still gives equal objects equal hashes.
        return Arrays.deepEquals(intervals, other.intervals) && maxCount == other.maxCount;
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(intervals);
    }

}
