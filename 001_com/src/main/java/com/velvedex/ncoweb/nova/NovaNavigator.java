package com.velvedex.ncoweb.nova;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.util.SingleObjectIterator;

/**
 * A Jaxen navigator over Nova trees: a Nova is an element named by its type, its properties are
 * attributes (NPathAttribute nodes, null values left out) and its children are child elements.
 * The document node is a virtual parent of the Nova an XPath is evaluated on, so
 * <code>/ncchart[1]/@name</code> evaluated on an <code>ncchart</code> Nova gives its name attribute
 * and <code>//prompt</code> gives that Nova and its descendants of type prompt. Results are lists
 * of Nova and NPathAttribute objects.
 */
public class NovaNavigator extends DefaultNavigator
{
    private static final long serialVersionUID = 1L;

    /**
     * The navigator holds no state, so this one instance serves every XPath.
     */
    private static final NovaNavigator _instance = new NovaNavigator();

    /**
     * The document node: a virtual parent of the Nova an XPath is evaluated on.
     */
    private static class NovaDocument
    {
        private final Nova _root;

        NovaDocument(Nova root)
        {
            _root = root;
        }
    }

    public static NovaNavigator getInstance()
    {
        return _instance;
    }

    public XPath parseXPath(String xpath) throws JaxenException
    {
        // Binds the XPath to this navigator, so it is evaluated over Nova trees.
        return new BaseXPath(xpath, this);
    }

    public Object getDocumentNode(Object contextNode)
    {
        // An existing document node is returned as it is.
        if (contextNode instanceof NovaDocument)
        {
            return contextNode;
        }
        // An attribute belongs to the document of the Nova that owns it.
        if (contextNode instanceof NPathAttribute)
        {
            contextNode = ((NPathAttribute) contextNode).getParent();
        }
        // A new wrapper around whichever Nova the context is, so "/" from a child Nova treats that
        // child as the root element.
        return new NovaDocument((Nova) contextNode);
    }

    public Iterator getChildAxisIterator(Object contextNode)
    {
        if (contextNode instanceof NovaDocument)
        {
            // The document's only child is the wrapped Nova, which is why "/ncchart[1]" selects
            // it.
            return new SingleObjectIterator(((NovaDocument) contextNode)._root);
        }
        if (contextNode instanceof Nova)
        {
            return ((Nova) contextNode).getChildrenSet().iterator();
        }
        // Attributes and other objects have no children.
        return JaxenConstants.EMPTY_ITERATOR;
    }

    public Iterator getAttributeAxisIterator(Object contextNode)
    {
        if (!(contextNode instanceof Nova))
        {
            return JaxenConstants.EMPTY_ITERATOR;
        }
        Nova nova = (Nova) contextNode;
        List<NPathAttribute> attributes = new ArrayList<NPathAttribute>();
        // Properties with null values give no attribute, so a test on them is false and never
        // matches the text "null".
        for (Enumeration<String> e = nova.getPropertyNames(); e.hasMoreElements();)
        {
            String name = e.nextElement();
            Object value = nova.getAttributeValueByName(name);
            if (value != null)
            {
                attributes.add(new NPathAttribute(nova, name, value));
            }
        }
        return attributes.iterator();
    }

    public String getElementNamespaceUri(Object element)
    {
        // Elements and attributes are in no namespace, so only unprefixed name tests match them.
        return "";
    }

    public String getElementName(Object element)
    {
        String type = ((Nova) element).getType();
        // An untyped Nova gets the empty name, which no name test matches.
        return type == null ? "" : type;
    }

    public String getElementQName(Object element)
    {
        return getElementName(element);
    }

    public String getAttributeNamespaceUri(Object attribute)
    {
        return "";
    }

    public String getAttributeName(Object attribute)
    {
        return ((NPathAttribute) attribute).getName();
    }

    public String getAttributeQName(Object attribute)
    {
        return getAttributeName(attribute);
    }

    public boolean isDocument(Object object)
    {
        return object instanceof NovaDocument;
    }

    public boolean isElement(Object object)
    {
        return object instanceof Nova;
    }

    public boolean isAttribute(Object object)
    {
        return object instanceof NPathAttribute;
    }

    public boolean isNamespace(Object object)
    {
        return false;
    }

    public boolean isComment(Object object)
    {
        return false;
    }

    public boolean isText(Object object)
    {
        return false;
    }

    public boolean isProcessingInstruction(Object object)
    {
        return false;
    }

    public String getCommentStringValue(Object comment)
    {
        return "";
    }

    /**
     * Novas hold no text, so an element's string value is empty.
     */
    public String getElementStringValue(Object element)
    {
        // So a predicate such as [.='x'] on an element is false for any non-empty x.
        return "";
    }

    public String getAttributeStringValue(Object attribute)
    {
        // The value is turned into text, so an Integer 12 compares as "12". The value is never
        // null, because null values get no attribute.
        return String.valueOf(((NPathAttribute) attribute).getValue());
    }

    public String getNamespaceStringValue(Object namespace)
    {
        return "";
    }

    public String getTextStringValue(Object text)
    {
        return "";
    }

    public String getNamespacePrefix(Object namespace)
    {
        return "";
    }
}
