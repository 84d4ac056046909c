package beldetia.marvin.io.formats.vectgraphics;

/*
 * This interface is used to mark OleGraphics2D classes.
 */
public interface OleGraphics2DIface {
}
