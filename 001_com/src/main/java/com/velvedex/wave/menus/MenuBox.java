/*
 * Manages the server's menus and exposes them to XML-RPC callers. On first use it registers itself
 * as the "menu" handler and loads .menu files from a configured directory into a name-keyed table;
 * most queries and changes instead go through ServerMenuStoreManager. Menu content is handled as
 * Nova trees: WAVEDataParser turns text into a tree, WAVEDataStorer turns a tree back into text,
 * and storeMenu saves a tree through MenuMigrationWorker. Typed requests go through
 * handleChangeRequest to try* checks and do* workers that return a MenuChangeResponse. The batch
 * methods createMenu, createOrReplaceMenu, modifyMenu and deleteMenu take vectors of serialized
 * menu text and return an error report that is empty on success.
 */
package com.velvedex.wave.menus;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.ncw.tools.menu.NCWMenu;
import com.velvedex.ncw.tools.menu.ServerMenuStoreManager;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Single shared instance, reached through getInstance; the constructor is private.
 */
public class MenuBox implements MenuSource {

	static final String RESOURCE_FILE_DYNAMICMENUS = "dynamicmenus";
	static final String RESOURCE_FILE_COMMON = "common";

	/**
	 * Stays null until the first getInstance call creates the instance.
	 */
	private static MenuBox _instance = null;

	/**
	 * Maps the "name" property of each loaded .menu file to its parsed Nova; only addMenu writes
	 * it, and the other methods here read menus from ServerMenuStoreManager instead.
	 */
	protected Hashtable _menuTable;

	protected ACLManager _aclManager = ACLManager.getInstance();

	/**
	 * init builds each file path by appending a file name directly to this string.
	 */
	protected String _menusDir = WebtopProps.getInstance().getFileProperty("menus.directory");

	static final String DATA_FORMAT_STRING = "#" +
											"606f81bd33707cb4782a79b7852a6aad" +
											"755e82b84d5082ba806b8768696f85bb" +
											"7c79816844384352";

	// I18N - do we need to get these i18n as well ?
	static final String MENU = "menu";

	/**
	 * Nova type strings compared with getType(); a third child type, "separator", has no name and
	 * is matched by literal in getSubItems and modifyMenu.
	 */
	static final String TOOL = "tool";

	/**
	 * Property keys read from Nova nodes; parseConfigData uses the NAME value when LABEL is
	 * absent.
	 */
	static final String NAME = "name";

	static final String LABEL = "label";

	static final String MNEMONIC = "mnemonic";

	/**
	 * The table must exist before init runs, because addMenu puts into it.
	 */
	private MenuBox()
	{
		_menuTable = new Hashtable();
		init();
	}

	/**
	 * The first call also runs init, so it registers the XML-RPC handler and scans the menus
	 * directory.
	 */
	public static MenuBox getInstance()
	{
		if (_instance == null)
		{
			_instance = new MenuBox();
		}
		return _instance;
	}

	protected void init()
	{
		AutoAdminXMLRPCServer _xmlrpc = AutoAdminXMLRPCServer.getInstance();
		// Registration happens before the directory check, so the handler is available even when
		// no menus directory exists.
		_xmlrpc.addHandler("menu", this);

		// Load any .menu files found in the menus directory
		File directory = new File(_menusDir);
		// A missing path or a plain file leaves the table empty, and nothing is logged.
		if (!directory.isDirectory())
			return;

		String files[] = directory.list();

		for (int n = 0; n < files.length; n++)
		{
		// Entries without the ".menu" suffix are skipped silently.
		if (!(files[n].endsWith(".menu")))
			{
				continue;
			}

			// Each file's failure is logged on its own and the loop continues, so one bad file
			// does not stop the others from loading.
			try
			{
				addMenu(_menusDir + files[n]);
			} catch (FileNotFoundException fnfe)
			{
				LogFile.println("Error: MenuBox: Unable to find file " + _menusDir + files[n]);
			} catch (IOException ioe)
			{
				LogFile.println("Error: MenuBox: " + files[n] + " caused IOException when read");
			}

		}
	}

