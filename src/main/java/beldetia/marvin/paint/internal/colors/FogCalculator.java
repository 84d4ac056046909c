package beldetia.marvin.paint.internal.colors;

/**
 * Depth cueing of 3D views. 2D painting passes none (null).
 */
public class FogCalculator {
}
