/*
 * Builds a tree of Nova nodes describing the alerts named by a list of serials, for the client's
 * information view. A handler is made per request: the constructor captures the request, the
 * session locale and the session's connection sessions, and every query then reuses them.
 * fetchInformation writes the result to the response, and handleTextRequest returns it.
 * buildTransaction picks the data source, records whether the user may write, and calls
 * buildAlertList. That method runs one status, one details and one journal query for all serials
 * at once, then matches detail and journal rows to each status row in memory.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds state tied to one request (request, locale, connection sessions), so an instance is meant
 * for that request only.
 */
public class InformationHandler extends AelServlet {

	/**
	 * Each of the three writers gets its translator from this factory for the "ael.uiresources"
	 * bundle, passing _locale.
	 */
	NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

	// The locale used for translations
	private Locale _locale = null;

	/**
	 * Kept so later calls can read the datasource parameter and the session user name without the
	 * request being passed again.
	 */
	private HttpServletRequest _req = null;

	/**
	 * The select fields SQL query. Params are:
	 * <p>
	 * "select {0} from {1} where Serial in ( {2} ) order by {3} asc;"
	 * <ul>
	 * <li>{0} - the field names
	 * <li>{1} - the table name
	 * <li>{2} - the list of serials
	 * <li>{3} - the sort field
	 * </ul>
	 */

	private static final String FIELD_SQL_QUERY = "select {0} from {1} where Serial in ( {2} ) order by {3} asc;";

	/**
	 * The select details SQL query. Params are:
	 * <p>
	 * "select {0} from {1} where Identifier in (select Identifier from alerts.status where Serial in ( {2} ))
	 * order by Identifier, Sequence;"
	 * <ul>
	 * <li>{0} - the field names
	 * <li>{1} - the table name
	 * <li>{2} - the list of serials
	 * </ul>
	 */
	private static final String DETAILS_SQL_QUERY = "select {0} from {1} where Identifier in "
			+ "(select Identifier from alerts.status where Serial in ( {2} )) order by Identifier, Sequence;";

	/**
	 * These table references supply both the field-name lookups and the database.table text put
	 * into the queries; the status reference also addresses field descriptors, even for detail
	 * names.
	 */
	private NCWTableReference _journalTableRef = new NCWTableReference("alerts", "journal");

	private NCWTableReference _detailsTableRef = new NCWTableReference("alerts", "details");

	private NCWTableReference _statusTableRef = new NCWTableReference("alerts", "status");

	/**
	 * The select journal SQL query. Params are:
	 * <p>
	 * "select * from 'table' where Serial in ( serials ) order by Chrono asc;"
	 * <ul>
	 * <li>{0} - the table name
	 * <li>{1} - the list of serials
	 * </ul>
	 */
	private static final String JOURNAL_SQL_QUERY = "select * from {0} where Serial in ( {1} ) order by Chrono asc;";

	private static InformationHandler _instance = null;

	private NCWConnectionSessions _connectionSessions = null;

	private static final String FIELD_COLUMN_TITLE = "Field";

	private static final String VALUE_COLUMN_TITLE = "Value";

	/**
	 * The connection sessions come from the session attribute "datasource.connectionsessions"; if
	 * it is absent the field stays null and is still handed to every query request.
	 */
	public InformationHandler(HttpServletRequest req) {
		_req = req;

		HttpSession session = req.getSession();

		_locale = I18NLocale.getLocale(session);

		_connectionSessions = (NCWConnectionSessions) session.getValue("datasource.connectionsessions");
	}

	/**
	 * Process the information request and write the response to the client.
	 * <p>
	 * The body of information request is assumed to be a list of serials
	 * 
	 * @param resp
	 *            The response to write to
	 * @param serialList
	 *            The list of serials to fetch information for
	 */
	public void fetchInformation(HttpServletResponse resp, String serialList) throws IOException, ServletException,
			Exception {

		// When the inherited lookup returns commands, those are sent instead, and no data source
		// is touched or queried.
		Command[] commands = getCommandsForUser(_req);
		if (commands != null) {
			Nova commandNova = constructCommandNova(commands);
			writeObjectToClient(resp, commandNova);
			return;
		}

		// A missing or empty parameter makes buildTransaction fall back to the default data
		// source.
		String dataSourceName = _req.getParameter("datasource");

		Nova transaction = buildTransaction(serialList, dataSourceName, getUserName(_req, resp));
		writeObjectToClient(resp, transaction);
	}