	/**
	 * @param filename
	 *            Adds the .menu file with name filename to the _menuTable
	 */
	protected void addMenu(String filename) throws FileNotFoundException, IOException
	{
		// A missing file makes the constructor throw FileNotFoundException to init. A parse error
		// is logged and nothing is added. A type other than "menu" is only logged, and that Nova
		// is still stored below.
		FileInputStream input = new FileInputStream(filename);
		WAVEDataParser parser = new WAVEDataParser();

		Nova nova; // temp holder for the parser

		try
		{
			nova = parser.parseInputStream(input);
			// test that the type of Nova is menu
			if (!nova.getType().equals(MENU))
			{
				LogFile.println("Error: MenuBox: Incorrect Nova Format. Expected type 'menu' " +
								_menusDir +
								filename +
								nova.getType());
			}
		} catch (ParseException e)
		{
			LogFile.println("Error: MenuBox: " + e.getMessage() + " " + _menusDir + filename);
			return;
		}

		try
		{
			// A Nova without a name throws NoSuchItemException, which is logged, and nothing is
			// stored; a later file with the same name replaces an earlier one in the table.
			String name = (String) nova.getProperty(NAME);

			_menuTable.put(name, nova);
		} catch (NoSuchItemException e)
		{
			LogFile.println("Error: MenuBox: " + e.getMessage() + " " + _menusDir + filename);
		}
	}

	/**
	 * Reads the menu's direct children from the store and stops at the first child of type menu.
	 * It returns true if that child's name equals menuName; otherwise it returns what
	 * menuContainsItem(childName, menuName) finds.
	 */
	protected boolean isSubMenuRecursive(String menuName) throws NoSuchMenuException,
			NoSuchItemException
	{
		NCWMenu ncwmenu = ServerMenuStoreManager.getInstance().getMenu(menuName);

		// An unknown menu yields false rather than an exception.
		if (ncwmenu == null)
			return false;

		Nova menu = ncwmenu.toNova();

		for (int i = 0; i < menu.getNovaCount(); i++)
		{
			Nova item = menu.getNovaAt(i);

			if (item.getType().equals(MENU))
			{
				String subMenuName = (String) item.getProperty(NAME);

				if (subMenuName.equals(menuName))
					return true;

				return menuContainsItem(subMenuName, menuName);
			}
		}

		return false;
	}

	/**
	 * Depth-first search of the stored menu tree. It returns true when the names are equal, or
	 * when any direct menu or tool child has the name itemName, or when any menu child contains it
	 * further down. Example: A holds menu B and B holds tool T; for ("A","T") the child B does not
	 * match, the search recurses into B, and there tool T matches.
	 */
	protected boolean menuContainsItem(String menuName, String itemName)
			throws NoSuchMenuException
	{
		if (menuName.equals(itemName))
		{
			return true;
		}
		
		NCWMenu ncwmenu = ServerMenuStoreManager.getInstance().getMenu(menuName);

		// A name with no stored menu ends that branch as not found, so a dangling child reference
		// does not raise an error.
		if (ncwmenu == null)
			return false;

		Nova menu = ncwmenu.toNova();

		boolean found = false;
		if (menu == null)
			return false;
		
		for (int i = 0; i < menu.getNovaCount(); i++)
		{
			Nova item = menu.getNovaAt(i);
			// Children without a name property are skipped by the empty catch, and the search
			// continues with the next child.
			try
			{
				if ( item.getType().equals(MENU) ||
						item.getType().equals(TOOL) )
				{
					String name = (String) item.getProperty(NAME);

					if (name.equals(itemName))
						return true;

					if (item.getType().equals(MENU))
						found = menuContainsItem(name, itemName);
				}
			}
			catch (NoSuchItemException e)
			{
			}
			// Checked after each child, so the search stops at the first hit instead of visiting
			// the remaining children.
			if (found )
			  return true;
		}

		return false;
	}

	/**
	 * @param menuName
	 *            This is the menu from which to retrieve the menu label
	 * @return the label description of the menu as a string
	 */
	public String getMenuLabel(String menuName) throws NoSuchMenuException
	{
		// A null name is rejected before any store lookup. The label is returned as stored, while
		// getMenuItem URL-decodes it.
		if (menuName == null)
			throw new NoSuchMenuException("No Name Specified");

		NCWMenu menu = ServerMenuStoreManager.getInstance().getMenu(menuName);

		if (menu == null)
			throw new NoSuchMenuException(menuName);

		return menu.getLabel();
	}

