/*
 * Converts a molecule or reaction into a tree of named nodes with string attributes, optional text
 * and ordered children, and back again. of() builds the tree and numbers atoms and bonds by
 * position, so bonds, stereo references and sgroups refer to them by index; toMolecule() rebuilds
 * the structure from those indices. The same tree is written and read as XML (toXml, fromXml) or
 * as one-line JSON (toJsonRecord, fromJsonRecord), so both text forms share one mapping of the
 * structure.
 */
package beldetia.formats;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of the own formats as a tree of named nodes with attributes and text, written as
 * XML in mrv and as JSON in cxon. A molecule node has atom, bond, sgroup and property (p)
 * children; a reaction node has molecule children with their side and property children.
 * Attributes with the value 0 or null are left out.
 */
final class StructTree {

    private final String name;
    /**
     * Insertion-ordered, so attributes are written in the order of() sets them.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();
    private final List<StructTree> children = new ArrayList<>();
    /**
     * Node text: the character content in XML and the "value" key in JSON. Null means the node has
     * none.
     */
    private String text;

    private StructTree(String name) {
        this.name = name;
    }

    /**
     * Skips null and zero values, and the getters return 0 for a missing key, so a charge of 0
     * round-trips as an absent attribute. Only an Integer 0 or a Double 0.0 matches, so a zero of
     * any other numeric type is still written.
     */
    private StructTree set(String key, Object v) {
        if (v != null && !v.equals(0) && !v.equals(0.0)) {
            attrs.put(key, v.toString());
        }
        return this;
    }

    private StructTree add(StructTree child) {
        children.add(child);
        return this;
    }

    private int getInt(String key) {
        // A missing key reads as 0, the counterpart of set() leaving zeros out. A non-numeric
        // value throws NumberFormatException.
        return attrs.containsKey(key) ? Integer.parseInt(attrs.get(key)) : 0;
    }

    private double getDouble(String key) {
        return attrs.containsKey(key) ? Double.parseDouble(attrs.get(key)) : 0;
    }

    private List<StructTree> children(String childName) {
        return children.stream().filter(c -> c.name.equals(childName)).toList();
    }