	/**
	 * Same tree as fetchInformation, but returned rather than written, with the user name read
	 * from the "login.name" session value instead of getUserName.
	 */
	public Nova handleTextRequest(String serialList, String dataSourceName) throws Exception {
		HttpSession sess = _req.getSession(true);
		_req.setCharacterEncoding("UTF-8"); // This is what we always use
		String userName = (String) sess.getValue("login.name");

		return buildTransaction(serialList, dataSourceName, userName);
	}

	/**
	 * The timestamp is milliseconds since the epoch. Errors while building the list are logged and
	 * swallowed, so callers always get a transaction; it may hold only some alerts, or none.
	 */
	private Nova buildTransaction(String serialList, String dataSourceName, String userName) throws Exception {

		Nova transaction = new Nova("transaction");
		transaction.setProperty("timestamp", new Long(Calendar.getInstance().getTime().getTime()));

		Nova alertInfo = new Nova("alertinfo");

		alertInfo.setProperty("datasource", dataSourceName);
		NCWDataSource dataSource = null;

		if ((dataSourceName == null) || ("".equals(dataSourceName)))
			dataSource = NCWDataSourceFactory.getInstance().getDefaultDataSource();
		else
			dataSource = NCWDataSourceFactory.getInstance().getDataSource(dataSourceName);

		// The alerts are writeable when the user is known to the data source
		try {
			// The returned user is ignored, so only whether the lookup throws matters. Any
			// exception, such as a failed cast or a null data source, marks the alerts read-only.
			NCWOSUsers users = ((NCWOSConfig) dataSource.getDataSourceConfig()).getUsers();
			users.getUser(userName);
			alertInfo.setProperty("iswriteable", new Boolean(true));
		} catch (Exception e) {
			Utility.printStackTrace(e);
			alertInfo.setProperty("iswriteable", new Boolean(false));
		}

		// Added before the list is built, so the datasource and iswriteable properties reach the
		// client even if building fails.
		transaction.addNova(alertInfo);

		//build the alert list
		try {
			buildAlertList(alertInfo, serialList, dataSource);
		} catch (Exception e) {
			Utility.printStackTrace(e);
			LogFile.println("InformationHandler.buildTransaction() caught exception" + e.getMessage());
		}

		return transaction;
	}

	protected void buildAlertList(Nova alertInfo, String serialList, NCWDataSource dataSource) throws Exception {
		// The same filtered text goes into all three queries. For example, "12, 34; drop" becomes
		// "12, 34 ": the semicolon and the letters are dropped.
		serialList = sanitizeSerialList(serialList);

		NCWConversions conversions =
		((NCWOSConfig) dataSource.getDataSourceConfig()).getConversions();

		// getFieldData selects these names in this order, so resultRow[j] always belongs to
		// fieldTitles[j], even after the optional sort.
		String[] fieldTitles = ((NCWRelationalDataSource) dataSource).getFieldNames(_statusTableRef);

		//Configure whether to sort the order of the field descriptions,
		//defaults to false
		boolean sortinfo = Boolean.getBoolean("eventlist.information.fields.sort");
		if (sortinfo)
			fieldTitles = Utility.sortStringArray(fieldTitles, _locale);
		// Computed after any sort, so the index refers to the sorted order the query will use.
		int statusSerialPosition = getIDPosition(fieldTitles, "Serial");

		//get the detail titles
		String[] detailTitles = getDetailTitles((NCWRelationalDataSource) dataSource);

		// build a collection of the journal titles
		Vector journalTitles = new Vector();
		// Only the returned index is used afterwards, to read each journal row's serial.
		int journalSerialPosition = getJournalTitles(journalTitles, (NCWRelationalDataSource) dataSource);

		//
		// Run the query to get the field data.
		//
		List fieldSqlResult = getFieldData(serialList, dataSource, fieldTitles);
		// Each query runs once for the whole serial list; per-alert filtering happens later in
		// writeDetails and writeJournals.
		List detailSqlResult = getDetailData(serialList, dataSource, detailTitles);

		// Run the query to get the journal data.
		List journalSqlResult = getJournalData(serialList, dataSource);
		// One alert node per status row, ordered by Serial ascending as the field query requests.
		Iterator i = fieldSqlResult.iterator();
		while (i.hasNext()) {
			Object[] resultRow = (Object[]) (i.next());

			Nova alert = new Nova("alert");
			alertInfo.addNova(alert);

			// The serial is parsed from its text. A non-integer value throws, which ends the loop,
			// and buildTransaction catches it, keeping the alerts added so far.
			alert.setProperty("Serial", new Integer(resultRow[statusSerialPosition].toString()));

			writeInfoFields(alert, resultRow, fieldTitles, statusSerialPosition, dataSource);

			// Add details fields to information tab
			writeDetails(alert, resultRow, detailSqlResult, detailTitles, fieldTitles, dataSource);

			// Add journal data to information tab
			writeJournals(alert, resultRow, journalSqlResult, journalTitles, journalSerialPosition, statusSerialPosition,
					dataSource, conversions);
		}
	}