	/**
	 * @param name
	 *            This is the menu from which to retrieve the menu details
	 * @return the menu details as MenuItemSubMenus
	 */
	protected MenuItemSubMenu getMenuItem(String name) throws NoSuchMenuException
	{
		NCWMenu menu = ServerMenuStoreManager.getInstance().getMenu(name);
		
		if (menu == null)
			throw new NoSuchMenuException(name);
		
		String label = menu.getLabel();
		try
		{
			// Decodes percent escapes and '+', so "File%20Menu" and "File+Menu" both become "File
			// Menu". Every Java platform supports UTF-8, so the catch is not expected to run.
			label = URLDecoder.decode(label, "UTF-8");
		} catch (UnsupportedEncodingException uee)
		{
			Utility.printStackTrace(uee);
		}

		return new MenuItemSubMenu(name, label);
	}

	/**
	 * Returns the menus as MenuItemSubMenu
	 * 
	 * @return the menu items
	 * 
	 * Note that this method does not filter out menu items which
	 * contain the current menu.
	 */
	public MenuItemSubMenu[] getMenusDetails()
	{
		// Uses the sorted names from getMenus; a name with no menu when looked up is printed and
		// skipped, so the result can be shorter than the name list.
		String[] menus = getMenus();
		List validMenus = new ArrayList();

		int size = menus.length;
		MenuItemSubMenu menu = null;

		for (int i = 0; i < size; i++)
		{
			try
			{
				menu = getMenuItem(menus[i]);
				validMenus.add(menu);
			} catch (NoSuchMenuException NSME)
			{
				Utility.printStackTrace(NSME);
			}
		}

		return (MenuItemSubMenu[]) validMenus.toArray(new MenuItemSubMenu[validMenus.size()]);
	}

	/**
	 * 
	 * Returns the menus as MenuItemSubMenu, without those items which
	 *  contain the current menu.
	 * 
	 * @return the menu items, having first removed 1) the current menu
	 *   item from the list and 2) any menu items containing the current menu.
	 */
	public MenuItemSubMenu[] getMenusDetails(String currentMenuName)
	{
		List validMenus = new ArrayList();
		String[] allMenus = getMenus();
		int size = allMenus.length;
		MenuItemSubMenu menu = null;

		for (int i = 0; i < size; i++)
		{
			// The current menu is never offered as its own candidate.
			if (!currentMenuName.equals(allMenus[i]))
			{
				try
				{
					// Drops any menu that reaches the current one at any depth. Example: with
					// menus A, B and C, where B holds A and the current menu is "A", A is skipped,
					// B is excluded and only C is returned.
					if (!menuContainsItem(allMenus[i], currentMenuName))
					{
						menu = getMenuItem(allMenus[i]);
						validMenus.add(menu);
					}
				} catch (NoSuchMenuException NSME)
				{
					Utility.printStackTrace(NSME);
				}
			}
		}
		return (MenuItemSubMenu[]) (MenuItemSubMenu[]) validMenus.toArray(
									 new MenuItemSubMenu[validMenus.size()]);
	}

	/**
	 * Returns the menu names without those which contain the current menu.
	 * 
	 * @return the menu names, having first removed 1) the current menu
	 *   from the list and 2) any menus containing the current menu.
	 */
	public String[] getMenus(String currentMenuName)
	{
		// Applies the same two exclusions as getMenusDetails(String) but returns only the names,
		// still in sorted order.
		List validMenus = new ArrayList();
		String[] allMenus = getMenus();
		int size = allMenus.length;

		for (int i = 0; i < size; i++)
		{
			if (!currentMenuName.equals(allMenus[i]))
			{
				try
				{
					if (!menuContainsItem(allMenus[i], currentMenuName))
					{
						validMenus.add(allMenus[i]);
					}
				} catch (NoSuchMenuException NSME)
				{
					Utility.printStackTrace(NSME);
				}
			}
		}
		return ( (String[]) (String[]) validMenus.toArray(new String[validMenus.size()]));
	}

	/**
	 * @param menuName
	 *            this is the name of the new Menu
	 * @return a vector of elements inside this menu
	 * @throws NoSuchItemException
	 */
	public Vector getSubItems(String menuName) throws NoSuchItemException
	{

		// Each child becomes a small Vector: [name, type] for named children and [type] for
		// separators. For example, tool "calc" gives ["calc","tool"] and a separator gives
		// ["separator"]; getList relies on this shape through size().
		NCWMenu menu = ServerMenuStoreManager.getInstance().getMenu(menuName);
		Nova nova = menu.toNova();
		Nova tmpNova = null;
		Enumeration children = nova.getNova();

		String name = null;
		String type = null;
		Vector items = new Vector();
		Vector item = null;

		while (children.hasMoreElements())
		{
			tmpNova = (Nova) children.nextElement();
			item = new Vector();
			type = tmpNova.getType();
			// separators have no name, only their type is listed
			if (!type.equals("separator"))
			{
				name = (String) tmpNova.getProperty(NAME);
				item.add(name);
			}
			item.add(type);
			items.add(item);
		}

		return items;
	}

