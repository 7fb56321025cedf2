package fi.solnotec.data.tree;

import java.io.Serializable;
import java.util.List;

/**
 * Tree whose nodes can be added and removed. A node may have several parents; a null parent
 * marks a root.
 */
public interface MutableTree<N extends Serializable> extends Serializable
{
    /** Returns the root nodes. */
    List<N> getRoots();

    /** Returns the parents of the node, or null for an unknown node. */
    List<N> getParents(N node);

    /** Returns the children of the parent; a null parent gives the roots. */
    List<N> getChildren(N parent);

    /** Adds the node under the parent (null for a root); false if the node was already there. */
    boolean add(N parent, N node);

    /** Removes the node, with its children when recursive; false if it was not there. */
    boolean remove(N node, boolean recursive);
}
