package com.velvedex.ncw.migrator.mohican.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper class for manipulating XML. For the moment, contains methods for manipulating
 * XML DOM documents.
 */
public class XmlHelper {

	/**
	 * Loads an XML file into DOM document.
	 * 
	 * @param xmlFile
	 *            The XML file to load.
	 * @return The loaded DOM document.
	 * @throws ParserConfigurationException
	 *             if the parser being used has a serious configuration problem.
	 * @throws SAXException
	 *             if a parsing error occured.
	 * @throws IOException
	 *             if a stream reading error occured.
	 */
	public Document loadDomDoc(final File xmlFile)
			throws ParserConfigurationException, SAXException, IOException {
		// Sanity check
		if (!xmlFile.exists()) {
			throw new IllegalArgumentException("XML File does not exist: " + xmlFile);
		}

		// External entities are not resolved
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off external entities, XInclude and entity expansion means the parser never
		// fetches files or URLs that the backup script refers to. Only the file's own content is
		// loaded.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		InputStream xmlFileInStream = null;
		Document doc = null;
		try {
			xmlFileInStream = new FileInputStream(xmlFile);
			final InputSource inputSrc = new InputSource(xmlFileInStream);
			doc = builder.parse(inputSrc);
		} finally {
			if (null != xmlFileInStream) {
				xmlFileInStream.close();
			}
		}

		return doc;
	}

	/**
	 * Saves a DOM document to an XML file.
	 * 
	 * @param doc
	 *            The DOM document to save.
	 * @param xmlFile
	 *            The destination XML file. The file does not have to exist.
	 * @throws TransformerException
	 *             if an error occured in transforming or writing the document to file.
	 * @throws IOException
	 *             if an I/O error occured.
	 */
	public void saveDomDoc(final Document doc, final File xmlFile)
			throws TransformerException, IOException {
		OutputStream xmlFileOutStream = null;
		try {
			final Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			final DOMSource domSrc = new DOMSource(doc);
			// This creates or truncates the destination before writing. If the transform fails
			// partway, a partial file is left, and the stream is still closed.
			xmlFileOutStream = new FileOutputStream(xmlFile);
			StreamResult streamResult = new StreamResult(xmlFileOutStream);
			// A default Transformer is an identity copy, so the DOM is written as it is with no
			// stylesheet applied.
			transformer.transform(domSrc, streamResult);
		} finally {
			if (null != xmlFileOutStream) {
				xmlFileOutStream.close();
			}
		}
	}
}