	/**
	 * @param ignor
	 * @return A string containing the list of menu and any of their sub menus
	 *//* This is invoked via the XML RPC */
	public String getList(Vector ignor)
	{
		// Builds a plain-text report: a title, a row of stars, then for each menu in sorted order
		// a "Menu <name>" line followed by its children.
		String[] menus = getMenus();
		String title = "\nMenus hosted on the server\n";
		StringBuffer message = new StringBuffer(title);

		Vector items = new Vector();
		Vector item = null;

		message.append(Utility.appendStars());

		for (int j = 0; j < menus.length; j++)
		{
			getMenus();
			message.append("\n\nMenu " + menus[j]);
			try
			{
				items = getSubItems(menus[j]);
			} catch (NoSuchItemException ne)
			{
				// A child without a name throws here; its message is appended and the break ends
				// the listing of every later menu.
				message.append("\n" + ne.getMessage());
				break;
			}
			item = new Vector();
			if (items.size() > 0)
			{
				message.append(" contains:");
				for (int i = 0; i < items.size(); i++)
				{
					item = (Vector) items.get(i);

					message.append("\n");
					// Indents each child line by six spaces.
					for (int y = 0; y < 6; y++)
						message.append(" ");
					// Two elements mean a named child, which prints as "type: name", so
					// ["calc","tool"] gives "tool: calc"; a one-element separator entry prints its
					// type only.
					if (item.size() > 1)
						message.append( (String) item.get(1) + ": " + (String) item.get(0));
					else
						message.append( (String) item.get(0));
				}
			}
		}
		return message.toString();
	}

	public String[] getMenus()
	{
		List menusList = ServerMenuStoreManager.getInstance().getMenuNames();

		// Sorts the list from the store in place by natural String order, which is case-sensitive,
		// so "Zeta" comes before "alpha".
		Collections.sort(menusList);
		return ( (String[]) (String[]) menusList.toArray(new String[menusList.size()]));
	}

	protected boolean isSubMenu(Nova item)
	{
		// It is a sub menu if it contains more than 1 tool definition

		int toolDefsFound = 0;

		// Counts only direct tool children and returns at the second one. Children tool,
		// separator, tool give true on the third child; a single tool among any number of menus
		// gives false.
		for (int i = 0; i < item.getNovaCount(); i++)
		{
			Nova child = item.getNovaAt(i);

			if (child.getType().equals(TOOL))
				toolDefsFound++;

			if (toolDefsFound > 1)
				return true;
		}

		return false;
	}

	public MenuDescription getMenuDescription(String menuName) throws NoSuchMenuException
	{
		// Created before the lookup; an unknown menu still throws before anything is returned.
		MenuDescription description = new MenuDescription(menuName);
		
		NCWMenu menu = ServerMenuStoreManager.getInstance().getMenu(menuName);
		
		if (menu == null)
			throw new NoSuchMenuException("Menu " + menuName + " not found!");

		Nova menuNova = menu.toNova();
		
		try
		{
			description.setName(menu.getName());
			description.setLabel(menu.getLabel());

			description.setMnemonic(menu.getMnemonic());

			// Passes this object so the description can call back into it as its MenuSource.
			description.setNovaContents(menuNova, this);
			
			WAVEDataStorer storer = new WAVEDataStorer();
			StringBuffer buffer = new StringBuffer(255);

			// The content is each direct child's stored text, joined in child order with nothing
			// added between them.
			for (int i = 0; i < menuNova.getNovaCount(); i++)
			{
				Nova submenu = menuNova.getNovaAt(i);
				buffer.append(storer.storeString(submenu));
			}
			description.setContent(buffer.toString());

		} catch (Exception e)
		{
			Utility.printStackTrace(e);
		}

		return description;
	}

	/**
	 * Dispatches on the request's runtime class. A null description or a request of any other type
	 * returns null.
	 */
	public MenuChangeResponse handleChangeRequest(MenuChangeRequest request)
	{
		MenuDescription description = request.getMenuDescription();
		if ( description == null )
			return null;

		if (request instanceof AddNewMenuRequest)
			return tryAddNewMenu(description);

		if ( request instanceof ModifyExistingMenuRequest)
			return tryChangeMenu(description);

		if ( request instanceof DeleteMenuRequest)
			return tryDeleteMenu(description);

		return null;
	}

