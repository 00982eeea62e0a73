package com.welrozo.android.framework.cache;

import android.util.Xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML string into a tree of TreeNode objects.
 */
public class XmlTreeParser extends DefaultHandler {

	/**
	 * Elements started but not yet ended; the top is the element whose text is being collected.
	 */
	private Stack<TreeNode> openNodes = new Stack<TreeNode>();
	/**
	 * Text collected so far for each enclosing element, held while a child element is open.
	 */
	private Stack<String> pendingTexts = new Stack<String>();
	private TreeNode currentNode = null;
	private String text;
	
	public XmlTreeParser() {}
	
	/**
	 * Parses the given XML and returns the root node.
	 * 
	 * @param xml
	 * @return the root node
	 * @throws SAXException
	 */
	public TreeNode parse(String xml) throws SAXException {
		Xml.parse(xml, this);
		// After the last end tag the stack is empty and currentNode is left on the root.
		return currentNode;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text may arrive in several chunks, so chunks are joined. Whitespace is kept.
		if(text == null) {
			text = new String(ch, start,length);
		} else {
			text += new String(ch, start,length);
		}
		super.characters(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		super.endElement(uri, localName, qName);
		// The value stays null for an element with no text.
		currentNode.setValue(text);
		
		// The finished node is attached to its parent when it closes, so children keep document
		// order.
		openNodes.remove(openNodes.size() - 1);
		if(!openNodes.isEmpty()) {
			TreeNode nextToLastNode = openNodes.lastElement();
			nextToLastNode.add(currentNode);
			currentNode = nextToLastNode;
		}
		text = pendingTexts.pop();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		super.startElement(uri, localName, qName, attributes);
		
		String elementName = qName;
		if(elementName.equals("")) {
			elementName = localName;
		}
		pendingTexts.push(text);
		text = null;
		currentNode = new TreeNode(elementName);
		currentNode.addAttributes(attributes);
		openNodes.add(currentNode);
	}
}
