/*
 * Tests the mapped tree through the MutableTree interface on a fixed graph in which one node has
 * two parents. It checks listing order, the duplicate and null rules of add, the indented
 * toString, and both removal modes.
 */
package fi.solnotec.data.tree;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class MappedTreeStructureTest {

    /** root1 - a - c, root1 - b - c, root2: c has two parents. */
    private static MutableTree<String> tree() {
        MutableTree<String> tree = new MappedTreeStructure<>();
        assertTrue(tree.add(null, "root1"));
        assertTrue(tree.add("root1", "a"));
        assertTrue(tree.add("root1", "b"));
        assertTrue(tree.add("a", "c"));
        // add returns false because c already exists. Yet b still becomes c's second parent, as
        // the parent and child lists checked in rootsParentsAndChildren show.
        assertFalse("c is there already", tree.add("b", "c"));
        assertTrue(tree.add(null, "root2"));
        // A null node is refused.
        assertFalse(tree.add("a", null));
        return tree;
    }

    @Test
    public void rootsParentsAndChildren() {
        MutableTree<String> tree = tree();
        assertEquals(Arrays.asList("root1", "root2"), tree.getRoots());
        assertEquals(Arrays.asList("a", "b"), tree.getChildren("root1"));
        assertEquals(Arrays.asList("a", "b"), tree.getParents("c"));
        assertEquals(Arrays.asList("c"), tree.getChildren("b"));
        assertNull(tree.getParents("unknown"));
        // Each depth level indents four more spaces, and c is printed once under each of its
        // parents.
        assertEquals("- root1\n    - a\n        - c\n    - b\n        - c\n- root2\n", tree.toString());
    }

    @Test
    public void removal() {
        MutableTree<String> tree = tree();
        // Without its children: they lose this parent only.
        assertTrue(tree.remove("a", false));
        // Removing a without its children leaves c with b as its only parent. Afterwards a is
        // unknown, which is why getParents gives null and a second remove returns false.
        assertEquals(Arrays.asList("b"), tree.getParents("c"));
        assertEquals(Arrays.asList("b"), tree.getChildren("root1"));
        assertNull(tree.getParents("a"));
        assertFalse(tree.remove("a", false));

        // With its children: the whole subtree goes, whatever other parents it had.
        tree = tree();
        assertTrue(tree.remove("root1", true));
        assertEquals(Arrays.asList("root2"), tree.getRoots());
        assertNull(tree.getParents("c"));
        assertNull(tree.getParents("b"));
        // A null node counts as not present, so remove returns false.
        assertFalse(tree.remove(null, true));
    }
}
