package fi.solnotec.util;

import android.util.Log;

import fi.solnotec.log.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for objects that are parsed from XML DOM elements.
 */
public abstract class XmlObject
{
	private final static String TAG = "XmlObject";
	//=== Public Methods =================================================================================================================

	/**
	 * Create array of objects of class <T> from all children of element.
	 *
	 * @param element parent element
	 * @param childClass child class
	 * @param parent parent object
	 * @param data user data passed on to the parse methods of the children
	 * @return array of objects of type <T>, or null if instantiating a child fails. The array may be empty if no valid children could be parsed.
	 */
	public static <T extends XmlObject> T[] parseChildList(final Element element, final Class<T> childClass, final Object parent, final Object data)
	{
		T[] result = null;
		try
		{
			final ArrayList<T> childList = new ArrayList<T>(1);

			NodeList nodeList = element.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node childNode = nodeList.item(i);
				// Text, comment and whitespace nodes between elements are skipped.
				if (childNode.getNodeType() == Element.ELEMENT_NODE)
				{
					T child = null;
					// getEnclosingClass() is non-null for any nested class, static or not. When a
					// parent is given, such a class needs a public constructor taking exactly the
					// enclosing class, and parent must be an instance of it. Otherwise the
					// exception is caught below and the whole call returns null.
					final Class<?> parentClass = childClass.getEnclosingClass();
					if (parentClass != null && parent != null)
					{
						// To be able to instantiate the internal class, its parent object must
						// be passed as parameter.
						final Constructor<T> constructor = childClass.getConstructor(parentClass);
						if (constructor != null)
						{
							child = constructor.newInstance(parent);
						}
					}
					else
					{
						// Class is not internal, so it can be instantiated without a parent object.
						child = childClass.newInstance();
						// setParent is called only on this branch. On the constructor branch the
						// parent reaches the child only through its constructor.
						child.setParent(parent);
					}

					// A child whose parseElement returns null is dropped without a log entry and
					// the loop goes on. parseChildren runs only for accepted children.
					if (child.parseElement((Element) childNode, childNode.getNodeName(), data) != null)
					{
						child.parseChildren((Element) childNode, data);
						childList.add(child);

						// onFinishParse runs only for top-level objects, after their whole subtree
						// has been parsed.
						if (parent == null)
						{
							// XML Object has no parent object; this must be the root
							// element, so we can call onFinishParse to let the object
							// do final modifications to itself, if needed.
							child.onFinishParse();
						}
					}
				}
			}

			// Array.newInstance gives an array whose runtime type is T[]. A plain Object[] would
			// make the caller's T[] assignment throw ClassCastException.
			@SuppressWarnings("unchecked")
			T[] nullArray = (T[]) java.lang.reflect.Array.newInstance(childClass, childList.size());
			result = childList.toArray(nullArray);
		}
		catch (InstantiationException ex)
		{
			// Any reflection failure, including an exception thrown by a constructor, discards the
			// children parsed so far, and the method returns null.
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (IllegalAccessException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (NoSuchMethodException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (IllegalArgumentException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (InvocationTargetException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}

		return result;
	}

	/**
	 * Parse child list and returns the first object.
	 *
	 * @param element
	 * @param childClass
	 * @param parent
	 * @return first element of type <T>, or null if parsing fails.
	 */
	public static <T extends XmlObject> T parseChildListFirst(final Element element, final Class<T> childClass, final Object parent, final Object data)
	{
		T p = null;

		try
		{
			NodeList nodeList = element.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node childNode = nodeList.item(i);
				if (childNode.getNodeType() == Element.ELEMENT_NODE)
				{
					if (p == null)
					{

						final Class<?> parentClass = childClass.getEnclosingClass();
						if (parentClass != null && parent != null)
						{
							Constructor<T> constr = childClass.getConstructor(parentClass);

							if (constr != null)
							{
								p = constr.newInstance(parent);
							}
						}
						else
						{
							p = childClass.newInstance();
							p.setParent(parent);
						}

						if (p.parseElement((Element) childNode, childNode.getNodeName(), data) != null)
						{
							p.parseChildren((Element) childNode, data);
							if (parent == null)
							{
								// XML Object has no parent object; this must be the root
								// element, so we can call onFinishParse to let the object
								// do final modifications to itself, if needed.
								p.onFinishParse();
							}
						}
						else
						{
							// Resetting p lets the next element child be tried, so the result is
							// the first child that parseElement accepts, not just the first child
							// element.
							p = null;
						}
					}
					else
					{
						// This is logged once for every element child after the accepted one.
						Logger.logW(TAG, "Tried to parse a child object of type'" + element.getNodeName()
						          + "', but several objects were found. Ignoring all except the first.");
					}
				}
			}
		}
		catch (InstantiationException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (IllegalAccessException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (NoSuchMethodException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (IllegalArgumentException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (InvocationTargetException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}

		return p;
	}

	/**
	 * Parse The child in element.
	 *
	 * @param element
	 * @param childClass
	 * @param parent
	 * @return parsed object of type <T>, or null if parsing fails.
	 */
	public static <T extends XmlObject> T parseChildObject(final Element element, final Class<T> childClass, final Object parent, final Object data)
	{
		T p = null;
		try
		{
			final Class<?> parentClass = childClass.getEnclosingClass();
			if (parentClass != null && parent != null)
			{
				Constructor<T> constr = childClass.getConstructor(parentClass);

				if (constr != null)
				{
					p = constr.newInstance(parent);
				}
			}
			else
			{
				p = childClass.newInstance();
				p.setParent(parent);
			}

			// Unlike the list methods, this parses element itself rather than its children.
			if (p.parseElement(element, element.getNodeName(), data) != null)
			{
				p.parseChildren(element, data);
				if (parent == null)
				{
					// XML Object has no parent object; this must be the root
					// element, so we can call onFinishParse to let the object
					// do final modifications to itself, if needed.
					p.onFinishParse();
				}
			}
			else
			{
				p = null;
			}
		}
		catch (InstantiationException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (IllegalAccessException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (NoSuchMethodException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (IllegalArgumentException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		catch (InvocationTargetException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}

		return p;
	}

	/**
	 * Passes every child element of the given element to parseChild().
	 *
	 * @param element the parent element to be parsed.
	 * @param data user data passed on to parseChild().
	 */
	public void parseChildren(Element element, final Object data)
	{
		NodeList nodeList = element.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node childNode = nodeList.item(i);
			if (childNode.getNodeType() == Element.ELEMENT_NODE)
			{
				// A NumberFormatException from one child is logged, and the remaining children are
				// still parsed. Other exceptions reach the caller.
				try
				{
					parseChild((Element) childNode, childNode.getNodeName(), data);
				}
				catch (NumberFormatException ex)
				{
					Logger.logE(TAG, android.util.Log.getStackTraceString(ex));
				}
			}
		}
	}

	/**
	 * Function that actually analyzes the child (data of inner objects).
	 *
	 * @param element the element to be parsed.
	 * @param localName the name of element to be parsed.
	 * @param data user data if needed.
	 *
	 * @return TRUE if the object was parsed, and FALSE if not.
	 */
	public abstract boolean parseChild(Element element, String localName, Object data);

	/**
	 * Function that actually analyzes the XMLElement, so XML format can be read to object fields.
	 *
	 * @param element the element to be parsed.
	 * @param localName the name of element to be parsed.
	 * @param data user data if needed.
	 *
	 * @return reference to the parsed object, or null if failed.
	 */
	public abstract XmlObject parseElement(Element element, String localName, Object data);

	/**
	 * Implement this to receive the parent object of a newly created child object.
	 *
	 * @param parent the parent object, may be null.
	 */
	public abstract void setParent(Object parent);

	/**
	 * Called by the static parse methods after the whole element has been parsed, when the object has no parent object.
	 * In your implementation of this method, set appropriate information in the child objects,
	 * copy some attribute data from the parent object, etc.
	 */
	public void onFinishParse() {}


	//=== Static Methods =================================================================================================================
	protected static boolean parseBoolean(String boolStr)
	{
		// Null or empty input is false.
		if ((boolStr == null) || (boolStr.length() == 0))
		{
			android.util.Log.w(TAG, "Unexpected empty boolean string, assuming FALSE");
			return false;
		}
		// Only "0", "1" and "true"/"false" in any letter case are recognised. Any other text, such
		// as "yes" or " false" with a leading space, counts as true with a warning.
		if (boolStr.equals("0") || boolStr.equalsIgnoreCase("false"))
		{
			return false;
		}
		if (boolStr.equals("1") || boolStr.equalsIgnoreCase("true"))
		{
			return true;
		}
		android.util.Log.w(TAG, "Unexpected boolean string '" + boolStr + "', assuming TRUE");
		return true;
	}

}
