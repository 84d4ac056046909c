/*
 * Stores in a molecule property whether attachment point orders are shown, hidden or decided per
 * fragment, and computes which attachment atoms should display their order. apply writes the
 * constant's name to the property and isApplied reads it back.
 * collectAttachmentPointsWithVisibleOrder branches on the stored value.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.marvin.paint.internal.properties.NonVisiblePropertyKey;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum AttachmentOrderVisibility {

    SHOW, HIDE, MARKUSH_EDITOR_MODE;

    public boolean isApplied(MoleculeGraph mol) {
        // A molecule without the property counts as SHOW.
        return getProperty(mol) == this;
    }

    public void apply(MoleculeGraph mol) {
        setProperty(mol, this);
    }

    public static Set<MolAtom> collectAttachmentPointsWithVisibleOrder(MoleculeGraph mol) {
        final AttachmentOrderVisibility visibility = getProperty(mol);
        if (visibility == SHOW) {
            // Only attachment atoms with an order above 1 are returned, so order 1 is never shown
            // in this mode.
            return mol.atoms().stream()
                    .filter(a -> {
                        return isAttachmentPoint(a)
                                && a.getRgroupAttachmentPointOrder() > 1;
                    })
                    .collect(Collectors.toSet());
        } else if (visibility == HIDE) {
            return Collections.emptySet();
        } else if (visibility == MARKUSH_EDITOR_MODE) {
            //Orders are shown for the attachment points of each fragment
            //whose attachment points connect to more than one distinct atom
            //and which also contains atoms other than attachment points.

            MoleculeGraph unionMol = mol.getGraphUnion();

            // fragIds holds one fragment id per atom of the union graph, in atom index order,
            // which collectAtomsOfFragment relies on.
            int[] fragIds = unionMol.getFragIds(1);
            if (fragIds.length == 0) {
                return Collections.emptySet();
            }
            int maxFragId = Arrays.stream(fragIds)
                    .max()
                    .getAsInt();

            Set<MolAtom> result = new HashSet<>();
            // Every id from 0 to the largest is visited; an id with no atoms gives an empty
            // fragment, which fails the count test and adds nothing.
            for (int fragId = 0; fragId <= maxFragId; fragId++) {
                List<MolAtom> atoms = collectAtomsOfFragment(unionMol, fragIds, fragId);
                List<MolAtom> attachmentAtoms = atoms.stream()
                        .filter(a -> {
                            return isAttachmentPoint(a);
                        })
                        .toList();

                // Counts the distinct neighbours of the fragment's attachment atoms: two
                // attachment atoms bound to the same atom count as 1, so their orders stay hidden.
                long connectedAtomCount = attachmentAtoms.stream()
                        .flatMap(a -> a.ligands().stream())
                        .distinct()
                        .count();

                boolean showOrders
                        = connectedAtomCount > 1
                        && atoms.size() > attachmentAtoms.size();

                if (showOrders) {
                    result.addAll(attachmentAtoms);
                }
            }
            return result;
        } else {
            throw new IllegalStateException("Unsupported visibility option: " + visibility);
        }
    }

    private static List<MolAtom> collectAtomsOfFragment(MoleculeGraph unionMol, int[] fragIds, int fragId) {
        // Scans every atom for each fragment, so the whole loop costs the number of atoms times
        // the number of fragments.
        List<MolAtom> atoms = new ArrayList<>(fragIds.length);
        for (int i = 0, count = unionMol.getAtomCount(); i < count; i++) {
            if (fragIds[i] == fragId) {
                atoms.add(unionMol.getAtom(i));
            }
        }
        return atoms;
    }

    private static AttachmentOrderVisibility getProperty(MoleculeGraph mol) {
        String prop = (String) mol.properties()
                .getObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString());
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return prop == null ? SHOW : valueOf(prop);
    }

    private static void setProperty(MoleculeGraph mol, AttachmentOrderVisibility option) {
        mol.properties().setString(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString(),
                                   option.name());
    }

    private static boolean isAttachmentPoint(MolAtom atom) {
        return atom.getAtno() == 138;
    }
}