	/**
	 * Keeps only digits, minus signs, commas and whitespace of the serial list,
	 * so that it can't alter the SQL it is inserted into.
	 */
	private static String sanitizeSerialList(String serialList) {
		// A null list stays null, and MessageFormat would then insert the text "null" into the
		// queries.
		if (serialList == null)
			return null;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < serialList.length(); i++) {
			char c = serialList.charAt(i);
			if ((c >= '0' && c <= '9') || c == ',' || c == '-' || Character.isWhitespace(c))
				sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * The field list comes out as, for example, "Serial, Node " for {"Serial","Node"}: each name
	 * is followed by a comma, except the last, and then a space.
	 */
	private List getFieldData(String serialList, NCWDataSource dataSource, String[] fields) throws Exception {

		StringBuffer fieldBuf = new StringBuffer();

		for (int i = 0; i < fields.length; i++) {
			fieldBuf.append(fields[i]);
			if (i != fields.length - 1) {
				fieldBuf.append(",");
			}

			fieldBuf.append(" ");
		}

		Object[] args = { fieldBuf, _statusTableRef.getDatabaseName() + "." + _statusTableRef.getTableName(),
				serialList, "Serial" };

		String sql = MessageFormat.format(FIELD_SQL_QUERY, args);

		NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest(sql);

		// All three query methods mark their requests as sessioned with the constructor's
		// connection sessions, so they share that session state.
		request.setIsSessioned(true);
		request.setConnectionSessions(_connectionSessions);

		NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) dataSource.doQuery(request);

		return result.getResultsList();
	}

	/**
	 * Unlike the field list, names here are joined with bare commas, such as
	 * "Identifier,Name,Detail". A null title array from getDetailTitles makes the loop throw,
	 * which reaches buildTransaction's catch.
	 */
	private List getDetailData(String serialList, NCWDataSource dataSource, String[] detailTitles) throws Exception {
		List data = null;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < detailTitles.length; i++) {
			sb.append(detailTitles[i]);
			if (i != detailTitles.length - 1) {
				sb.append(",");
			}
		}

		Object[] args = { sb, _detailsTableRef.getDatabaseName() + "." + _detailsTableRef.getTableName(), serialList };

		// The subquery maps serials to identifiers in the status table, and the result is ordered
		// by Identifier then Sequence, so each alert's details arrive in Sequence order.
		String requestStr = MessageFormat.format(DETAILS_SQL_QUERY, args);
		NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest(requestStr);
		request.setConnectionSessions(_connectionSessions);
		request.setIsSessioned(true);
		NCWSimpleSQLQueryResult queryResult = (NCWSimpleSQLQueryResult) dataSource.doQuery(request);

		data = queryResult.getResultsList();

