package com.velvedex.ncoweb.nova;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A typed node holding named properties (Object values, kept in the order they were first set)
 * and an ordered list of child Novas. The WAVE text form is
 * <code>type(name="value",count=12){ children }</code>; see WAVEDataParser and WAVEDataStorer.
 * Servlets send Novas to the applet with ObjectOutputStream, so property values sent that way
 * must be serializable too.
 */
public class Nova implements Serializable
{
    /**
     * Kept fixed so that sender and receiver agree while the fields keep their form.
     */
    private static final long serialVersionUID = 1L;

    private String _type;
    /**
     * Insertion order: setting an existing name again keeps its first place.
     */
    private final Map<String, Object> _properties = new LinkedHashMap<String, Object>();
    private final List<Nova> _children = new ArrayList<Nova>();

    /**
     * Creates an untyped Nova (type null).
     */
    public Nova()
    {
        this(null);
    }

    public Nova(String type)
    {
        _type = type;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    // ---- properties

    public void setProperty(String name, Object value)
    {
        // A null value counts as set, so getProperty(name, default) then returns null, not the
        // default.
        _properties.put(name, value);
    }

    /**
     * @throws NoSuchItemException if the property is not set.
     */
    public Object getProperty(String name) throws NoSuchItemException
    {
        // containsKey rather than a null check, so a property set to null is returned, not thrown.
        if (!_properties.containsKey(name))
        {
            throw new NoSuchItemException(name);
        }
        return _properties.get(name);
    }

    /**
     * Returns the property, or defaultValue if it is not set.
     */
    public Object getProperty(String name, Object defaultValue)
    {
        return _properties.containsKey(name) ? _properties.get(name) : defaultValue;
    }

    /**
     * Returns the property, or null if it is not set.
     */
    public Object getAttributeValueByName(String name)
    {
        // Cannot tell an unset property from one set to null.
        return _properties.get(name);
    }

    /**
     * Same as getAttributeValueByName.
     */
    public Object getAttributeByName(String name)
    {
        return _properties.get(name);
    }

    /**
     * @throws NoSuchItemException if the property is not set.
     */
    public void removeProperty(String name) throws NoSuchItemException
    {
        if (!_properties.containsKey(name))
        {
            throw new NoSuchItemException(name);
        }
        _properties.remove(name);
    }

    /**
     * The property names, in the order they were first set.
     */
    public Enumeration<String> getPropertyNames()
    {
        // A copy: setting or removing properties while enumerating does not affect it.
        return Collections.enumeration(new ArrayList<String>(_properties.keySet()));
    }

    // ---- children

    public Enumeration<Nova> getNova()
    {
        // A copy, so children may be added or removed while enumerating.
        return Collections.enumeration(new ArrayList<Nova>(_children));
    }

    public int getNovaCount()
    {
        return _children.size();
    }

    /**
     * Same count as getNovaCount.
     */
    public int getChildrenCount()
    {
        return _children.size();
    }

    /**
     * An index out of range throws IndexOutOfBoundsException.
     */
    public Nova getNovaAt(int index)
    {
        return _children.get(index);
    }

    public void addNova(Nova nova)
    {
        // No duplicate check, unlike addBeforeNova, so the same Nova can be added twice.
        _children.add(nova);
    }

    /**
     * Inserts newNova just before the child existing (at the end if existing is not a child).
     *
     * @throws ValueExistsException if newNova is already a child of this Nova.
     */
    public void addBeforeNova(Nova existing, Nova newNova) throws ValueExistsException
    {
        // An identity check: an equal but distinct Nova is allowed.
        if (indexOf(newNova) != -1)
        {
            throw new ValueExistsException("Nova " + newNova.getType() + " is already a child of " + _type);
        }
        int index = indexOf(existing);
        // For children [a, b] and existing b this gives [a, new, b]; if existing is not found it
        // gives [a, b, new].
        _children.add(index == -1 ? _children.size() : index, newNova);
    }

    /**
     * Removes the child (the same object) if present.
     */
    public void removeNova(Nova nova)
    {
        // Only the first occurrence of that object is removed.
        int index = indexOf(nova);
        if (index != -1)
        {
            removeNovaAt(index);
        }
    }

    public void removeNovaAt(int index)
    {
        _children.remove(index);
    }

    public void setNovaAt(int index, Nova nova)
    {
        _children.set(index, nova);
    }

    /**
     * The direct children of the given type (an empty list if none).
     */
    public List<Nova> getChildrenByName(String type)
    {
        List<Nova> list = new ArrayList<Nova>();
        for (Nova child : _children)
        {
            // A null type matches the untyped children.
            if (type == null ? child.getType() == null : type.equals(child.getType()))
            {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * A copy of the children list, so callers may remove children while walking it.
     */
    public List<Nova> getChildrenSet()
    {
        return new ArrayList<Nova>(_children);
    }

    private int indexOf(Nova nova)
    {
        for (int i = 0; i < _children.size(); i++)
        {
            // == compares identity, so only the very same object matches.
            if (_children.get(i) == nova)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The WAVE text of this Nova.
     */
    public String toString()
    {
        // The text is built anew on every call, children included.
        return new WAVEDataStorer().storeString(this);
    }
}
