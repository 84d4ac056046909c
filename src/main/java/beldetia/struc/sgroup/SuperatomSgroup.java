/*
 * Represents an abbreviation group with its label, attachment points, an optional super atom and
 * an expanded flag. Attachment points are found by their order rather than by position, and
 * setExpanded only records the display state.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An abbreviation group: its atoms may be shown as one label (the subscript).
 */
public class SuperatomSgroup extends Sgroup {

    private String subscript;
    private final List<AttachmentPoint> attachmentPoints = new ArrayList<>();
    private MolAtom superAtom;
    private boolean expanded;

    public SuperatomSgroup(Molecule parent, String subscript) {
        super(parent);
        this.subscript = subscript;
    }

    public String getSubscript() {
        return subscript;
    }

    /**
     * Returns true when the group is shown as its atoms (molfile EXP), false when contracted.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public SgroupType getSgroupType() {
        return SgroupType.SUPERATOM;
    }

    /**
     * Returns the atom that shows the abbreviation when contracted, or null.
     */
    public MolAtom getSuperAtom() {
        return superAtom;
    }

    public int getAttachmentPointCount() {
        return attachmentPoints.size();
    }

    /**
     * Returns the attachment point of the order, or null.
     */
    public AttachmentPoint getAttachmentPoint(int order) {
        // A linear search that returns the first point with that order, so with duplicate orders
        // the later ones are never returned; null when none matches.
        return attachmentPoints.stream().filter(ap -> ap.getOrder() == order).findFirst().orElse(null);
    }

    public Collection<Integer> getAttachmentPointOrders() {
        // Orders come in list order with duplicates kept; Stream.toList gives an unmodifiable
        // list.
        return attachmentPoints.stream().map(AttachmentPoint::getOrder).toList();
    }
}
