/*
 * A menu divider that sorts by the fixed key "<separator>" against the comparator key of the other
 * item.
 */
package com.velvedex.wave.menus;

public class MenuItemSeparator extends MenuItem {

	protected static final String _SEPARATOR_LABEL = "<separator>"; 

	public MenuItemSeparator() {
		super(0);
	}

	protected String comparator() {
		return _SEPARATOR_LABEL;
	}
		
	public int compareTo(Object obj) {
		String compare = ((MenuItem) obj).comparator();
		return _SEPARATOR_LABEL.compareTo(compare);
	}}