    static StructTree of(Molecule m) {
        StructTree t;
        // A reaction node gets one molecule child per component, tagged with its side 0, 1 or 2.
        // Side 0 is not written and reads back as 0 through getInt.
        if (m instanceof RxnMolecule r) {
            t = new StructTree("reaction");
            for (int side = 0; side < 3; side++) {
                for (int i = 0; i < r.getComponentCount(side); i++) {
                    t.add(of(r.getComponent(side, i)).set("side", side));
                }
            }
        } else {
            t = new StructTree("molecule");
            // One identity map numbers atoms and bonds by position. Both start at 0, so an index
            // means an atom or a bond only through the attribute it appears in.
            Map<Object, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < m.getAtomCount(); i++) {
                index.put(m.getAtom(i), i);
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                index.put(m.getBond(i), i);
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                // Stereo ligands are stored as atom positions; for example, ligands at positions
                // 0, 2 and 5 give sl="0 2 5".
                t.add(new StructTree("atom").set("n", a.getAtno()).set("c", a.getCharge()).set("m", a.getMassno())
                        .set("h", a.getImplicitHcount()).set("map", a.getAtomMap()).set("rad", a.getRadical())
                        .set("ap", a.getRgroupAttachmentPointOrder()).set("alias", a.getAliasstr())
                        .set("q", a.getQueryString()).set("x", a.getX()).set("y", a.getY()).set("z", a.getZ())
                        .set("st", a.getChirality()).set("sl", indices(a.getStereoLigands(), index)));
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                // a1 and a2 are atom positions, and sb lists the positions of the bonds that the
                // cis/trans value refers to.
                t.add(new StructTree("bond").set("a1", index.get(b.getAtom1())).set("a2", index.get(b.getAtom2()))
                        .set("f", b.getFlags()).set("q", b.getQueryString()).set("st", b.getCisTrans())
                        .set("sb", indices(b.getCisTransBonds(), index)));
            }
            for (int i = 0; i < m.getSgroupCount(); i++) {
                // Only superatom sgroups are written; other sgroup types are not part of the tree.
                if (m.getSgroup(i) instanceof SuperatomSgroup sg) {
                    t.add(new StructTree("sgroup").set("label", sg.getSubscript()).set("atoms", indices(sg.getAtomArray(), index)));
                }
            }
        }
        // dim and the properties are added for reactions too, after the component children.
        t.set("dim", m.getDim());
        for (String key : m.properties().getKeys()) {
            Object v = m.getPropertyObject(key);
            StructTree p = new StructTree("p").set("k", key);
            // A molecule-valued property becomes a nested node under p. Other non-null values
            // become text, with t="b" marking Booleans so they come back as Boolean; every other
            // type reads back as a string. Null-valued properties are left out.
            if (v instanceof Molecule vm) {
                t.add(p.add(of(vm)));
            } else if (v != null) {
                p.text = v.toString();
                t.add(p.set("t", v instanceof Boolean ? "b" : null));
            }
        }
        return t;
    }

    private static String indices(Object[] objects, Map<Object, Integer> index) {
        // Each object must be in index. One that is not gives a null Integer, and toString() then
        // throws.
        return objects == null ? null : String.join(" ", Arrays.stream(objects).map(o -> index.get(o).toString()).toList());
    }

    private static int[] indices(String s) {
        // Inverse of the other indices(): "0 2 5" gives {0, 2, 5}, and null or empty gives an
        // empty array.
        return s == null || s.isEmpty() ? new int[0] : Arrays.stream(s.split(" ")).mapToInt(Integer::parseInt).toArray();
    }

    Molecule toMolecule() {
        Molecule m;
        if (name.equals("reaction")) {
            RxnMolecule r = new RxnMolecule();
            for (StructTree c : children("molecule")) {
                // Only molecule children are read as components; p children are handled below.
                r.addComponent(c.toMolecule(), c.getInt("side"));
            }
            m = r;
        } else {
            m = new Molecule();
            for (StructTree t : children("atom")) {
                MolAtom a = new MolAtom(t.getInt("n"));
                a.setCharge(t.getInt("c"));
                a.setMassno(t.getInt("m"));
                a.setImplicitHcount(t.getInt("h"));
                a.setAtomMap(t.getInt("map"));
                a.setRadical(t.getInt("rad"));
                a.setRgroupAttachmentPointOrder(t.getInt("ap"));
                a.setAliasstr(t.attrs.get("alias"));
                a.setQueryString(t.attrs.get("q"));
                a.setLocation(new DPoint3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z")));
                m.add(a);
            }
            List<StructTree> bonds = children("bond");
            // Bonds are created after all atoms, because a1 and a2 look atoms up by position.
            for (StructTree t : bonds) {
                MolBond b = new MolBond(m.getAtom(t.getInt("a1")), m.getAtom(t.getInt("a2")), t.getInt("f"));
                b.setQueryString(t.attrs.get("q"));
                m.add(b);
            }
            // Stereo is set only after all atoms and bonds exist, because sl and sb may point at
            // later positions. The child order must match the indices written by of().
            List<StructTree> atoms = children("atom");
            for (int i = 0; i < atoms.size(); i++) {
                int[] l = indices(atoms.get(i).attrs.get("sl"));
                // A missing sl gives an empty ligand array, and st reads as 0 when absent.
                m.getAtom(i).setChirality(Arrays.stream(l).mapToObj(m::getAtom).toArray(MolAtom[]::new), atoms.get(i).getInt("st"));
            }
            for (int i = 0; i < bonds.size(); i++) {
                int[] l = indices(bonds.get(i).attrs.get("sb"));
                m.getBond(i).setCisTrans(Arrays.stream(l).mapToObj(m::getBond).toArray(MolBond[]::new), bonds.get(i).getInt("st"));
            }
            for (StructTree t : children("sgroup")) {
                Sgroup sg = new SuperatomSgroup(m, t.attrs.get("label"));
                Arrays.stream(indices(t.attrs.get("atoms"))).forEach(i -> sg.add(m.getAtom(i)));
                m.addSgroup(sg);
            }
        }
        m.setDim(getInt("dim"));
        for (StructTree p : children("p")) {
            // The first child of p, if any, is a nested structure. Otherwise the text is the
            // value, turned back into a Boolean when t is "b", and "" when the node had no text.
            m.setPropertyObject(p.attrs.get("k"), !p.children.isEmpty() ? p.children.get(0).toMolecule()
                    : "b".equals(p.attrs.get("t")) ? (Object) Boolean.valueOf(p.text) : p.text == null ? "" : p.text);
        }
        return m;
    }

    /**
     * Writes the tree as XML: ASCII only, line breaks in values as character references, and
     * no "--" (the text may be put into an XML comment).
     */
    void toXml(StringBuilder sb) {
        sb.append('<').append(name);
        // Attribute values are escaped like text, so a quote inside a value becomes &quot;.
        attrs.forEach((k, v) -> escape(sb.append(' ').append(k).append("=\""), v).append('"'));
        // A node with neither children nor text is self-closed.
        if (children.isEmpty() && text == null) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        // Text is written before the children; fromXml keeps text only on nodes without children.
        if (text != null) {
            escape(sb, text);
        }
        if (!children.isEmpty()) {
            sb.append('\n');
            children.forEach(c -> c.toXml(sb));
        }
        sb.append("</").append(name).append(">\n");
    }

    private static StringBuilder escape(StringBuilder sb, String s) {
        s.codePoints().forEach(c -> {
            // Looks at the last character already written, so a dash after a dash, even one ending
            // the previous value, becomes a reference. For example, "---" becomes "-&#45;-", and
            // no "--" appears.
            boolean afterDash = sb.length() > 0 && sb.charAt(sb.length() - 1) == '-';
            // Characters below 32 or above 126 become numeric references by code point; a line
            // feed becomes &#10; and é becomes &#233;.
            sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;"
                    : c < 32 || c > 126 || c == '-' && afterDash ? "&#" + c + ";" : String.valueOf((char) c));
        });
        return sb;
    }

    static StructTree fromXml(Element e) {
        StructTree t = new StructTree(e.getTagName());
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            t.attrs.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c) {
                t.add(fromXml(c));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        // Text is kept only for leaf elements, so whitespace between child elements is dropped. A
        // leaf with no content gets "" rather than null.
        t.text = t.children.isEmpty() ? text.toString() : null;
        return t;
    }

    /**
     * Returns the record as JSON.
     *
     * @return the record as one JSON object on one line: {"molecule": {...}} or {"reaction": {...}}
     */
    String toJsonRecord() {
        return new JSONObject().put(name, toJson()).toString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        attrs.forEach((k, v) -> {
            // stringToValue turns "12" into the number 12 and "true" into true. The typed value is
            // used only when it prints back as the same string, so any other value stays a JSON
            // string and reads back unchanged.
            Object j = JSONObject.stringToValue(v);
            o.put(k, String.valueOf(j).equals(v) ? j : v);
        });
        if (text != null) {
            o.put("value", text);
        }
        // append() puts the values under each child name into a JSON array even for a single
        // child; fromJson() uses arrays to tell children from attributes.
        children.forEach(c -> o.append(c.name, c.toJson()));
        return o;
    }

    static StructTree fromJsonRecord(String line) {
        JSONObject o = new JSONObject(line);
        // Only the first key is read, because a record holds one molecule or reaction.
        String key = o.keys().next();
        return fromJson(key, o.getJSONObject(key));
    }

    private static StructTree fromJson(String name, JSONObject o) {
        StructTree t = new StructTree(name);
        for (String k : o.keySet()) {
            // Array entries become child nodes named by the key, in array order.
            if (o.get(k) instanceof JSONArray a) {
                for (int i = 0; i < a.length(); i++) {
                    t.add(fromJson(k, a.getJSONObject(i)));
                }
            } else if (k.equals("value")) {
                t.text = o.getString(k);
            } else {
                // Scalars become string attributes again; for example, the number 12 becomes "12".
                t.attrs.put(k, String.valueOf(o.get(k)));
            }
        }
        return t;
    }
}
