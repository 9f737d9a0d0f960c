// Stand-in for the maker's XML node class, which no registry serves: only the members that
// LCAJFileUploadThread calls, over the JDK's DOM parser.
package com.dassault_systemes.catjsystem;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CATXMLNode {

    private Element _element;

    private CATXMLNode(Element element) {
        _element = element;
    }

    /**
     * Parses the text and returns the root element's node, or null when it is not well-formed XML.
     */
    public static CATXMLNode createNode(BufferedReader reader) {
        try {
            return new CATXMLNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                          .parse(new InputSource(reader)).getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    public String getTag() {
        return _element.getTagName();
    }

    // The child elements, in document order.
    public Enumeration getChildren() {
        Vector children = new Vector();
        for (Node n = _element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(new CATXMLNode((Element) n));
            }
        }
        return children.elements();
    }

    public CATXMLNode getFirstChild() {
        Enumeration children = getChildren();
        return children.hasMoreElements() ? (CATXMLNode) children.nextElement() : null;
    }

    public String getAttr(String name, String def) {
        return _element.hasAttribute(name) ? _element.getAttribute(name) : def;
    }

    public String getContent() {
        return _element.getTextContent();
    }

    /**
     * The node's markup, with its children when withChildren is set, after the given indent.
     */
    public String toString(boolean withChildren, String indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(_element.cloneNode(withChildren)), new StreamResult(out));
            return indent + out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
