/*
 * Holds one view definition: a name, an ACL, an optional data source name, a list of display
 * columns (VisualEntry) and a list of sort columns (SortColumn). A view can be loaded from a file,
 * from text in the WAVE or XML format, from a parsed Nova tree or from a ParsedView. Parsing fills
 * both lists through processChildren, which then calls generateSql to cache a comma-separated
 * field list and an " order by" clause. The filtered getters keep only fields that exist in the
 * alerts.status table of a named data source. getNovaString serializes the view back to text, and
 * write() saves that text under the views directory after renaming the old file to .bak. Every
 * mutator regenerates the SQL strings and refreshes _timeStamp, and the two parsers are static and
 * shared by all instances.
 */
package com.velvedex.wave.view;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.XMLSAXDataParser;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandConstants;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The View class. <P> The View class is the class used to hold an instance of
 * an AEL view. It serves as both a simple data container for view specific
 * data and provides a method of modifying an EXISTING view.
 * <p>
 * Views can be read in either the original data format or XML.
 */
public class View implements ViewConstants, CommandConstants {
    private String _viewName = null;
    private String _acl = null;
    /**
     * Written as the first line of each file produced by write(). It begins with '#', which is how
     * ViewFormat1.checkFormat recognises these files and rejects them.
     */
    public final static String VERSION_STRING = "#697378bf33707cb4782a79b7852a61ad876d82b77f396aad757e82b84d2a59b7857774bc336078ba867382b6333b41781d";
    /**
     * Node types and property keys used both when a Nova tree is read and when getNovaString
     * writes one, so reading and writing stay in step. OS_NAME is the only optional key.
     */
    public final static String VIEWS = "view";
    public final static String COLUMNS = "columns";
    public final static String SORTING = "sorting";
    public final static String VERSION = "version";
    public final static String VIEW_NAME = "viewName";
    public final static String ACL = "acl";
    public final static String OS_NAME = "datasource";
    /**
     * Shared by every View. modifyFromString puts a resync command on it after a successful
     * change.
     */
    private static CommandQueue _commandQueue = CommandQueue.getInstance();
    /**
     * Holds VisualEntry objects. Each entry's sequence must be a distinct value from 0 to size-1,
     * because generateFieldsSql, getFieldsAsArray and getTitlesAsArray use it directly as an array
     * index.
     */
    private List _columns = null;
    /**
     * Holds SortColumn objects under the same rule: sequences 0 to size-1 with no duplicates,
     * since generateOrderSql and both getOrder/getOrderType array methods index by sequence.
     */
    private List _sorting = null;
    /**
     * Both parsers are static and shared by all View instances. _xdp is replaced with a fresh
     * parser on every XML parse.
     */
    static WAVEDataParser _wdp = new WAVEDataParser();
    static XMLSAXDataParser _xdp = null;
    /**
     * Prefix that viewFile joins directly to a view name with no separator added.
     */
    static String viewsDir = WebtopProps.getInstance()
            .getFileProperty("views.directory");
    /**
     * Milliseconds since the epoch, set at construction and refreshed by most mutators.
     */
    protected long _timeStamp;
    /**
     * Both are cached by generateSql and stay null until it runs with at least one column or sort
     * entry.
     */
    private String _sqlOrderString = null;
    private String _sqlFieldsString = null;
    // datasource attribute, if there is one.
    private String _osName = null;

    public View(String fileName) throws FileNotFoundException, IOException, ViewCorruptException {
        String data = null;
        Nova myNova = null;

        _columns = Collections.synchronizedList(new ArrayList(12));
        _sorting = Collections.synchronizedList(new ArrayList(6));

        // viewFile rejects names that resolve outside the views directory. No extension is
        // appended here, so fileName must be the complete file name.
        data = Utility.readFile(viewFile(fileName, "").getPath());

        createFromString(data);

        generateSql();

        _timeStamp = new java.util.Date().getTime();
    }

