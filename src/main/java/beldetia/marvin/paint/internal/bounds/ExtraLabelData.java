package beldetia.marvin.paint.internal.bounds;

/**
 * An extra label to paint beside an atom.
 */
public class ExtraLabelData {
}