		return data;
	}

	private List getJournalData(String serialList, NCWDataSource dataSource) throws Exception {
		Object[] args = { _journalTableRef.getDatabaseName() + "." + _journalTableRef.getTableName(), serialList };

		// Rows are ordered by Chrono ascending, and writeJournals appends them in that order.
		String sql = MessageFormat.format(JOURNAL_SQL_QUERY, args);

		NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest(sql);

		request.setIsSessioned(true);
		request.setConnectionSessions(_connectionSessions);

		NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) dataSource.doQuery(request);

		return result.getResultsList();
	}

	/**
	 * The fieldData property carries the alert's serial value. Each row pairs a status column name
	 * with its value; the fieldType property is set only when a descriptor is found for that
	 * column.
	 */
	private void writeInfoFields(Nova alert, Object[] resultRow, String[] fieldTitles, int statusSerialPosition,
			NCWDataSource dataSource) {
		NCWTranslator translator = _tranFactory.getTranslator(_locale, "ael.uiresources");

		Nova fieldData = new Nova("fieldData");
		alert.addNova(fieldData);

		fieldData.setProperty("fieldData", resultRow[statusSerialPosition]);

		Nova titles = new Nova("titles");
		fieldData.addNova(titles);

		Nova title1 = new Nova("title");
		titles.addNova(title1);
		title1.setProperty("fieldName", "field");
		title1.setProperty("fieldTitle", translator.str("information.fieldstab.columntitle.field", FIELD_COLUMN_TITLE));

		Nova title2 = new Nova("title");
		titles.addNova(title2);
		title2.setProperty("fieldName", "value");
		title2.setProperty("fieldTitle", translator.str("information.fieldstab.columntitle.value", VALUE_COLUMN_TITLE));

		Nova data = new Nova("data");
		fieldData.addNova(data);

		// Iterating over resultRow while indexing fieldTitles relies on both having the same
		// length, which getFieldData's select list provides.
		for (int j = 0; j < resultRow.length; j++) {
			Nova row = new Nova("row");
			data.addNova(row);

			row.setProperty("field", fieldTitles[j]);
			row.setProperty("value", resultRow[j]);

			NCWFieldAddress fieldAddress = new NCWFieldAddress(_statusTableRef, fieldTitles[j]);

			NCWFieldDes fieldDes = ((NCWRelationalDataSource) dataSource).getFieldDescriptor(fieldAddress);
			if (fieldDes != null)
				row.setProperty("fieldType", new Integer(fieldDes.getFieldType()));
		}
	}

	/**
	 * Every alert scans the full detail list, keeping the rows whose Identifier text equals the
	 * alert's Identifier. Column positions fall back to 1 when a name is missing (see
	 * getIDPosition).
	 */
	private void writeDetails(Nova alert, Object[] resultRow, List detailSqlResult, String[] detailTitles,
			String[] fieldTitles, NCWDataSource dataSource) {
		//Details info fields
		NCWTranslator translator = _tranFactory.getTranslator(_locale, "ael.uiresources");

		int detailsIdentifierPosition = getIDPosition(detailTitles, "Identifier");

		int detailsNamePosition = getIDPosition(detailTitles, "Name");

		int detailsValuePosition = getIDPosition(detailTitles, "Detail");

		//get the alert fields identifier position
		int statusRowIdentifierPostion = getIDPosition(fieldTitles, "Identifier");

		Nova detailData = new Nova("detailData");
		alert.addNova(detailData);

		Nova titles = new Nova("titles");
		detailData.addNova(titles);

		Nova title1 = new Nova("title");
		titles.addNova(title1);
		title1.setProperty("fieldName", "field");
		title1.setProperty("fieldTitle", translator.str("information.fieldstab.columntitle.field", FIELD_COLUMN_TITLE));

		// Write the value title to the table
		Nova title2 = new Nova("title");
		titles.addNova(title2);
		title2.setProperty("fieldName", "value");
		title2.setProperty("fieldTitle", translator.str("information.fieldstab.columntitle.value", VALUE_COLUMN_TITLE));

		Nova data = new Nova("data");
		detailData.addNova(data);

		for (int detailCount = 0; detailCount < detailSqlResult.size(); detailCount++) {
			Object[] detailSearch = (Object[]) (detailSqlResult.get(detailCount));

			int compResult = resultRow[statusRowIdentifierPostion].toString().compareTo(
					detailSearch[detailsIdentifierPosition].toString());
			if (compResult == 0) {
				Object[] detailEntry = detailSearch;

				// Get the details
				Nova row = new Nova("row");

				data.addNova(row);
				row.setProperty("field", detailEntry[detailsNamePosition]);
				row.setProperty("value", detailEntry[detailsValuePosition]);

				// Detail names are looked up as status-table fields. A null descriptor leaves
				// fieldType unset, while an exception sets it to 2.
				try {
					NCWFieldAddress fieldAddress = new NCWFieldAddress(_statusTableRef, detailEntry[detailsNamePosition]
							.toString());

					NCWFieldDes fieldDes = ((NCWRelationalDataSource) dataSource).getFieldDescriptor(fieldAddress);
					if (fieldDes != null)
						row.setProperty("fieldType", new Integer(fieldDes.getFieldType()));
				} catch (Exception e) {
					row.setProperty("fieldType", new Integer(2));
				}

			}

		}

	}

	/**
	 * Matched entries are removed from the shared journal list, so later alerts scan fewer rows.
	 * This depends on the list's iterator supporting remove.
	 */
	private void writeJournals(Nova alert, Object[] resultRow, List journalSqlResult, List journalTitles,
			int journalSerialPosition, int statusSerialPosition, NCWDataSource dataSource, NCWConversions conversions) {
		NCWTranslator translator = _tranFactory.getTranslator(_locale, "ael.uiresources");

		Nova journalData = new Nova("journalData");
		alert.addNova(journalData);

		Nova titles = new Nova("titles");
		journalData.addNova(titles);

		Nova title1 = new Nova("title");
		titles.addNova(title1);
		title1.setProperty("fieldName", "journal");
		title1.setProperty("fieldTitle", translator.str("journal.field.title", "Journal Details"));

		Nova data = new Nova("data");
		journalData.addNova(data);

		Iterator journalIterator = journalSqlResult.iterator();
		while (journalIterator.hasNext()) {

			Object[] journalEntry = (Object[]) (journalIterator.next());

			int compResult = resultRow[statusSerialPosition].toString().compareTo(
					journalEntry[journalSerialPosition].toString());
			if (compResult == 0) {
				String dateString;
				try {
					// The value is treated as seconds since the epoch and scaled to the
					// milliseconds Date expects. For example, 1000000000 becomes 1000000000000,
					// rendered by Date.toString in the JVM's default time zone. Text that does not
					// parse is shown as is.
					long longDate = Long.parseLong(journalEntry[3].toString());
					longDate = longDate * 1000;
					dateString = (new Date(longDate)).toString();
				} catch (NumberFormatException nfe) {
					dateString = journalEntry[3].toString();
				}

				journalIterator.remove();

				Nova row = new Nova("row");

				data.addNova(row);

				// Convert the OwnerUID to a user name, falling back to the raw value
				String username = null;
				// The inner catch also covers a null conversion or a non-Integer column 2, and the
				// outer catch covers a failed user lookup.
				try {
					try {
						// The owner name is looked up first in the conversions, then in the data
						// source users by numeric id. If both fail, the raw column 2 value is
						// shown.
						NCWConversionKey key = new NCWConversionKey("OwnerUID", ((Integer) journalEntry[2]).intValue());
						NCWConversion conversion = conversions.getConversion(key);
						username = conversion.getConversion();

					} catch (Exception e) {
						NCWOSUsers users = ((NCWOSConfig) dataSource.getDataSourceConfig()).getUsers();
						NCWOSUser user = users.getUser(((Integer) journalEntry[2]).intValue());
						username = user.getUsername();
					}
				} catch (Exception e) {
					username = journalEntry[2].toString();
				}

				// Builds the header "name : date" and a newline, then appends columns 4 onward
				// with no separator, skipping empty strings. For example, "root", date d and
				// columns "a", "", "b" give "root : d\nab".
				String journal = username + " : " + dateString + "\n";

				for (int j = 4; j < journalEntry.length; j++) {
					if (!"".equals(journalEntry[j]))
						journal += journalEntry[j];
				}

				row.setProperty("journal", journal);
			}
		}
	}

	/**
	 * Returns the index of the last title equal to fieldName, or 1 when none matches. For
	 * {"Identifier","Serial"}, both "Serial" and an absent "Node" yield 1.
	 */
	protected int getIDPosition(String[] fieldTitles, String fieldName) {
		int statusSerialPosition = 1; // used when the field isn't found
		for (int i = 0; i < fieldTitles.length; i++) {
			String title = fieldTitles[i];
			if (fieldName.equals(title))
				statusSerialPosition = i;
		}

		return statusSerialPosition;
	}

	/**
	 * Any Throwable from the lookup is logged and leaves the result null; the sort is applied only
	 * when the system property is set.
	 */
	protected String[] getDetailTitles(NCWRelationalDataSource dataSource) {

		String[] detailTitles = null;
		try {

			detailTitles = dataSource.getFieldNames(_detailsTableRef);
		} catch (Throwable t) {
			Utility.printStackTrace(t);
			LogFile.println("InformationHandler.getDetailTitles() caught Throwable: " + t.getMessage());
		}

		boolean sortDetails = Boolean.getBoolean("eventlist.information.details.sort");

		if (sortDetails)
			detailTitles = Utility.sortStringArray(detailTitles, _locale);

		return detailTitles;
	}

	/**
	 * Returns the index of the last "Serial" among the journal table's field names, or 1 when it
	 * is absent or the lookup fails, after logging.
	 */
	protected int getJournalTitles(Vector journalTitles, NCWRelationalDataSource dataSource) {
		int journalSerialPosition = 1;
		try {
			String[] results = dataSource.getFieldNames(_journalTableRef);
			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					String title = results[i];

					if ("Serial".equals(title))
						journalSerialPosition = i;

				}
			}

		} catch (Throwable t) {
			Utility.printStackTrace(t);
			LogFile.println("InformationHandler.getJournalTitles() caught Throwable: " + t.getMessage());
		}

		return journalSerialPosition;
	}
}
