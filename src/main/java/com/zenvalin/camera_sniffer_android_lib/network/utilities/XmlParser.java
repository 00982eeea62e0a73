package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import android.util.Xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an XmlNode tree using a stack of open elements. Its state is not reset between parse
 * calls, so use one instance per document.
 */
public class XmlParser extends DefaultHandler {

    private String text;
    private XmlNode current = null;
    private Stack<XmlNode> stack = new Stack<XmlNode>();

    /**
     * After the last end tag, current points to the root element.
     */
    public XmlNode parse(String xml) throws SAXException {
        Xml.parse(xml, this);
        return current;
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver an element's text in several chunks, so they are concatenated.
        if(text == null)
            text =  new String(ch, start, length);
        else
            text = text + new String(ch, start, length);
        super.characters(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException{
        super.endElement(uri, localName, qName);
        // text is reset at start and end tags. As a result, a parent keeps only the text after
        // its last child.
        this.current.setValue(text);
        // Popping and then adding the node to the new top is what links the tree. The root is
        // never added to a parent and stays in current.
        stack.remove(stack.size() - 1);
        if(!stack.isEmpty()){
            XmlNode s = stack.lastElement();
            s.add(this.current);
            this.current = s;
        }

        text = null;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
        super.startElement(uri, localName, qName, attributes);

        // Falls back to the local name when the parser gives no qualified name.
        if(qName.equals("")){
            qName = localName;
        }

        this.current = new XmlNode(qName);
        this.current.readAttributes(attributes);
        stack.add(this.current);
        text = null;
    }
}
