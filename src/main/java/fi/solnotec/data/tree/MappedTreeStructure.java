package fi.solnotec.data.tree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tree where a node may have several parents (a DAG). A node whose parent list holds null is a
 * root; nodes keep insertion order through the linked set.
 */
public class MappedTreeStructure<N extends Serializable> implements
    MutableTree<N>
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<N> mNodes = new LinkedHashSet<N>();

    /**
     * Each node maps to its parent list; every node in mNodes has an entry, and null in a list
     * marks a root link.
     */
    private final Map<N, List<N>> mNodeParents = new HashMap<N, List<N>>();

    @Override
    public List<N> getRoots()
    {
        // Roots are the nodes with a null entry in their parent list, so the null-parent branch of
        // getChildren finds them.
        return this.getChildren(null);
    }

    @Override
    public List<N> getParents(N node)
    {
        // Returns the live stored list, so changes by the caller alter the tree; null for unknown
        // nodes.
        return this.mNodeParents.get(node);
    }

    /**
     * Linear scan over all nodes on every call. Children come back in node insertion order, and a
     * node listed twice under one parent would appear twice, which add prevents.
     */
    @Override
    public List<N> getChildren(N parent)
    {
        // get list of all possible children for this parent
        List<N> parentChildrenList = new LinkedList<N>();

        // iterate all nodes, find those that are children of the given parent
        for (N node : this.mNodes)
        {
            // get the parents for this node
            List<N> nodeParents = this.mNodeParents.get(node);

            // check the parents one-by-one
            for (N nodeParent : nodeParents)
            {
                // root node?
                if (parent == null && nodeParent == null)
                {
                    // add the node to the children list of the parent
                    parentChildrenList.add(node);

                    // The null parent cannot also match the non-null branch, so this only skips a
                    // redundant check.
                    continue;
                }

                // one of the parents matches?
                if (parent != null && nodeParent != null
                    && nodeParent.equals(parent))
                {
                    // add the node to the children list of the parent
                    parentChildrenList.add(node);
                }
            }
        }

        return parentChildrenList;
    }

    @Override
    public boolean add(N parent, N node)
    {
        // Null is reserved as the root marker, so it cannot be a node.
        if (node == null)
        {
            // the node can't be null
            return false;
        }

        // Returns false for an existing node, yet a new parent link is still recorded below, so a
        // second add gives the node an extra parent.
        boolean success = this.mNodes.add(node);

        List<N> nodeParents = this.mNodeParents.get(node);
        if (nodeParents == null)
        {
            nodeParents = new LinkedList<N>();
        }

        // parent not yet set for the node?
        if (!nodeParents.contains(parent))
        {
            // add to the list of parent(s) for this node
            nodeParents.add(parent);
        }

        this.mNodeParents.put(node, nodeParents);

        return success;
    }

    @Override
    public boolean remove(N node, boolean recursive)
    {
        // A node already removed by an earlier recursive branch is skipped here, which keeps
        // shared children from being processed twice.
        if (node == null || !this.mNodes.contains(node))
        {
            return false;
        }

        // remove recursively all children?
        if (recursive == true)
        {
            // remove all children of this node
            List<N> nodeChildren = this.getChildren(node);

            // remove children one by one
            for (N nodeChild : nodeChildren)
            {
                // A child with other parents is removed entirely as well, not only unlinked from
                // this node.
                remove(nodeChild, true);
            }
        }
        else
        {
            // remove the given node as a parent of its children
            List<N> nodeChildren = this.getChildren(node);

            // dis-associate the node from its children as their parent
            for (N nodeChild : nodeChildren)
            {
                // A child left with an empty parent list is neither a root nor anyone's child, so
                // it drops out of getRoots and toString.
                List<N> nodeChildParents = this.mNodeParents.get(nodeChild);
                nodeChildParents.remove(node);
                this.mNodeParents.put(nodeChild, nodeChildParents);
            }
        }

        // remove the parents of the node
        this.mNodeParents.remove(node);

        // remove the node itself
        this.mNodes.remove(node);

        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Starting from null walks from the roots; the root level prints with "- " and each level
        // adds four spaces.
        dumpNodeStructure(builder, null, "- ");
        return builder.toString();
    }

    private void dumpNodeStructure(StringBuilder target, N nodeSource,
        String indent)
    {
        if (nodeSource != null)
        {
            target.append(indent);
            target.append(nodeSource.toString());
            target.append('\n');
            // Indent grows only below real nodes, so roots stay at the base indent.
            indent = "    " + indent;
        }

        List<N> nodeChildren = this.getChildren(nodeSource);

        for (N nodeChild : nodeChildren)
        {
            // A node with several parents is printed once under each of them.
            dumpNodeStructure(target, nodeChild, indent);
        }
    }
}
