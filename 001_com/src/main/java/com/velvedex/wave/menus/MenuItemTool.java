/*
 * A tool entry with name, label, mnemonic and shortcut strings, all stored as given. It sorts by
 * its label against the comparator key of any other menu item.
 */
package com.velvedex.wave.menus;

public class MenuItemTool extends MenuItem {

	protected String _name = null;
	protected String _label = null;
	protected String _mnemonic = null;
	protected String _shortCut = null;

	public MenuItemTool(String name, String label, String mnemonic,
			String shortCut) {
		super(1);
		this._name = name;
		this._label = label;
		this._mnemonic = mnemonic;
		this._shortCut = shortCut;
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _label;
	}

	public String getMnemonic() {
		return _mnemonic;
	}

	public String getShortCut() {
		return _shortCut;
	}

	protected String comparator() {
		return _label;
	}

	/**
	 * Throws ClassCastException if obj is not a MenuItem.
	 */
	public int compareTo(Object obj) {
		String compare = ((MenuItem) obj).comparator();
		return _label.compareTo(compare);
	}
}