    /**
     * Both lists start empty, so generateSql returns early and the two SQL strings stay null until
     * a column or sort is added.
     */
    public View(String viewName, String acl, String osName) {
        _columns = Collections.synchronizedList(new ArrayList(12));
        _sorting = Collections.synchronizedList(new ArrayList(6));

        _acl = acl;
        _viewName = viewName;
        _osName = osName;
        generateSql();

    }

    // useFile tells whether dataSource is a file name or the view data itself
    public View(String dataSource, boolean useFile) throws FileNotFoundException, IOException, ViewCorruptException {

        // When useFile is true the argument is replaced by the file's contents, so from here on it
        // is always view text.
        if (useFile == true) {
            dataSource = Utility.readFile(viewFile(dataSource, "").getPath());
        }

        if (_columns == null || _sorting == null) {
            _columns = Collections.synchronizedList(new ArrayList(12));
            _sorting = Collections.synchronizedList(new ArrayList(6));
        }
        createFromString(dataSource);
        _timeStamp = new java.util.Date().getTime();
    }

    /**
     * viewName and acl are required, and a missing one becomes a ViewCorruptException. A missing
     * datasource leaves _osName null here, whereas createFromString sets it to "".
     */
    public View(Nova baseNova) throws IOException, ViewCorruptException {
        _columns = Collections.synchronizedList(new ArrayList(12));
        _sorting = Collections.synchronizedList(new ArrayList(6));

        try {
            _viewName = (String) baseNova.getProperty(VIEW_NAME);
            _acl = (String) baseNova.getProperty(ACL);

            try {
                _osName = (String) baseNova.getProperty(OS_NAME);
            } catch (NoSuchItemException Nsie) {
            }

            processChildren(baseNova);
        } catch (NoSuchItemException Nsie) {
            throw new ViewCorruptException(Nsie.getMessage());
        }
        _timeStamp = new java.util.Date().getTime();
    }

    /**
     * Chooses the parser by content: any occurrence of "xml" in the text selects the XML SAX
     * parser, otherwise the WAVE parser is used. A missing name or ACL, and every parse or
     * parser-configuration error, is rethrown as ViewCorruptException carrying only the original
     * message.
     */
    private void createFromString(String data) throws ViewCorruptException {
        try {
            Nova myNova = null;

            if (data.indexOf("xml") != -1) {
                _xdp = new XMLSAXDataParser();
                myNova = _xdp.parseString(data);
            } else
                myNova = _wdp.parseString(data);

            _viewName = (String) myNova.getProperty(VIEW_NAME);
            _acl = (String) myNova.getProperty(ACL);

            try {
                _osName = (String) myNova.getProperty(OS_NAME);
            } catch (NoSuchItemException Nsie) {
                _osName = "";
            }
            processChildren(myNova);
        } catch (NoSuchItemException Nsie) {
            throw new ViewCorruptException(Nsie.getMessage());
        } catch (javax.xml.parsers.ParserConfigurationException pce) {
            throw new ViewCorruptException(pce.getMessage());
        } catch (com.velvedex.ncoweb.nova.ParseException Pe) {
            throw new ViewCorruptException(Pe.getMessage());
        } catch (org.xml.sax.SAXException se) {
            throw new ViewCorruptException(se.getMessage());
        }
    }

    /**
     * A null or empty name selects the factory's default data source; any other name is looked up
     * by that name.
     */
    protected NCWDataSource getDataSource(String dataSourceName) throws NCWDataSourceException {
        NCWDataSource dataSource = null;

        if (dataSourceName != null && dataSourceName.length() != 0) {
            dataSource = NCWDataSourceFactory.getInstance().getDataSource(dataSourceName);
        } else {
            dataSource = NCWDataSourceFactory.getInstance().getDefaultDataSource();
        }

        return dataSource;
    }

