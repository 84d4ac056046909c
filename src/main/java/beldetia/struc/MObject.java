package beldetia.struc;

/**
 * A graphical object of a document: arrows, lines, brackets, electrons.
 */
public abstract class MObject {
}
