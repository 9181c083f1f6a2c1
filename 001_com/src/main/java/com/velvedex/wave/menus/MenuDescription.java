/*
 * Holds one menu's name, label, mnemonic and raw content text, and turns that content into a list
 * of menu items. updateNovaContents wraps the content in a menu block and parses it into a Nova
 * tree. setNovaContents then stores the tree and rebuilds the items from its children, asking the
 * MenuSource for submenu labels. Labels are kept URL-encoded and decoded on read.
 */
package com.velvedex.wave.menus;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.wave.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MenuDescription {

    protected String _name = null;
    protected String _label = null;
    protected String _mnemonic = null;
    /**
     * Raw body text of the menu. It is parsed only when updateNovaContents is called, so setting
     * it does not change the items.
     */
    protected String _content = null;
    protected Nova _novaContents = null;
    /**
     * Built by generateMenuItems; it stays null until setNovaContents or updateNovaContents has
     * run.
     */
    protected List _menuItems = null;

    public MenuDescription() {
    }

    public MenuDescription(String name) {
        this._name = name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }

    public void setLabel(String label) {
        this._label = label;
    }

    /**
     * Stores the label URL-encoded as UTF-8, so "Save As" becomes "Save+As", and getLabel reverses
     * this. If encoding fails, the label is stored unchanged.
     */
    public void setEncodeLabel(String label) {
        try {
            label = URLEncoder.encode(label, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Utility.printStackTrace(uee);
        }
        setLabel(label);
    }

    /**
     * Always decodes, so a label stored through setLabel is decoded as well: a '+' in it reads
     * back as a space.
     */
    public String getLabel() {
        try {
            return URLDecoder.decode(_label, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Utility.printStackTrace(uee);
            return _label;
        }
    }

    public void setMnemonic(String mnemonic) {
        this._mnemonic = mnemonic;
    }

    public String getMnemonic() {
        return _mnemonic;
    }

    public void setContent(String content) {
        this._content = content;
    }

    public String getContent() {
        return _content;
    }

    public Nova getNovaContents() {
        return _novaContents;
    }

    public void updateNovaContents(MenuSource menuSource) {
        // The content is wrapped in a menu{...} block so that the parser yields one node whose
        // children are this menu's entries.
        WAVEDataParser parser = new WAVEDataParser();
        Nova novaContents = null;
        try {
            // Any parse failure is reported to the caller with the parser's error as the cause.
            novaContents = parser.parseString("menu{ \n " + _content + "}\n");
        } catch (Exception Ex) {
            if (Utility.debug()) {
            	Utility.printStackTrace(Ex);
            }
            throw new IllegalArgumentException("Unable to parse content of menu " + _name, Ex);
        }
        setNovaContents(novaContents, menuSource);
    }

    public void setNovaContents(Nova novaContents, MenuSource menuSource) {
        this._novaContents = novaContents;
        generateMenuItems(menuSource);
    }

    public List getMenuItems() {
        return _menuItems;
    }

    /**
     * Maps each child of the tree, in order, to one item. The list is filled first and assigned at
     * the end, so an exception part way through leaves the previous list in place.
     */
    protected void generateMenuItems(MenuSource menuSource) {
        List items = new ArrayList();
        Enumeration elements = _novaContents.getNova();
        while (elements.hasMoreElements()) {
            items.add(getNewMenuItem((Nova) elements.nextElement(), menuSource));
        }
        _menuItems = items;
    }

    /**
     * Chooses the item kind by node type: "menu" gives a submenu, "tool" gives a tool, and any
     * other type, including null, gives a separator.
     */
    private MenuItem getNewMenuItem(Nova nova, MenuSource menuSource) {
        MenuItem item = null;
        String type = nova.getType();
        if ("menu".equals(type)) {
            return getSubMenu(nova, menuSource);
        } else if ("tool".equals(type)) {
            return getTool(nova);
        }
        // default
        return new MenuItemSeparator();
    }

    /**
     * A missing name becomes "". The label comes from the MenuSource by that name and is
     * URL-decoded. If that menu is unknown, the error is printed and the label falls back to "".
     */
    private MenuItemSubMenu getSubMenu(Nova nova, MenuSource menuSource) {
        String name = null;
        String label = null;
        try {
            name = (String) nova.getProperty("name");
        } catch (NoSuchItemException NSIE) {
            name = "";
        }
        try {
            label = menuSource.getMenuLabel(name);
            label = URLDecoder.decode(label, "UTF-8");
        } catch (NoSuchMenuException nsme) {
            Utility.printStackTrace(nsme);
        } catch (UnsupportedEncodingException uee) {
            Utility.printStackTrace(uee);
        }
        if (label == null) {
            label = "";
        }
        return new MenuItemSubMenu(name, label);
    }

    private MenuItemTool getTool(Nova nova) {
        // Property names are listed in constructor order. A missing or null property becomes "",
        // so a tool with only name "save" gives ("save", "", "", "").
        String[] properties = { "name", "label", "mnemonic", "shortcut" };
        String value = null;
        int size = properties.length;
        String[] values = new String[size];
        for (int i = 0; i < size; i++) {
            try {
                value = (String) nova.getProperty(properties[i]);
                if (value == null) {
                    throw new NoSuchItemException(properties[i]);
                } else {
                    values[i] = value;
                }
            } catch (NoSuchItemException NSIE) {
                values[i] = "";
            }
        }
        return new MenuItemTool(values[0], values[1], values[2], values[3]);
    }

    /**
     * Prints the label as stored, still URL-encoded, and adds the content block only when the
     * content is not blank.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("menu( name=\"").append(this._name).append("\",label=\"");
        buffer.append(this._label).append("\",mnemonic=\"").append(this._mnemonic).append("\")\n");
        if (_content != null && _content.trim().length() > 0) {
            buffer.append("{\n").append(this._content).append("\n}\n");
        }
        return buffer.toString();
    }
}