    /**
     * Returns the columns whose field exists in the alerts.status table of the given data source,
     * in list order. Any Throwable is logged and the entries gathered so far are returned. This
     * includes a ClassCastException when the data source is not relational, which gives an empty
     * list.
     */
    public List getFilteredVisualEntries(String dataSourceName) {
        List filteredList = new ArrayList();

        List visualEntries = getVisualEntries();
        VisualEntry visEntry = null;
        Iterator iterator = visualEntries.iterator();

        NCWRelationalDataSource dataSource = null;
        NCWTableReference viewTable = new NCWTableReference("alerts", "status");
        // A single address object is reused for every lookup. Its field starts as "Serial" and is
        // overwritten before each fieldExists call.
        NCWFieldAddress address = new NCWFieldAddress(viewTable, "Serial");

        try {
            dataSource = (NCWRelationalDataSource)getDataSource(dataSourceName);
            while (iterator.hasNext()) {
                visEntry = (VisualEntry) iterator.next();
                // modify the field address...
                address.setField(visEntry.getFieldName());
                if (dataSource.fieldExists(address)) {
                    filteredList.add(visEntry);
                }
            }
        } catch (Throwable Th) {
            Utility.printStackTrace(Th);
        }

        return filteredList;
    }

    /**
     * Applies the same alerts.status filter as getFilteredVisualEntries but collects field names.
     * The order is list order, not sequence order, and an error returns the partial result.
     */
    public String[] getFilteredFieldsAsArray(String dataSourceName) {
        List filteredList = new ArrayList();

        List visualEntries = getVisualEntries();
        VisualEntry visEntry = null;
        Iterator iterator = visualEntries.iterator();

        NCWRelationalDataSource dataSource = null;
        NCWTableReference viewTable = new NCWTableReference("alerts", "status");
        NCWFieldAddress address = new NCWFieldAddress(viewTable, "Serial");

        try {
            dataSource = (NCWRelationalDataSource)getDataSource(dataSourceName);
            while (iterator.hasNext()) {
                visEntry = (VisualEntry) iterator.next();
                // modify the field address...
                address.setField(visEntry.getFieldName());
                if (dataSource.fieldExists(address)) {
                    filteredList.add(visEntry.getFieldName());
                }
            }
        } catch (Throwable Th) {
            Utility.printStackTrace(Th);
        }

        return (String [])(String[]) filteredList.toArray(new String[filteredList.size()]);
    }

    /**
     * Shallow copy in list order: adding to or removing from the result leaves the view unchanged,
     * but the VisualEntry objects themselves are shared.
     */
    public List getVisualEntries() {
        List visualEntries = new ArrayList();
        Iterator iterator = _columns.iterator();
        VisualEntry visEntry = null;

        while(iterator.hasNext()) {
            visEntry = (VisualEntry)iterator.next();
            visualEntries.add(visEntry);
        }

        return visualEntries;
    }

    /**
     * Gets the time stamp
     */
    public long getTimeStamp() {
        return _timeStamp;
    }

    /**
     * Getter for the VisualEntry object
     */
    public VisualEntry getVisualEntry(int index) {
        // Only the upper bound is checked. A negative index reaches List.get, which throws
        // IndexOutOfBoundsException.
        if (index < _columns.size()) {
            return (VisualEntry) _columns.get(index);
        }
        return null;
    }

    /**
     * Getter for the SortColumn object
     */
    public SortColumn getSortColumn(int index) {
        if (index < _sorting.size()) {
            return (SortColumn) _sorting.get(index);
        }
        return null;
    }

    /**
     * Has to run again after every change to either list, because the getters only return the
     * cached strings.
     */
    private void generateSql() {
        generateFieldsSql();
        generateOrderSql();
    }

    public String getOrderSql() {
        return _sqlOrderString;
    }

    public String getFieldsSql() {
        return _sqlFieldsString;
    }

