package beldetia.reaction.util;

import java.util.OptionalDouble;
import java.util.function.LongSupplier;

/**
 * Immutable representation of the size of a collection, estimated or exact.
 * Negative sizes are disallowed.
 * <p>
 * The purpose of this type is to avoid comparison of sizes
 * that may not contain meaningful information for such an operation.
 * A size is either exact, estimated or unknown.
 * If the size is unknown, the {@link OptionalDouble} returned by {@code ratioOf()}
 * is empty.
 */
public sealed interface SizeEstimate permits SizeEstimate.InexactSize, SizeEstimate.KnownSize {

    sealed interface KnownSize extends SizeEstimate permits ExactSize, EstimatedSize {

        long value();
    }

    sealed interface InexactSize extends SizeEstimate permits EstimatedSize, UnknownSize {
    }

    /**
     * An exact value.
     * @param value a non-negative value representing an exact size
     */
    record ExactSize(long value) implements KnownSize {
        public ExactSize {
            if(value < 0) {
                throw new IllegalArgumentException("" + value);
            }
        }
    }

    /**
     * An estimated value.
     * @param value a non-negative value representing an estimated size
     */
    record EstimatedSize(long value) implements KnownSize, InexactSize {
        public EstimatedSize {
            if(value < 0) {
                throw new IllegalArgumentException("" + value);
            }
        }
    }

    enum UnknownSize implements InexactSize {
        UNKNOWN
    }

    /**
     * Exact plus exact stays exact. Exact(3) plus Estimated(4) gives Estimated(7), and any unknown
     * side gives UNKNOWN. A sum that overflows turns negative and is rejected by the constructor.
     */
    default SizeEstimate add(SizeEstimate other) {
        if(this instanceof KnownSize k && other instanceof KnownSize k2) {
            long value = k.value() + k2.value();
            return this instanceof ExactSize && other instanceof ExactSize
                    ? new ExactSize(value) : new EstimatedSize(value);
        } else {
            return UnknownSize.UNKNOWN;
        }
    }

    default InexactSize toEstimated() {
        // The cast holds because the sealed hierarchy makes every non-exact size an InexactSize.
        return this instanceof ExactSize exact ? new EstimatedSize(exact.value) : (InexactSize)this;
    }

    /**
     * The supplier is evaluated only when the size is known.
     */
    default OptionalDouble ratioOf(LongSupplier count) {
        return this instanceof KnownSize k
                ? OptionalDouble.of(ratio(count.getAsLong(), k.value()))
                : OptionalDouble.empty();
    }

    default OptionalDouble ratioOf(long count) {
        return this instanceof KnownSize k
                ? OptionalDouble.of(ratio(count, k.value()))
                : OptionalDouble.empty();
    }

    private static double ratio(long dividend, long divisor) {
        // Clamped to between 0 and 1: a count of 25 out of 100 gives 0.25, and a count at or above
        // the size gives 1. A size of 0 therefore gives 1 and never divides.
        return dividend < 0 ? 0D : dividend >= divisor ? 1D : dividend / (double)divisor;
    }
}
