package beldetia.marvin.paint.internal.bounds;

/**
 * What the bounds of a molecule include.
 */
public class BoundCalculationSettings {
}