    /**
     * Places each field name at the slot given by its sequence, then joins the slots with commas.
     * For example, Node with sequence 1 and Summary with sequence 0 give "Summary,Node".
     */
    private void generateFieldsSql() {
        // Check that there are columns to be selected
        if (_columns == null || _columns.size() < 1)
            return;

        // An empty column list returns before this point, so the previously cached string is kept.
        StringBuffer SqlFieldsBufferString = new StringBuffer(256);
        String fields[] = new String[_columns.size()];
        Iterator columns = _columns.iterator();
        VisualEntry visualEntry = null;

        while (columns.hasNext()) {
            visualEntry = (VisualEntry) columns.next();
            fields[visualEntry.getSequence()] = visualEntry.getFieldName();
        }

        for (int i = 0; i < (_columns.size() - 1); i++) {
            SqlFieldsBufferString.append(fields[i]).append(",");
        }

        SqlFieldsBufferString.append(fields[_columns.size() - 1]);

        _sqlFieldsString = SqlFieldsBufferString.toString();
    }

    /**
     * Builds each "field type" element at its sequence slot and joins the elements with commas
     * after a leading " order by ". For example, Severity desc at sequence 0 and Node asc at
     * sequence 1 give " order by Severity desc,Node asc".
     */
    private void generateOrderSql() {
        if (_sorting.size() == 0)
            return;

        // Just build the order part seperately
        StringBuffer sqlOrderBufferString = new StringBuffer(64);
        Iterator sorts = _sorting.iterator();
        StringBuffer[] elements = new StringBuffer[_sorting.size()];
        SortColumn sortColumn = null;

        sqlOrderBufferString.append(" order by ");

        while (sorts.hasNext()) {
            sortColumn = (SortColumn) sorts.next();
            elements[sortColumn.getSequence()] = new StringBuffer(32);
            elements[sortColumn.getSequence()].append(sortColumn.getField())
                    .append(" ").append(sortColumn.getOrderType());
        }

        for (int i = 0; i < (_sorting.size() - 1); i++) {
            sqlOrderBufferString.append(elements[i]).append(",");
        }

        sqlOrderBufferString.append(elements[_sorting.size() - 1]);
        _sqlOrderString = sqlOrderBufferString.toString();
    }

    /**
     * Keeps the sort columns whose field exists in alerts.status of the given data source, in list
     * order. Any exception is swallowed without logging, and whatever was collected so far is
     * returned.
     */
    public List getFilteredSortColumns(String dataSourceName) {
        List filteredSorts = new ArrayList();

        Iterator sorts = _sorting.iterator();
        NCWTableReference viewTable = new NCWTableReference("alerts", "status");
        NCWFieldAddress address = new NCWFieldAddress(viewTable, "Serial");
        String field = null;

        try {
            NCWRelationalDataSource dataSource = (NCWRelationalDataSource)getDataSource(dataSourceName);

            while (sorts.hasNext()) {
                SortColumn sortColumn = (SortColumn) sorts.next();
                field = sortColumn.getField();
                address.setField(field);
                if (dataSource.fieldExists(address)) {
                    filteredSorts.add(sortColumn);
                }
            }
        } catch (Exception e) {}

        return filteredSorts;
    }

    /**
     * Falls back to " order by Severity desc " when no sort column passes the filter. Otherwise it
     * builds the clause from the filtered columns in list order.
     */
    public String getFilteredSortStatement(String dataSource) {
    String statement = " order by Severity desc ";
    List sortCols = getFilteredSortColumns(dataSource);

    if (sortCols.size() > 0) {
        // For example, filtered columns Node asc and Severity desc produce " order by Node asc,
        // Severity desc", with a comma after every element except the last.
        StringBuffer statementBuf = new StringBuffer(" order by");
        int j = 0;

        for (Iterator i = sortCols.iterator(); i.hasNext();) {
            SortColumn sortCol = (SortColumn)i.next();

            statementBuf.append(" ");
            statementBuf.append(sortCol.getField());
            statementBuf.append(" ");
            statementBuf.append(sortCol.getOrderType());
            if (j != sortCols.size()-1) {
                statementBuf.append(",");
            }
            j++;
        }
        statement = statementBuf.toString();
    }

    return statement;
    }

