/*
 * Tests XmlUtil's helpers for parsing streams, building elements and serializing documents. It
 * also tests XmlObject, which maps child elements onto objects of a given class. Each object is
 * made by reflection and fed its element through parseElement; a null result drops it. Nested
 * elements reach parseChild. The fixtures Item and Shelf.Book implement these hooks. Item also
 * records the parent, data and finish calls, so the tests can see which ones parseChildList,
 * parseChildListFirst and parseChildObject make.
 */
package fi.solnotec.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {

    /**
     * Parses a UTF-8 string and returns its root element, which the tests both read and extend.
     */
    private static Element parse(String xml) throws Exception {
        return XmlUtil.parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void parseBuildAndSerialize() throws Exception {
        // readToString decodes UTF-8 and returns the empty string for a null stream.
        assertEquals("äö", XmlUtil.readToString(new ByteArrayInputStream("äö".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", XmlUtil.readToString(null));
        assertNull(XmlUtil.parseXML(null));

        Element root = parse("<root><a x='1'>text</a></root>");
        assertEquals("text", root.getElementsByTagName("a").item(0).getTextContent());
        Document doc = root.getOwnerDocument();
        XmlUtil.appendTextElement(root, "b", "two");
        // The expected output below has no empty or none element, so empty text and a null value
        // append nothing.
        XmlUtil.appendTextElement(root, "empty", "");
        XmlUtil.appendTextElement(root, "c", "three", new String[][] {{"k", "v"}});
        XmlUtil.appendElement(doc, root, "d", 4);
        XmlUtil.appendElement(doc, root, "none", null);
        // The element returned by serializeXML is appended under root; parseXML is not used on
        // this path.
        XmlUtil.appendElement(doc, root, new XmlUtil.XmlSerializable() {
            @Override
            public void parseXML(Element parentEl) {
            }

            @Override
            public Element serializeXML(Document d) {
                return XmlUtil.createTextElement(d, "e", "five");
            }
        });
        String xml = XmlUtil.serializeXML(doc);
        // Only the tail is compared, so whatever precedes the root element is not part of the
        // check.
        assertTrue(xml, xml.endsWith("<root><a x=\"1\">text</a><b>two</b><c k=\"v\">three</c><d>4</d><e>five</e></root>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlUtil.serializeXML(doc, out);
        // Output streamed as UTF-8 matches the string form exactly.
        assertEquals(xml, out.toString("UTF-8"));
        assertEquals("", XmlUtil.serializeXML((Document) null));

        Document fresh = XmlUtil.newDocument();
        fresh.appendChild(XmlUtil.createTextElement(fresh, "only", "x"));
        assertTrue(XmlUtil.serializeXML(fresh).endsWith("<only>x</only>"));
    }

    @Test
    public void objectTreesFromElements() throws Exception {
        // Children of shelf in order: item a, a text node, a comment, item skip, then item b
        // holding items c and d. Only elements are parsed.
        Element shelf = parse("<shelf><item name='a' size='1'/>text<!-- c --><item name='skip'/>"
            + "<item name='b' size='2'><item name='c' size='bad'/><item name='d' size='4'/></item></shelf>");
        Item[] items = XmlObject.parseChildList(shelf, Item.class, null, "data");
        // Item skip is refused because parseElement returns null, which leaves a and b.
        assertEquals(2, items.length);
        assertEquals("a", items[0].name);
        assertTrue("top-level objects are finished", items[0].finished);
        // Item c has size "bad", so Integer.parseInt throws. Both children are still listed
        // because parseChild adds the child before parsing, and parsing goes on to d.
        assertEquals("a bad number is logged and the rest still parsed", 2, items[1].children.size());
        assertEquals(4, items[1].children.get(1).size);
        // The data argument reaches parseElement of each top-level object.
        assertEquals("data", items[1].data);

        Item first = XmlObject.parseChildListFirst(shelf, Item.class, null, null);
        assertEquals("a", first.name);
        // parseChildObject passes "parent" to setParent but does not call onFinishParse.
        Item own = XmlObject.parseChildObject((Element) shelf.getFirstChild(), Item.class, "parent", null);
        assertEquals("parent", own.parent);
        assertFalse(own.finished);
        // Index 3 is item skip, which parseElement refuses, so the result is null.
        assertNull(XmlObject.parseChildObject((Element) shelf.getChildNodes().item(3), Item.class, null, null));

        // Inner classes are made with their enclosing object.
        Shelf owner = new Shelf();
        // Book is an inner class, so its constructor takes a Shelf. The owner passed in becomes
        // each Book's enclosing instance, and all three items are accepted.
        Shelf.Book[] books = XmlObject.parseChildList(shelf, Shelf.Book.class, owner, null);
        assertEquals(3, books.length);
        assertSame(owner, books[0].owner());
        // A String owner matches no Book constructor, so both calls return null.
        assertNull("no such constructor", XmlObject.parseChildList(shelf, Shelf.Book.class, "not a shelf", null));
        assertNull(XmlObject.parseChildListFirst(shelf, Shelf.Book.class, "not a shelf", null));
    }

    @Test
    public void booleans() {
        // Null, empty, "0" and "false" in any letter case give false; every other value gives
        // true.
        assertFalse(XmlObject.parseBoolean(null));
        assertFalse(XmlObject.parseBoolean(""));
        assertFalse(XmlObject.parseBoolean("0"));
        assertFalse(XmlObject.parseBoolean("FALSE"));
        assertTrue(XmlObject.parseBoolean("1"));
        assertTrue(XmlObject.parseBoolean("True"));
        assertTrue("anything else", XmlObject.parseBoolean("yes"));
    }
}

/** An element with a name and nested items with a size; named "skip" it is refused. */
class Item extends XmlObject {
    String name;
    int size;
    /**
     * Holds whatever setParent receives; stays null when no parent is set.
     */
    Object parent;
    Object data;
    /**
     * Set only by onFinishParse, which shows whether the parse finished the object.
     */
    boolean finished;
    List<Item> children = new ArrayList<>();

    @Override
    public XmlObject parseElement(Element element, String localName, Object data) {
        name = element.getAttribute("name");
        this.data = data;
        // Returning null tells XmlObject to drop this element; any other result is kept.
        return name.equals("skip") ? null : this;
    }

    @Override
    public boolean parseChild(Element element, String localName, Object data) {
        // The child is added before its size is parsed. A bad number therefore leaves it in the
        // list with size 0.
        Item child = new Item();
        children.add(child);
        child.size = Integer.parseInt(element.getAttribute("size"));
        return true;
    }

    @Override
    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public void onFinishParse() {
        finished = true;
    }
}

/**
 * Enclosing class for Book, so tests can check that parsing passes an owner into an inner-class
 * constructor.
 */
class Shelf {
    public class Book extends XmlObject {
        public Book() {
        }

        /**
         * Returns the enclosing Shelf the Book was built with.
         */
        Shelf owner() {
            return Shelf.this;
        }

        @Override
        public XmlObject parseElement(Element element, String localName, Object data) {
            return this;
        }

        @Override
        public boolean parseChild(Element element, String localName, Object data) {
            return true;
        }

        @Override
        public void setParent(Object parent) {
        }
    }
}
