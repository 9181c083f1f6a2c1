/*
 * Holds a named tree of string attributes and child elements and turns it into an indented XML
 * fragment with no XML declaration. toXmlString wraps the tree in a DOM fragment, built by
 * createElements recursing through the children, then runs an identity Transformer over it into a
 * StringWriter. The child array is stored as given, not copied, so changes made to it after
 * setSubElements show up in the output.
 */
package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.MigrationException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class TaskElement {

    private final String _name;

    /**
     * Keeps insertion order; setProperty on an existing key replaces the value but keeps the key's
     * first position.
     */
    private final Map _props;

    /**
     * Null until setSubElements is called; createElements then emits no children.
     */
    private TaskElement[] _subElements;

    public TaskElement(String name) {
        _name = name;
        _props = new LinkedHashMap();
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the previous value for the key, or null if the key was new.
     */
    public String setProperty(String propName, String propValue) {
        return (String) _props.put(propName, propValue);
    }

    /**
     * Read-only view, so callers must go through setProperty; it still reflects later changes.
     */
    public Map getProperties() {
        return Collections.unmodifiableMap(_props);
    }

    public void setSubElements(TaskElement[] subElements) {
        _subElements = subElements;
    }

    public TaskElement[] getSubElements() {
        return _subElements;
    }

    /**
     * Example: an element "role" with action=add and name=user serializes to a single empty role
     * element carrying those two attributes. Parser-setup and transform failures are wrapped in
     * MigrationException.
     */
    public String toXmlString() throws MigrationException {
        Writer outputWriter = null;

        try {
            DocumentFragment taskFragment = convertToDomFragment(this);
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                    "yes");

            DOMSource domSrc = new DOMSource(taskFragment);
            outputWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(outputWriter);
            transformer.transform(domSrc, streamResult);

        } catch (ParserConfigurationException pce) {
            throw new MigrationException(pce);
        } catch (TransformerException te) {
            throw new MigrationException(te);
        } finally {
            // Closing a StringWriter has no effect on its buffer, so the text is still read after
            // this.
            if (outputWriter != null) {
                try {
                    outputWriter.close();
                } catch (IOException ioe) {
                    throw new MigrationException(ioe);
                }
            }
        }
        // Reached only when no exception was thrown, so outputWriter is set here.
        return outputWriter.toString();
    }

    /**
     * Makes a new empty Document on each call, because DOM nodes must be created by the document
     * that holds them; the fragment has no document root around the element.
     */
    private DocumentFragment convertToDomFragment(TaskElement elem)
            throws ParserConfigurationException {
        assert elem != null : "Null elem";

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                .newInstance();

        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document outputDoc = builder.newDocument();
        DocumentFragment outputFragment = outputDoc.createDocumentFragment();

        outputFragment.appendChild(createElements(elem, outputDoc));

        return outputFragment;
    }

    /**
     * Depth-first: creates an element named after elem, sets each property as an attribute, then
     * appends each child's subtree in array order. A null child entry fails the assertion.
     */
    private Element createElements(TaskElement elem, Document outputDoc) {
        assert elem != null : "Null elem";
        assert outputDoc != null : "Null outputDoc";

        Element currentRoot = outputDoc.createElement(elem.getName());

        // add attribute properties to current root
        Set entrySet = elem.getProperties().entrySet();
        Iterator entryIt = entrySet.iterator();
        while (entryIt.hasNext()) {
            Map.Entry propEntry = (Map.Entry) entryIt.next();
            currentRoot.setAttribute((String) propEntry.getKey(),
                    (String) propEntry.getValue());
        }

        TaskElement[] subElements = elem.getSubElements();
        if (subElements != null) {
            for (int i = 0; i < subElements.length; i++) {
                currentRoot.appendChild(createElements(subElements[i],
                        outputDoc));
            }
        }

        return currentRoot;
    }
}
