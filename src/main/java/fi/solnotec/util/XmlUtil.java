/*
 * Creates, parses and serializes DOM documents, plus helpers that append text or serializable
 * child elements to a parent. One builder factory and one transformer factory are kept in static
 * fields and created on first use: newDocument and parseXML create the builder factory, and both
 * serializeXML methods create the transformer factory. The two getters do not create anything, so
 * they return null until one of those calls or an init method has run.
 */
package fi.solnotec.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil
{
	private static final String TAG = "XmlUtil";

	/**
	 * Namespace-aware builder factory shared by newDocument and parseXML; it stays null until
	 * initDefaultDomFactory runs.
	 */
	private static DocumentBuilderFactory _defaultDomFactory;

	private static TransformerFactory     _defaultDomTransformerFactory;

	/**
	 * Implementers read their state from a given element and build their own element inside the
	 * document they are given; appendElement calls serializeXML.
	 */
	public interface XmlSerializable
	{
		public abstract void parseXML(Element parentEl) throws IllegalArgumentException;

		public abstract Element serializeXML(Document doc);
	}

	public static DocumentBuilderFactory getDefaultBuilderFactory()
	{
		return _defaultDomFactory;
	}

	public static TransformerFactory getDefaultTransformerFactory()
	{
		return _defaultDomTransformerFactory;
	}

	/**
	 * Reads the whole stream as UTF-8 in chunks of up to 1024 chars. A null stream gives ""
	 * instead of an exception.
	 */
	public static String readToString(InputStream in) throws IOException
	{
		String result = "";
		if (null != in)
		{
			StringWriter writer = new StringWriter();
			char[] buffer = new char[1024];
			Reader reader = null;
			try
			{
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

				int n;
				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
			}
			finally
			{
				// The stream is closed here even when reading throws, so the caller must not reuse
				// it.
				in.close();
			}

			result = writer.toString();
		}

		return result;
	}

	public static Element createTextElement(Document doc, String eName, String textValue)
	{
		Element el = doc.createElement(eName);
		el.appendChild(doc.createTextNode(textValue));
		return el;
	}

	public static void appendTextElement(Element parentEl, String eName, String textValue)
	{
		// Appends nothing when the parent is null or the name or text is empty, so "" values leave
		// no empty element. A null name or text throws NullPointerException.
		if ((parentEl != null) && (eName.length() > 0) && (textValue.length() > 0))
		{
			parentEl.appendChild(createTextElement(parentEl.getOwnerDocument(), eName, textValue));
		}
	}

	public static void appendTextElement(Node parentEl, String eName, String textValue, String[][] attributes)
	{
		if ((parentEl != null) && (eName.length() > 0) && (textValue.length() > 0))
		{
			Element el = createTextElement(parentEl.getOwnerDocument(), eName, textValue);

			// Each inner array holds the attribute name at index 0 and its value at index 1.
			// Entries past index 1 are ignored, and a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (String[] a : attributes)
			{
				el.setAttribute(a[0], a[1]);
			}

			parentEl.appendChild(el);
		}
	}

	public static void appendElement(Document doc, Element parentEl, XmlSerializable subSerializable)
	{
		if ((parentEl != null) && (subSerializable != null))
		{
			Element el = subSerializable.serializeXML(doc);
			// serializeXML may return null to mean that nothing is added.
			if (el != null)
			{
				parentEl.appendChild(el);
			}
		}
	}

	/**
	 * The text is value.toString(). For example, the value 5 with eName "n" appends <n>5</n>. A
	 * null value appends nothing.
	 */
	public static void appendElement(Document doc, Element parentEl, String eName, Object value)
	{
		if ((parentEl != null) && (value != null))
		{
			Element el = doc.createElement(eName);
			if (el != null)
			{
				el.appendChild(doc.createTextNode(value.toString()));
				parentEl.appendChild(el);
			}
		}
	}

	public static Document newDocument() throws ParserConfigurationException
	{
		if (null == _defaultDomFactory)
		{
			initDefaultDomFactory();
		}

		return _defaultDomFactory.newDocumentBuilder().newDocument();
	}

	public static Document parseXML(InputStream in) throws SAXException, IOException, ParserConfigurationException
	{
		if (null == _defaultDomFactory)
		{
			initDefaultDomFactory();
		}

		Document doc = null;
		if (null != in)
		{
			// A new builder is made for each call. A DOMException is logged and null is returned,
			// while SAX and IO errors reach the caller. A null stream also returns null.
			DocumentBuilder db = _defaultDomFactory.newDocumentBuilder();
			try
			{
				doc = db.parse(in);
			}
			catch(org.w3c.dom.DOMException e)
			{
				Log.e(TAG, "DOMException occurred with code " + e.code + ". See http://download.oracle.com/javase/6/docs/api/constant-values.html");
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

		return doc;
	}

	public static void serializeXML(Document doc, OutputStream out) throws TransformerConfigurationException, TransformerException
	{
		if (null == _defaultDomTransformerFactory)
		{
			initDefaultDomTransformer();
		}

		if (null != doc)
		{
			javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(doc);

			javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(out);

			javax.xml.transform.Transformer xformer = _defaultDomTransformerFactory.newTransformer();
			xformer.transform(source, result);

			try
			{
				// The output stream is closed after a successful transform, so nothing more can be
				// written to it.
				out.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
	}

	public static String serializeXML(Document doc) throws TransformerConfigurationException, TransformerException
	{
		if (null == _defaultDomTransformerFactory)
		{
			initDefaultDomTransformer();
		}

		if (null != doc)
		{
			javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(doc);

			StringWriter sw = new StringWriter();
            javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(sw);

            javax.xml.transform.Transformer xformer = _defaultDomTransformerFactory.newTransformer();
			xformer.transform(source, result);

			try
			{
				sw.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}

			// A null document returns "" instead of a string.
			return sw.toString();
		}

		return "";
	}

	public static DocumentBuilderFactory initDefaultDomFactory()
	{
		if (null == _defaultDomFactory)
		{
			_defaultDomFactory = DocumentBuilderFactory.newInstance();

			_defaultDomFactory.setNamespaceAware(true);

			_defaultDomFactory.setIgnoringElementContentWhitespace(true);

			// Do not resolve external entities; not every parser supports these features.
			try
			{
				_defaultDomFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				_defaultDomFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				Log.w(TAG, Log.getStackTraceString(e));
			}
		}

		return _defaultDomFactory;
	}

	public static javax.xml.transform.TransformerFactory initDefaultDomTransformer()
	{
		// Created only once, and the same factory is reused by every later serializeXML call.
		if (null == _defaultDomTransformerFactory)
		{
			_defaultDomTransformerFactory = javax.xml.transform.TransformerFactory.newInstance();
		}

		return _defaultDomTransformerFactory;
	}
}