    /**
     * Joins the filtered field names with commas and returns "" when none pass the filter. Unlike
     * getFieldsSql, the order here is list order.
     */
    public String getFilteredFieldsStatement(String dataSourceName) {
        StringBuffer fieldsAsString = new StringBuffer("");
        String[] fields = getFilteredFieldsAsArray(dataSourceName);
        int i = 0;

        for (i=0;i<fields.length;i++) {
            if (fieldsAsString.length() > 0) {
                fieldsAsString.append(",");
            }
            fieldsAsString.append(fields[i]);
        }

        return fieldsAsString.toString();
    }

    /**
     * Sets the view order
     */
    public void setOrder(String fieldName, String order, int sequence) {
        // Updates the sort column whose sequence matches. If no sequence matches, nothing is
        // added, but the SQL is still regenerated and the timestamp refreshed. A null fieldName
        // returns before either of these happens.
        Iterator iterator = _sorting.iterator();
        SortColumn sortColumn = null;

        if (fieldName == null)
            return;

        while (iterator.hasNext()) {
            sortColumn = (SortColumn) iterator.next();
            if (sequence == sortColumn.getSequence()) {
                sortColumn.setField(fieldName);
                sortColumn.setOrder(order);
                _timeStamp = new java.util.Date().getTime();
                break;
            }
        }
        generateSql();
        _timeStamp = new java.util.Date().getTime();
    }

    /**
     * Returns the fields as an array
     */
    public String[] getFieldsAsArray() {
        // Each name is placed at its column's sequence slot, so the array is in display order
        // rather than list order.
        Iterator iterator = _columns.iterator();
        String[] fieldsAsArray = new String[_columns.size()];
        VisualEntry column = null;

        while (iterator.hasNext()) {
            column = (VisualEntry) iterator.next();
            fieldsAsArray[column.getSequence()] = column.getFieldName();
        }
        return fieldsAsArray;
    }

    /**
     * Returns the titles as an array
     */
    public String[] getTitlesAsArray() {
        // Same sequence-indexed placement as getFieldsAsArray, but fills the array with titles.
        Iterator iterator = _columns.iterator();
        String[] fieldsAsArray = new String[_columns.size()];
        VisualEntry column = null;

        while (iterator.hasNext()) {
            column = (VisualEntry) iterator.next();
            fieldsAsArray[column.getSequence()] = column.getFieldTitle();
        }
        return fieldsAsArray;
    }

