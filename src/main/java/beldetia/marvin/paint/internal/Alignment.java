/*
 * Bit flags for text placement, combined with OR: HALIGN_CENTER | VALIGN_CENTER gives 3, which
 * centres text both ways.
 */
package beldetia.marvin.paint.internal;

/**
 * Text alignment bits.
 */
enum Alignment {
    HALIGN_CENTER(1), VALIGN_CENTER(2);

    private final int value;

    Alignment(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
