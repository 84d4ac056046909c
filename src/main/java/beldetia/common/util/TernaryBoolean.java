package beldetia.common.util;

/**
 * A representation of the three-valued (ternary) logic ("Kleene logic").
 * Sometimes the {@code AND}, {@code OR} or {@code NOT} of 3VL is called the "strong" variant.
 */
public enum TernaryBoolean {

    TRUE, FALSE, UNKNOWN;


    /**
     * Never returns UNKNOWN.
     */
    public static TernaryBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }


    public static TernaryBoolean and(TernaryBoolean a, TernaryBoolean b) {
        // FALSE wins over UNKNOWN, so FALSE and UNKNOWN gives FALSE. A null operand is handled
        // like UNKNOWN.
        if (a == TRUE && b == TRUE) {
            return TRUE;
        }
        else if (a == FALSE || b == FALSE) {
            return FALSE;
        }
        else {
            return UNKNOWN;
        }
    }


    public static TernaryBoolean or(TernaryBoolean a, TernaryBoolean b) {
        // TRUE wins over UNKNOWN, so TRUE or UNKNOWN gives TRUE. A null operand is handled like
        // UNKNOWN.
        if (a == TRUE || b == TRUE) {
            return TRUE;
        }
        else if (a == FALSE && b == FALSE) {
            return FALSE;
        }
        else {
            return UNKNOWN;
        }
    }


    public static TernaryBoolean not(TernaryBoolean a) {
        // UNKNOWN stays UNKNOWN. A null argument throws NullPointerException from the switch.
        switch (a) {
            case TRUE:
                return FALSE;
            case FALSE:
                return TRUE;
            default:
                return UNKNOWN;
        }
    }


    public boolean isTrue() {
        return this == TRUE;
    }


    public boolean isFalse() {
        return this == FALSE;
    }


    /**
     * Returns {@code true} if {@code this} is either {@code TRUE} or {@code UNKNOWN}.
     */
    public boolean canBeTrue() {
        return this != FALSE;
    }


    /**
     * Returns {@code true} if {@code this} is either {@code FALSE} or {@code UNKNOWN}.
     */
    public boolean canBeFalse() {
        return this != TRUE;
    }


    public TernaryBoolean and(TernaryBoolean b) {
        return and(this, b);
    }


    public TernaryBoolean or(TernaryBoolean b) {
        return or(this, b);
    }


    public TernaryBoolean and(boolean b) {
        return and(this, valueOf(b));
    }


    public TernaryBoolean or(boolean b) {
        return or(this, valueOf(b));
    }


    public TernaryBoolean not() {
        return not(this);
    }
}