	/**
	 * Three checks run in order: the name is present, Utility.validateNameString accepts it, and
	 * no stored menu has that name. Each failure returns a failed response before the store is
	 * touched; an IOException from doAddMenu returns null.
	 */
	protected MenuChangeResponse tryAddNewMenu(MenuDescription description)
	{
		String name = description.getName();

		if ( name == null || name.length() == 0)
			return getFailed(	new MenuCorruptException("NO NAME GIVEN FOR MENU"),
							description);

		if ( !Utility.validateNameString(name) )
		    return getFailed(
					new InvalidMenuNameException("Menu name " +
					name +
					" is invalid"),
					description);

		String[] menus = getMenus();
		for ( int i = 0; i < menus.length; i++)
			if ( menus[i].equals(name))
				return getFailed( new MenuExistsException(name), description );

		try
		{
			return doAddMenu(description);
		}
		catch (IOException io)
		{
		}

		return null;
	}

	/**
	 * Only the name's presence is checked here; the rest is left to doChangeMenu.
	 */
	protected MenuChangeResponse tryChangeMenu(MenuDescription description)
	{
		String name = description.getName();

		if ( name == null || name.length() == 0)
			return getFailed(
					new MenuCorruptException("A MENU MUST BE SELECTED"),
					description);

		try
		{
			return doChangeMenu(description);
		}
		catch (IOException io)
		{
		}

		return null;
	}

	protected MenuChangeResponse tryDeleteMenu(MenuDescription description)
	{
		String name = description.getName();

		if ( name == null || name.length() == 0)
			return getFailed(	new MenuCorruptException("A MENU MUST BE SELECTED") ,
								description);

		return doDeleteMenu(description);
	}

	/**
	 * Packs the exception and description into a response marked unsuccessful; callers return it
	 * as-is.
	 */
	protected MenuChangeResponse getFailed(Exception ex, MenuDescription description)
	{
		MenuChangeResponse menuFailed = new MenuChangeResponse(description.getName(), ex, description);
		menuFailed.setSuccessful(false);

		return menuFailed;
	}

	/**
	 * Parses the text produced by description.toString() into a fresh Nova, so the description's
	 * text form must be valid parser input.
	 */
	protected Nova menuReader(MenuDescription description) throws ParseException
	{
		WAVEDataParser _parser = new WAVEDataParser();
		Nova _newMenu = _parser.parseString(description.toString());
		return _newMenu;
	}

	/**
	 * Appends a menu-typed child that carries only a name, then saves the whole tree. saveMenu
	 * discards the exception storeMenu returns, so this method reports only a missing parent menu.
	 */
	public void addSubMenu(String menuName, String subMenuName) throws NoSuchMenuException
	{
		NCWMenu menu = ServerMenuStoreManager.getInstance().getMenu(menuName);
		
		if (menu == null)
			throw new NoSuchMenuException(menuName);

		Nova menuNova = menu.toNova();
	 	Nova subMenuNova = new Nova(MENU);
		
		subMenuNova.setProperty(NAME, subMenuName);
		
		if (menuNova == null)
			throw new NoSuchMenuException(menuName);

		menuNova.addNova(subMenuNova);
		
		saveMenu(menuNova);
	}
	
	/**
	 * Renames the file to the same name plus ".bak"; after a successful rename the original path
	 * no longer exists.
	 */
	protected void backupFile(String fileName)
	{
		String backUpName = fileName + ".bak";
		File file = null;
		File backup = null;

		file = new File(fileName);
		if (!file.exists())
			// there is no need to back up a file that does not exist
			return;

		backup = new File(backUpName);

		try
		{
			file.renameTo(backup);
		} catch (Exception ex)
		{
			LogFile.println("Exception while backing up file: " + backup);
		}
	}

	MenuChangeResponse doDeleteMenu(MenuDescription description)
	{
		String menuName = description.getName();
		// The response starts as successful and is changed only if removeMenu throws.
		MenuChangeResponse response = new MenuChangeResponse(menuName, description);

		response.setSuccessful(true);
		
		try
		{
			ServerMenuStoreManager.getInstance().removeMenu(menuName);
		}
		catch (Exception e)
		{
			response.setSuccessful(false);
		}
		
		return response;
	}
	
