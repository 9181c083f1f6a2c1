/*
 * Holds a view definition in memory: name, ACL, data source, an ordered list of ParsedColumn
 * entries and a sort order with direction. It is either loaded from a view file, where every line
 * is parsed as a ParsedColumn and sorted by type, or built empty and edited through the setters
 * and column methods. saveView writes the same line format back into the views directory after
 * renaming the old file to .bak. The column count is kept in cols alongside collist, and saving
 * and the field and title readers use cols rather than the Vector's size.
 */
package com.velvedex.wave.view;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ParsedView
{
	String	viewname;
	String	viewdata;
	Vector	collist;
	String	acl;
	String	ordertext	= "Serial asc";
	String	order		= "Serial";
	String	ordertype	= "asc";
	/**
	 * Column count used by saveView, getTitle and the field and title getters. addColumn and
	 * removeColumnAt change it together with collist, and parseView sets it from the parsed list.
	 */
	int cols;
	String	fieldstring	= null;
	String[] titles;
	String[] fields;
	/**
	 * Read from the "views.directory" property; saveView prefixes file names with it directly.
	 */
	String	viewsdir	= null;
	String	osName		= null;


	/**
	 * Create a ParsedView object from the contents of the provided file
	 * @param filename
	 * @exception FileNotFoundException
	 * @exception IOException
	 */
	public ParsedView(String filename) throws FileNotFoundException, IOException
	{
		viewsdir = WebtopProps.getInstance().getFileProperty("views.directory");

		// The whole file is read before parsing, and a malformed line makes parseView throw
		// RuntimeException out of this constructor.
		viewdata = Utility.readFile(filename);
		parseView(viewdata);
	}


	/**
	 * Create a ParsedView object with default values
	 */
	public ParsedView()
	{
		viewsdir = WebtopProps.getInstance().getFileProperty("views.directory");
		viewname = null;
		acl = null;
		osName = null;
		cols = 0;
		String order = "Serial";
		String ordertype = "asc";
		collist = new Vector();
	}


	public void setName(String newname)
	{
		this.viewname = newname;
	}


	public void setACL(String aclname)
	{
		this.acl = aclname;
	}


	/**
	 * Does nothing; the data source is only taken from a parsed view file.
	 * @param osName
	 */
	public void setOS(String osName)
	{
	}


	public void addColumn(String field, String title)
	{
		Hashtable attribs = new Hashtable();
		attribs.put("field", field);
		attribs.put("title", title);
		cols++;
		collist.addElement(new ParsedColumn("column", attribs));
	}


	/**
	 * Moves the column at src to position dest, in place.
	 *@param dest index the column is moved to
	 *@param src index of the column to move
	 */
	public void swapColumns(int dest, int src)
	{
		Hashtable tmp = new Hashtable();
		tmp.put("field", "tmpfield");
		tmp.put("title", "tmptitle");
		ParsedColumn save = (ParsedColumn) collist.elementAt(src);
		collist.removeElementAt(src);
		collist.insertElementAt(save, dest);
	}


	/**
	 * Replaces the entry with a new column that has only field and title, so other attributes of
	 * the old column are lost; cols is unchanged.
	 */
	public void setColumn(int index, String field, String title)
	{
		Hashtable attribs = new Hashtable();
		attribs.put("field", field);
		attribs.put("title", title);
		collist.setElementAt(new ParsedColumn("column", attribs), index);
	}


	public void removeColumnAt(int index)
	{
		cols--;
		collist.removeElementAt(index);
	}


	/**
	 * Save the view to the file 'filename' in the views directory, keeping
	 * the previous file as a backup.
	 * @param filename
	 * @exception IOException
	 */
	public void saveView(String filename) throws IOException
	{
		LogFile.println("backing up view file " + filename);
		File f1 = viewFile(filename, ".view");
		File f2 = viewFile(filename, ".bak");
		// The previous .view file is renamed to .bak before a new file of the same name is
		// written.
		f1.renameTo(f2);
		FileWriter f;
		try
		{
			f = new FileWriter(f1);
			// The view, column and order lines match what parseView reads, so name, ACL, data
			// source, column field and title, and order survive a save and reload.
			f.write("view(name=\"" + viewname + "\",acl=\"" + acl + "\",datasource=\"" + osName + "\")\n");
			for (int n = 0; n < cols; n++)
			{
				f.write(((ParsedColumn) collist.elementAt(n)).getWritable());
			}
			// Field and direction are joined by a space; parseView splits them again on the
			// trailing asc or desc.
			f.write("order(order=\"" + order + " " + ordertype + "\")\n");
			f.close();
		}
		catch (IOException e)
		{
			LogFile.println("Error saving view file " + filename);
			// Only the message of the original exception is carried into the new IOException.
			throw new IOException(e.getMessage());
		}
	}


	/**
	 * Resolve 'filename' with the given extension in the views directory.
	 * @param filename
	 * @param extension
	 * @exception IOException if the name resolves outside the views directory
	 */
	private File viewFile(String filename, String extension) throws IOException
	{
		// Example: with viewsdir /opt/views/, base is /opt/views and "alerts" resolves to
		// /opt/views/alerts.view and passes. "../etc/x" resolves to /opt/etc/x.view and is
		// rejected.
		File base = new File(viewsdir + extension).getAbsoluteFile().getParentFile().getCanonicalFile();
		File file = new File(viewsdir + filename + extension).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		if (!file.getPath().startsWith(basePath))
		{
			throw new IOException("Invalid view file name " + filename);
		}
		return file;
	}


	/**
	 * backup the view 'filename'
	 */
	public void destroy(String filename)
	{
		// The name is used as given, not resolved through viewFile, and the .view file is renamed
		// to .bak rather than deleted.
		LogFile.println("backing up view file " + filename);
		File f1 = new File(filename + ".view");
		File f2 = new File(filename + ".bak");
		f1.renameTo(f2);
		LogFile.println("Removed view " + filename);
	}


	private void parseView(String page)
	{
		// Blank lines yield no tokens and are skipped. Only "view" and "order" lines are treated
		// specially; every other line, whatever its type, becomes a column.
		StringTokenizer lineTokenizer = new StringTokenizer(page, "\n");
		Vector tmpcollist = new Vector();
		while (lineTokenizer.hasMoreTokens())
		{
			String line = lineTokenizer.nextToken();
			ParsedColumn column = new ParsedColumn(line);
			String type = column.getType();
			if (type.equals("view"))
			{
				viewname = column.getStringAttrib("name", "Anonymous View");
				acl = column.getStringAttrib("acl", null);
				osName = column.getStringAttrib("datasource", null);
			}
			else if (type.equals("order"))
			{
				ordertext = column.getStringAttrib("order", "Serial asc");
				// Example: "Node desc" gives ordertype desc and order "Node". Text ending in
				// neither word leaves order and ordertype at their earlier values.
				if (ordertext.endsWith("asc"))
				{
					ordertype = "asc";
					order = ordertext.substring(0, ordertext.lastIndexOf("asc") - 1);
				}
				else if (ordertext.endsWith("desc"))
				{
					ordertype = "desc";
					order = ordertext.substring(0, ordertext.lastIndexOf("desc") - 1);
				}
				order = order.trim();
			}
			else
			{
				tmpcollist.addElement(column);
			}
		}
		// The column list is swapped in only after every line has parsed.
		cols = tmpcollist.size();
		collist = tmpcollist;
	}


	public String getName()
	{
		return viewname;
	}


	public String getACL()
	{
		return acl;
	}


	public String getOS()
	{
		return osName;
	}


	/**
	 * Example: columns with fields Node and Summary give "Node,Summary". The result is also kept
	 * in fieldstring.
	 */
	public String getFieldsAsCSV()
	{
		StringBuffer bf = new StringBuffer();
		for (int n = 0; n < cols; n++)
		{
			bf.append(((ParsedColumn) collist.elementAt(n)).getFieldName());
			if (n + 1 != cols)
				bf.append(",");
		}
		fieldstring = bf.toString();
		return (fieldstring);
	}


	public String[] getFieldsAsArray()
	{
		fields = new String[cols];

		for (int n = 0; n < cols; n++)
		{
			fields[n] = ((ParsedColumn) collist.elementAt(n)).getFieldName();
		}
		return (fields);
	}


	/**
	 * Returns null for any n at or beyond cols.
	 */
	public String getTitle(int n)
	{
		if (n < cols)
			return ((ParsedColumn) collist.elementAt(n)).getTitle();

		return null;
	}


	public String[] getTitlesAsArray()
	{
		titles = new String[cols];
		for (int n = 0; n < cols; n++)
		{
			titles[n] = ((ParsedColumn) collist.elementAt(n)).getTitle();
		}
		return (titles);
	}


	public String getOrder()
	{
		return order;
	}


	public String getOrderType()
	{
		return ordertype;
	}


	public void setOrder(String field)
	{
		order = field;
	}


	public void setOrderType(String type)
	{
		ordertype = type;
	}


	public int getSize()
	{
		return cols;
	}
}
