/*
 * A submenu entry holding a menu name and a display label; the label also serves as its sort key
 * when compared with other menu items.
 */
package com.velvedex.wave.menus;

public class MenuItemSubMenu extends MenuItem {

	protected String _name = null;
	protected String _label = null;

	public MenuItemSubMenu(String name, String label) {
		super(2);
		this._name = name;
		this._label = label;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getLabel() {
		return _label;
	}
	
	protected String comparator() {
		return _label;
	}
	
	public int compareTo(Object obj) {
		String compare = ((MenuItem) obj).comparator();
		return _label.compareTo(compare);
	}
	
}