	/**
	 * Parsing happens first, so malformed content returns a failed response before the store is
	 * touched. It then takes the same parse-then-store steps as doAddMenu.
	 */
	protected MenuChangeResponse doChangeMenu(MenuDescription description) throws IOException
	{
		String menuName = description.getName();
		Nova newMenu = null;
		MenuChangeResponse response = null;

		// parse the new menu before saving it
		try
		{
			newMenu = menuReader(description);
			response = new MenuChangeResponse(menuName, description);
		}
		catch (ParseException pe)
		{
			return getFailed(pe, description);
		}

		// Errors while saving are logged and returned as a failed response.
		Exception failure = storeMenu(newMenu);
		if (failure != null)
			return getFailed(failure, description);

		response.setSuccessful(true);
		return response;
	}


/**
 * @param name the menu name
 * @return true if the menu exist
 */
public boolean menuExist(String name){

	// A case-sensitive linear scan over the sorted store names that does not stop at the first
	// match.
	String[] existingMenu = getMenus();
	boolean exist = false;
	for (int i=0; i<existingMenu.length; i++){
		if (name.equals(existingMenu[i])){
			exist = true;
		}
	}
	return exist;
}




/**
 * Processes each entry on its own and collects failures as newline-prefixed lines. It returns ""
 * when all entries succeed; otherwise it returns "Error" followed by those lines. Example: if only
 * entry "m2" fails with message "x", the result is "Error\nCannot createOrReplace menu m2 - x".
 */
public String createOrReplaceMenu(Vector menudata){

	 Vector parsedData = null;
	 Vector data = null;

	 String name = "";
	 String label = "";
	 String mnemonic = "";
	 StringBuffer sb = new StringBuffer();

	try
	{
		parsedData = parseConfigData("createOrReplace",menudata);
		MenuDescription md = null;
		MenuDescription oldMd = null;
		for (int i=0;i<parsedData.size();i++){
		  oldMd = null;
		  try{
			data = (Vector) parsedData.get(i);
			name = (String) data.get(0);
			if (!Utility.validateNameString(name)){
			   sb.append("\nCannot createOrReplace menu "+name+" - name is invalid");
			   continue;
			}
			label = (String) data.get(1);
			mnemonic = (String) data.get(2);
			md = new MenuDescription(name);
			md.setLabel(label);
			md.setMnemonic(mnemonic);
			
			// The old description is captured before the delete, so the catch blocks below can
			// rebuild it with restoreMenu if the add or modify throws.
			if (menuExist(name))
			{
				try
				{
					oldMd = getMenuDescription(name);
				}
				catch (NoSuchMenuException e)
				{
				}
				doDeleteMenu(md);
			}
			// Three elements are only name, label and mnemonic. A fourth is the child enumeration,
			// which modifyMenu validates and serializes.
			if (data.size()<4){
			  doAddMenu(md);
			}
			else{
			  modifyMenu(md,(Enumeration)data.get(3));
			}
		  }
		  catch (IOException ve){
				  sb.append("\nCannot createOrReplace menu "+name+" - "+ve.getMessage());
				  try{
					  if (oldMd != null)
						  restoreMenu(oldMd);
				  }
				  catch(IOException re){
					  sb.append("\nCannot createOrReplace menu "+name+" - "+re.getMessage());
				  }
		  }
		  catch (NoSuchItemException ve){
				   sb.append("\nCannot createOrReplace menu "+name+" - "+ve.getMessage());
			 	   try{
			 	      if (oldMd != null)
			 	         restoreMenu(oldMd);
			 	   }
				   catch(IOException re){
			 	      sb.append("\nCannot createOrReplace menu "+name+" - "+re.getMessage());
		 		   }
		  }
		}			
	}
	catch (NoSuchItemException ne){
			 sb.append("\nCannot createOrReplace menu "+name+" - "+ne.getMessage());
	}
	catch (ParseException pe){
			 sb.append("\nCannot createOrReplace menu "+name+" - "+pe.getMessage());
	}

	// The report is logged without the prefix, and the "Error" prefix is added only for the
	// caller.
	if (sb.length() != 0){
		LogFile.println("WAAPI: " + sb.toString());
		sb.insert(0,"Error");
	}

	return sb.toString();
}

/**
 * Re-adds a description captured by getMenuDescription, whose content holds the old children's
 * stored text.
 */
public void restoreMenu(MenuDescription md) throws IOException{
		  doAddMenu(md);
}

/**
 * Works like createOrReplaceMenu, except that names already in the store are reported and skipped,
 * so no existing menu is deleted or restored.
 */
public String createMenu(Vector menudata){
	 Vector parsedData = null;
	 Vector data = null;
	
	 String name = "";
	 String label = "";
	 String mnemonic = "";
	 StringBuffer sb = new StringBuffer();

	try
	{
		parsedData = parseConfigData("create",menudata);
		MenuDescription md = null;
		for (int i=0;i<parsedData.size();i++){
		  try{
			data = (Vector) parsedData.get(i);
			name = (String) data.get(0);
			if (!Utility.validateNameString(name)){
			   sb.append("\nCannot create menu "+name+" - name is invalid");
			   continue;
			}
			if (menuExist(name)){
				sb.append("\nCannot create menu "+name+" - "+name+" already exists");
				continue;
			}
			label = (String) data.get(1);
			mnemonic = (String) data.get(2);
			md = new MenuDescription(name);
			md.setLabel(label);
			md.setMnemonic(mnemonic);
			if (data.size()<4){
			  doAddMenu(md);
			}
			else{
			  modifyMenu(md,(Enumeration)data.get(3));
			}
		  }
		  catch (IOException ve){
			   sb.append("\nCannot create menu "+name+" - "+ve.getMessage());
		  }
		  catch (NoSuchItemException ve){
			   sb.append("\nCannot create menu "+name+" - "+ve.getMessage());
 		 	  }
		}			
	}
	catch (NoSuchItemException ne){
			 sb.append("\nCannot create menu "+name+" - "+ne.getMessage());
	}
	catch (ParseException pe){
			 sb.append("\nCannot create menu "+name+" - "+pe.getMessage());
	}

	if (sb.length() != 0){
		LogFile.println("WAAPI: " + sb.toString());
		sb.insert(0,"Error");
	}

	return sb.toString();
}

/**
 * Each named child must have a valid name and must refer to an existing menu or tool; otherwise it
 * throws before doChangeMenu runs, so a failure at any child leaves the stored menu unchanged. The
 * MenuChangeResponse from doChangeMenu is not returned, so only thrown exceptions reach the
 * caller.
 */
public void modifyMenu(MenuDescription md, Enumeration children) throws NoSuchItemException,IOException{
	Nova sub = null;
	StringBuffer elements = new StringBuffer();
	String tmp = "";
	String type = "";
	WAVEDataStorer waveStorer = new WAVEDataStorer();

	// An Enumeration can be walked only once, so the enumeration taken from parseConfigData's
	// result is used up after this loop.
	while (children.hasMoreElements()){
		sub = (Nova) children.nextElement();
		type = sub.getType();
		if (!type.equals("separator")){
			tmp = (String) sub.getProperty(NAME);
			if ( !Utility.validateNameString(tmp) )
		    	throw new IOException("name "+tmp+" is invalid");
			// Queried for every named child, but used only when the type is tool.
			boolean toolExists = ServerToolStoreManager.getInstance().toolExists(tmp);
			if ((type.equals(MENU) && !menuExist(tmp)) ||
			    (type.equals(TOOL) && !toolExists))
			  throw new NoSuchItemException(" add not existing "+type+" "+tmp);
		}
		elements.append(waveStorer.storeString(sub));
	}
	// The new content replaces the children completely; it is not merged with the old ones.
	md.setContent(elements.toString());
	doChangeMenu(md);
}

/**
 * @param menudata
 */
public String modifyMenu(Vector menudata){
	 Vector parsedData = null;
	 Vector data = null;

	 String name = "";
	 String label = "";
	 String mnemonic = "";
	 StringBuffer sb = new StringBuffer();

	 MenuDescription md = null;
	try{
	  parsedData = parseConfigData("modify",menudata);
	  for (int i=0;i<parsedData.size();i++){
		try{
		  data = (Vector) parsedData.get(i);
		  name = (String) data.get(0);
		  if (!menuExist(name)){
			  sb.append("\nCannot modify menu "+name+" - "+name+" does not exist");
			  continue;
		  }
		  label = (String) data.get(1);
		  mnemonic = (String) data.get(2);
		  md = new MenuDescription(name);
		  md.setLabel(label);
		  md.setMnemonic(mnemonic);
		  modifyMenu(md,(Enumeration)data.get(3));
		}
		catch (IOException ve){
				   sb.append("\nCannot modify menu "+name+" - "+ve.getMessage());
		}
		catch (NoSuchItemException ve){
				   sb.append("\nCannot modify menu "+name+" - "+ve.getMessage());
 		 	  }
	    }			
	  }
	  catch (NoSuchItemException ne){
			 sb.append("\nCannot modify menu "+name+" - "+ne.getMessage());
	  }
	  catch (ParseException pe){
			 sb.append("\nCannot modify menu "+name+" - "+pe.getMessage());
	  }

	if (sb.length() != 0){
		LogFile.println("WAAPI: " + sb.toString());
		sb.insert(0,"Error");
	}
	return sb.toString();

}

/**
 * @param menudata
 */
public String deleteMenu(Vector menudata){
	 Vector parsedData = null;
	 Vector data = null;

	 String name = "";
	 StringBuffer sb = new StringBuffer();

	 try{
	   parsedData = parseConfigData("delete",menudata);
	   MenuDescription md = null;
	   for (int i=0;i<parsedData.size();i++){
		  data = (Vector) parsedData.get(i);
		  name = (String) data.get(0);
		  if (!menuExist(name)){
			  sb.append("\nCannot delete menu "+name+" - "+name+" does not exist");
			  continue;
		  }
		  if (!isMenuDeleteable(name)){
			  sb.append("\nCannot delete menu "+name+" - "+name+" is reserved and cannot be deleted");
			  continue;
		  }
		  md = new MenuDescription(name);
		  doDeleteMenu(md);
	   }
	 }
	 catch (NoSuchItemException ne){
			 sb.append("\nCannot delete menu "+name+" - "+ne.getMessage());
	 }
	 catch (ParseException pe){
			 sb.append("\nCannot delete menu "+name+" - "+pe.getMessage());
 	 }
	
	if (sb.length() != 0){
		LogFile.println("WAAPI: " + sb.toString());
		sb.insert(0,"Error");
	}
	return sb.toString();
}

/**
 * Drops the exception storeMenu returns; storeMenu has already printed its stack trace.
 */
protected void saveMenu(Nova menu)
{
	storeMenu(menu);
}

/**
 * Returns the exception instead of throwing it, so the do* methods can wrap it with getFailed;
 * null means the save succeeded.
 */
private Exception storeMenu(Nova menu)
{
	try
	{
		MenuMigrationWorker worker = new MenuMigrationWorker();
		worker.migrate(menu);
	}
	catch (Exception e)
	{
		Utility.printStackTrace(e);
		return e;
	}
	return null;
}

/**
 * Parses before storing, so malformed content gives a failed response and the store is not
 * touched.
 */
protected MenuChangeResponse doAddMenu(MenuDescription description) throws IOException
{
	String menuName = description.getName();
	Nova newMenu = null;
	MenuChangeResponse response = null;

	// parse the new menu before saving it
	try
	{
		newMenu = menuReader(description);
		response = new MenuChangeResponse(menuName, description);
	}
	catch (ParseException pe)
	{
		return getFailed(pe, description);
	}

	Exception failure = storeMenu(newMenu);
	if (failure != null)
		return getFailed(failure, description);

	response.setSuccessful(true);
	return response;
}

/**
 * Exact, case-sensitive match against the two reserved names: "tools" gives false and "Tools"
 * gives true.
 */
public boolean isMenuDeleteable(String menuName){
	String[] reservedMenus = {"alerts","tools"};
	boolean notReserved = true;
	for (int i=0;i<reservedMenus.length;i++){
		if (reservedMenus[i].equals(menuName)){
			notReserved = false;
		}
	}
	return notReserved;
}

/**
 * @return Parses a vector of Strings into a vector of attribute values
 */
private Vector parseConfigData(String methodname, Vector configData)
	throws ParseException, NoSuchItemException
{
	Nova nova = null;
	WAVEDataParser _wdp = new WAVEDataParser();
	String datum = null;
	Vector parsedD = new Vector();
	Vector configDatum = null;
	new WAVEDataStorer();

	String tmpName = "";
	for (int j = 0; j < configData.size(); j++)
	{
		datum = (String) configData.get(j);
		nova = _wdp.parseString(datum);	
		configDatum = new Vector();
		 
		tmpName = (String) nova.getProperty(NAME);
		configDatum.add(tmpName);
		if (!methodname.equals("delete")){
			try{
				configDatum.add((String) nova.getProperty(LABEL));
			}
			catch (NoSuchItemException ie){
				configDatum.add(tmpName);	
			}
			configDatum.add((String) nova.getProperty(MNEMONIC));
			configDatum.add((Enumeration)nova.getNova());
		}
		parsedD.add(configDatum);
	}
	return parsedD;
}

}