    /**
     * Writes the View object into a .view file
     */
    public void write() throws IOException {
        // First renames any existing name.view to name.bak, then writes VERSION_STRING, a newline
        // and getNovaString() as UTF-8 to name.view. An IOException is logged and rethrown as a
        // new IOException with the same message.
        String fileName = _viewName;
        backUp();
        try {
            File file = viewFile(fileName, ".view");
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")));
            writer.write(VERSION_STRING);
            writer.write("\n");
            writer.write(getNovaString());
            writer.close();
        } catch (IOException e) {
            LogFile.println("Error saving view file " + fileName);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Nothing is deleted: the view file is only renamed to name.bak by backUp.
     */
    public void destroy() {
        backUp();
        LogFile.println("Removed view " + _viewName);
    }

    /**
     * Renames name.view to name.bak. If viewFile rejects the name, the error is logged and the
     * method returns without renaming anything.
     */
    public void backUp() {
        String fileName = _viewName;
        LogFile.println("backing up view file " + fileName);
        File f1;
        File f2;
        try {
            f1 = viewFile(fileName, ".view");
            f2 = viewFile(fileName, ".bak");
        } catch (IOException e) {
            LogFile.println("Error backing up view file " + fileName);
            return;
        }
        f1.renameTo(f2);
    }

    /**
     * Accepts a name only if its canonical path lies under the canonical views directory. For
     * example, with viewsDir "/opt/views/", the name "../etc/x" resolves to "/opt/etc/x.view",
     * which does not start with "/opt/views/" and so throws IOException.
     */
    private static File viewFile(String name, String extension) throws IOException {
        // Appending "x" makes canonicalisation resolve a child inside viewsDir, so getParentFile
        // yields the canonical directory itself.
        File base = new File(viewsDir + "x").getCanonicalFile().getParentFile();
        File file = new File(viewsDir + name + extension);
        if (base == null) {
            throw new IOException("Invalid view name " + name);
        }
        String prefix = base.getPath();
        // Adding the separator stops a sibling such as "/opt/views2" from matching the prefix
        // "/opt/views".
        if (!prefix.endsWith(File.separator)) {
            prefix = prefix + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid view name " + name);
        }
        return file;
    }

    /**
     * Returns the number of columns
     */
    public int getSize() {
        return _columns.size();
    }

    /**
     * Returns the order field for the sequenceNumber provided
     */
    public String getOrder(int sequenceNumber) {
        // Linear search by sequence. Returns null when no sort column has that sequence.
        Iterator iterator = _sorting.iterator();
        SortColumn sortColumn = null;

        while (iterator.hasNext()) {
            sortColumn = (SortColumn) iterator.next();
            if (sequenceNumber == sortColumn.getSequence()) {
                return sortColumn.getField();
            }
        }
        return null;
    }

    /**
     * Returns the order field strings as an array
     */
    public String[] getOrder() {
        // Each field is placed at its sequence slot, so the array follows sort priority.
        Iterator iterator = _sorting.iterator();

        String[] orders = new String[_sorting.size()];
        SortColumn sortColumn = null;

        while (iterator.hasNext()) {
            sortColumn = (SortColumn) iterator.next();
            orders[sortColumn.getSequence()] = sortColumn.getField();
        }
        return orders;
    }

    /**
     * Returns the order type string for the sequenceNumber provided
     */
    public String getOrderType(int sequenceNumber) {
        // Same linear search by sequence as getOrder(int), but returns the order type, or null
        // when there is no match.
        Iterator iterator = _sorting.iterator();
        SortColumn sortColumn = null;

        while (iterator.hasNext()) {
            sortColumn = (SortColumn) iterator.next();
            if (sequenceNumber == sortColumn.getSequence()) {
                return sortColumn.getOrderType();
            }
        }
        return null;
    }

    /**
     * Returns the order type as an array
     */
    public String[] getOrderType() {
        // Order types placed by sequence, in step with the array from getOrder().
        Iterator iterator = _sorting.iterator();

        String[] orders = new String[_sorting.size()];
        SortColumn sortColumn = null;

        while (iterator.hasNext()) {
            sortColumn = (SortColumn) iterator.next();
            orders[sortColumn.getSequence()] = sortColumn.getOrderType();
        }
        return orders;
    }

    public void modifyFromString(String data) throws ViewCorruptException {
        /**
         * Modify an existing view with a new definition passed as STRING.
         */
        try {
            Nova myNova = null;

            // Parsing happens before the lists are cleared, so a parse error leaves the columns
            // and sorting unchanged. A missing ACL, however, throws after _viewName has already
            // been replaced.
            if (data.indexOf("xml") != -1) {
                _xdp = new XMLSAXDataParser();
                myNova = _xdp.parseString(data);
            } else
                myNova = _wdp.parseString(data);

            _viewName = (String) myNova.getProperty(VIEW_NAME);
            _acl = (String) myNova.getProperty(ACL);
            try {
                _osName = (String) myNova.getProperty(OS_NAME);
            } catch (NoSuchItemException Nsie) {
                _osName = "";
            }

            // Clearing is needed because addColumns and addSorting only append, and the old
            // entries would otherwise stay next to the new ones.
            _columns.clear();
            _sorting.clear();

            processChildren(myNova);

            _timeStamp = new java.util.Date().getTime();
            // Runs only after the new definition has been applied successfully.
            createViewResyncCommand();
        } catch (NoSuchItemException Nsie) {
            throw new ViewCorruptException(Nsie.getMessage());
        } catch (javax.xml.parsers.ParserConfigurationException pce) {
            throw new ViewCorruptException(pce.getMessage());
        } catch (com.velvedex.ncoweb.nova.ParseException Pe) {
            throw new ViewCorruptException(Pe.getMessage());
        } catch (org.xml.sax.SAXException se) {
            throw new ViewCorruptException(se.getMessage());
        }
    }

    /**
     * Reads only the direct children typed "columns" or "sorting" and ignores every other type. If
     * several children share a type, all their entries are appended. SQL is regenerated once,
     * after every child has been processed.
     */
    private void processChildren(Nova processNova) throws ViewCorruptException {
        Nova columns = null;
        Nova sorts = null;
        Nova tmpNova = null;

        Enumeration children = processNova.getNova();

        //Retrieve the child nodes
        while (children.hasMoreElements()) {
            tmpNova = (Nova) children.nextElement();
            if (COLUMNS.equals(tmpNova.getType())) {
                addColumns(tmpNova);
            } else if (SORTING.equals(tmpNova.getType())) {
                addSorting(tmpNova);
            }
        }

        generateSql();
    }

    /**
     * A null name is ignored. write() and backUp() build file names from the current name, so
     * after a rename they work on files of the new name.
     */
    public void setName(String viewName) {
        if (viewName == null)
            return;
        _viewName = viewName;
        _timeStamp = new java.util.Date().getTime();
    }

    public String getName() {
        return _viewName;
    }

    /**
     * A null ACL is ignored; any other value replaces the ACL and refreshes the timestamp.
     */
    public void setAcl(String acl) {
        if (acl == null)
            return;
        _acl = acl;
        _timeStamp = new java.util.Date().getTime();
    }

    public String getAcl() {
        return _acl;
    }

    /**
     * A null or empty field name, or one already present among the columns, is skipped with a
     * debug message. The new entry gets the current size as its sequence, so it lands last and the
     * sequences stay 0 to size-1.
     */
    public void addColumn(String fieldName, String title, int columnWidth, int titleJustify, int dataJustify) {
        if (fieldName == null || fieldName.length() == 0) {
            Utility.debug(2, "View.addColumn No field name specified!");
            return;
        }
        
        // ensure we don't allow duplicates
        for(Iterator i = _columns.iterator();i.hasNext();) {
            VisualEntry next = (VisualEntry)i.next();
            
            if (fieldName.equals(next.getFieldName())) {
                Utility.debug(2, "View.addColumn Field already exists in this view! "+fieldName);
                return;
            }
        }

        VisualEntry visualEntry = new VisualEntry(title, fieldName, _columns.size(), _osName);

        visualEntry.setColumnWidth(columnWidth);
        visualEntry.setTitleJustify(titleJustify);
        visualEntry.setDataJustify(dataJustify);

        _columns.add(visualEntry);
        generateSql();
        _timeStamp = new java.util.Date().getTime();
    }

    /**
     * Skips a null, empty or already-sorted field in the same way as addColumn. The new sort
     * column takes the current size as its sequence, making it the lowest priority.
     */
    public void addSort(String fieldName, String order) {
        if (fieldName == null || fieldName.length() == 0) {
            Utility.debug(2, "View.addSort No field name specified!");
            return;
        }
        
        // ensure we don't allow duplicates
        for(Iterator i = _sorting.iterator();i.hasNext();) {
            SortColumn next = (SortColumn)i.next();
            
            if (fieldName.equals(next.getField())) {
                Utility.debug(2, "View.addSort Field already exists in this view! "+fieldName);
                return;
            }
        }
        
        SortColumn sortColumn = new SortColumn(fieldName, order);
        sortColumn.setSequence(_sorting.size());
        _sorting.add(sortColumn);

        generateSql();
        _timeStamp = new java.util.Date().getTime();
    }

    /**
     * A child without a sequenceNumber is given its position among the children, so a third child
     * without one gets "2"; the child Nova is modified in place. No duplicate check is made, and
     * processChildren regenerates the SQL afterwards.
     */
    private void addColumns(Nova columnsNova) throws ViewCorruptException {
        Enumeration columns = columnsNova.getNova();
        Nova tmpNova = null;
        VisualEntry visEnt = null;
        int i = 0;

        while (columns.hasMoreElements()) {
            tmpNova = (Nova) columns.nextElement();
            try {
                tmpNova.getProperty("sequenceNumber");
            } catch (NoSuchItemException ne) {
                tmpNova.setProperty("sequenceNumber", "" + i);
            }
            visEnt = new VisualEntry(tmpNova, _osName);
            _columns.add(visEnt);

            i++;
        }
    }

    /**
     * Same sequence defaulting as addColumns: a sort child without sequenceNumber takes its
     * position index. No duplicate check is made.
     */
    private void addSorting(Nova sortingNova) throws ViewCorruptException {
        Enumeration sorts = sortingNova.getNova();
        Nova tmpNova = null;
        SortColumn sortColumn = null;
        int i = 0;

        while (sorts.hasMoreElements()) {
            tmpNova = (Nova) sorts.nextElement();

            try {
                tmpNova.getProperty("sequenceNumber");
            } catch (NoSuchItemException ne) {
                tmpNova.setProperty("sequenceNumber", "" + i);
            }
            sortColumn = new SortColumn(tmpNova);
            _sorting.add(sortColumn);
            i++;
        }
    }

    /**
     * A null parsedView returns early and leaves both lists null. Otherwise the view gets exactly
     * one sort column, built from the parsed order and order type.
     */
    View(ParsedView parsedView) {
        String[] titles = null;
        String[] fields = null;

        if (parsedView == null)
            return;

        _viewName = parsedView.getName();
        _acl = parsedView.getACL();
        _osName = parsedView.getOS();
        titles = parsedView.getTitlesAsArray();
        fields = parsedView.getFieldsAsArray();
        _columns = VisualEntry.getEntries(titles, fields, _osName);
        _sorting = Collections.synchronizedList(new ArrayList(6));
        _sorting.add(new SortColumn(parsedView.getOrder(), parsedView.getOrderType()));
        generateSql();
    }

    public String toString() {
        return getNovaString();
    }

    /**
     * Writes the header, then the columns block, then the sorting block, then the closing brace of
     * the view block.
     */
    public String getNovaString() {
        StringBuffer data = new StringBuffer(1024);

        addViewData(data);
        addColumnsToNovaString(data);
        addSortingToNovaString(data);

        data.append("}\n");
        return data.toString();
    }

    private void addViewData(StringBuffer data) {
        // For example, name "Alerts" and ACL "*" with no data source give:
        // view(viewName="Alerts",acl="*") followed by a line holding "{".
        data.append(VIEWS).append("(").append(VIEW_NAME).append("=\"");
        data.append(_viewName).append("\",").append(ACL).append("=\"").append(_acl);
        if (_osName != null && !_osName.equals(""))
            data.append("\",").append(OS_NAME).append("=\"").append(_osName);

        data.append("\")\n{\n");
    }

    private void addSortingToNovaString(StringBuffer data) {
        Iterator sorts = _sorting.iterator();

        data.append(SORTING);
        // With no sort columns, only the keyword "sorting" is written, with no braces and no
        // newline.
        if (!sorts.hasNext())
            return;

        data.append("\n{\n");
        while (sorts.hasNext()) {
            data.append(((SortColumn) sorts.next()).getNovaString());
        }
        data.append("}\n");
    }

    private void addColumnsToNovaString(StringBuffer data) {
        Iterator columns = _columns.iterator();

        data.append(COLUMNS);
        // With no columns, only the keyword "columns" is written, so the text that follows is
        // appended directly after it.
        if (!columns.hasNext())
            return;

        data.append("\n{\n");
        while (columns.hasNext()) {
            data.append(((VisualEntry) columns.next()).getNovaString());
        }

        data.append("}\n");
    }

    /**
     * Puts a single "resync all" command on the shared queue and does nothing else.
     */
    void createViewResyncCommand() {
        Command viewCommand = new Command("resync all");
        _commandQueue.addCommand(viewCommand);
    }

    public String getOS() {
        return _osName;
    }

    /**
     * Unlike setName and setAcl, this does not refresh the timestamp, and null is accepted.
     */
    public void setOS(String osName) {
        _osName = osName;
    }
}
