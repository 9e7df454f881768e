/*
 * Loads an XML file located through ResourceFile into a DOM and reads element text from it.
 * getElementData(Element, String) finds the first matching descendant and hands it to
 * getElementData(Element), which returns only that element's first child as character data.
 */
package com.normenix.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDomParser
{
	public static Document getDocument (String fileName) throws Exception
	{
		File file = ResourceFile.getFile (fileName);
		// A resource that cannot be found yields null rather than an exception, so callers must
		// check the result.
		if (file == null)
			return null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		// Do not resolve external entities
		factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder ();
		Document document = (Document) builder.parse (file);
		return document;
	}
	
	public static String getElementData (Element element, String localName)
	{
		// Tag names are matched in document order across all descendants, not only direct
		// children.
		NodeList nodes = element.getElementsByTagName (localName);
		if (nodes == null)
			return null;
		if (nodes.getLength () == 0)
			return null;
		
		Node node = (Node) nodes.item (0);
		return getElementData ((Element) node);
	}
	
	public static String getElementData (Element element)
	{
		// Only the first child counts: for <a>x<b/>y</a> the result is "x", and for <a><b/>x</a>
		// it is null.
		Node node = element == null ? null : (Node) element.getFirstChild ();
		if (node == null)
			return null;
		
		if (! (node instanceof CharacterData))
			return null;
		
		CharacterData characterData = (CharacterData) node;
		return characterData.getData ();
	}
}
