package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;
import beldetia.marvin.io.formats.skc.skcimport.SkcParserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a node in an SkcTree.
 * An SkcTree holds the data decompressed from an SKC blob.
 */
public class SkcTreeNode
{
    /**
     * Set only by addChild; stays null for a root node.
     */
    private SkcTreeNode parent = null;
    private final List<SkcTreeNode> children = new ArrayList<>(1);
    /**
     * Free-form extra values, kept apart from the SKC properties; print and getPropertyCount never
     * see them.
     */
    private final Map<Object, Object> cxnProperties = new HashMap<>();
    /**
     * Keyed by property tag. Values are the raw SKC bytes, stored by reference.
     */
    private final Map<Integer, byte[]> propertyMap = new HashMap<>();
    private int type;

    /**
     * Empty constructor
     */
    public SkcTreeNode()
    {
    }

    /**
     * Constructor. Sets the type associated with the node.
     *
     * @param type the type of the node in the SKC format. see
     * beldetia.marvin.io.formats.skc.skcimport.Constants
     */
    public SkcTreeNode(int type)
    {
        this.type = type;
    }

    /**
     * Sets the type associated with the node.
     *
     * @param type the type of the node in the SKC format. see
     * beldetia.marvin.io.formats.skc.skcimport.Constants
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Gets the node type.
     *
     * @return the node type defined in Constants
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Adds a property to the node.
     *
     * @param key the property aftag
     * @param prop SKC-formatted property data
     */
    public void addProperty(int key, byte[] prop)
    {
        // Replaces any earlier value under the same key. The array itself is kept, so later
        // changes to it show through getProperty.
        propertyMap.put(key, prop);
    }

    /**
     * Adds a child to the node.
     *
     * @param child the new child.
     */
    public void addChild(SkcTreeNode child)
    {
        // Insertion order fixes the child indices used by getChild and print.
        children.add(child);
        // The child's parent becomes this node even if another node already lists it. That node's
        // list is left as it was.
        child.parent = this;
    }

    /**
     * Gets the parent of the node.
     *
     * @return the parent of the node or null if there is no parent.
     */
    public SkcTreeNode getParent()
    {
        return parent;
    }

    /**
     * Determines whether the node has a child or not.
     *
     * @return true if the node has at least one child, otherwise false.
     */
    public boolean hasChild()
    {
        return !children.isEmpty();
    }

    /**
     * Gets the number of children of the node.
     *
     * @return the number of children.
     */
    public int getChildCount()
    {
        return children.size();
    }

    /**
     * Gets the child with parameter index in the children list of the node.
     *
     * @param index the position of the child in the list.
     * @return the child.
     */
    public SkcTreeNode getChild(int index)
    {
        return children.get(index);
    }

    /**
     * Gets the list of children of the node.
     *
     * @return the children.
     */
    public List<SkcTreeNode> getChildren()
    {
        // This is the live list. Adding through it skips addChild, so the added child's parent is
        // not set.
        return children;
    }

    /**
     * Gets only the direct children with the same type(as parameter) of the node.
     *
     * @return the children.
     */
    public List<SkcTreeNode> getChildrenWithType(int childrenType)
    {
        // Keeps child order. Returns an empty list when no child has the type, never null.
        List<SkcTreeNode> childrenWithType = new ArrayList<>(children.size());

        for (SkcTreeNode child : children)
        {
            if (child.getType() == childrenType)
            {
                childrenWithType.add(child);
            }
        }
        return childrenWithType;
    }

    /**
     * Gets the number of properties of the node.
     *
     * @return the number of properties
     */
    public int getPropertyCount()
    {
        return propertyMap.size();
    }

    /**
     * Gets the property with the key given in the parameter.
     *
     * @param key the property key
     * @return the property or null if the node does not contain a property with
     * the given key.
     */
    public byte[] getProperty(int key)
    {
        return propertyMap.get(key);
    }

    /**
     * Determines whether the node contains a property or not.
     *
     * @param key the property key
     * @return true if the node contains the property, otherwise false.
     */
    public boolean hasProperty(int key)
    {
        return propertyMap.containsKey(key);
    }

    @Override
    public String toString()
    {
        // Prints only this node and its properties, not its children. The index is the one
        // SkcParserUtil.getNodeIndex reports.
        int indexInChildren = SkcParserUtil.getNodeIndex(this);
        return print(0, indexInChildren, false);
    }

    public String print()
    {
        // Prints the whole subtree, with this node at depth 0 and index 0.
        return print(0, 0, true);
    }

    /**
     * Each level is indented one tab more, and properties sit one tab deeper than their node.
     * Property order follows HashMap iteration, not insertion. Child indices count from 0 in list
     * order.
     */
    public String print(int depth, int indexInBefore, boolean isSubtree)
    {
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < depth; j++)
            sb.append("\t");

        sb.append("Object type: " + Constants.getTypeName(this.type) + " index: " + indexInBefore + "\n");

        Set<Map.Entry<Integer, byte[]>> prop = this.propertyMap.entrySet();
        for (Map.Entry<Integer, byte[]> e : prop)
        {
            for (int j = 0; j < depth + 1; j++)
                sb.append("\t");

            sb.append(Constants.getConstantName(this.type, e.getKey().intValue()) + " : " + Arrays.toString(e.getValue()) + "\n");
        }

        if (isSubtree)
        {
            int index = 0;
            for (SkcTreeNode child : this.getChildren())
            {
                sb.append(child.print(depth + 1, index, true));
                index++;
            }
        }
        return sb.toString();
    }

    public Iterator<Map.Entry<Integer, byte[]>> getPropertyIterator()
    {
        return propertyMap.entrySet().iterator();
    }

    public void removeProperty(int key)
    {
        // Removing a key that is absent does nothing.
        propertyMap.remove(Integer.valueOf(key));
    }

    public void setCXNPoperty(Object key, Object value)
    {
        cxnProperties.put(key, value);
    }

    public Object getCXNProperty(Object key)
    {
        return cxnProperties.get(key);
    }
}
