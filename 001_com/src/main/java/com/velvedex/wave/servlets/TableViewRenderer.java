/*
 * Builds an HTML alerts table into a caller's StringBuffer. renderTable first writes the opening
 * tag and title row, then fetches colors and conversions from the named data source and the user's
 * time zone, then writes the rows in the range the request computes, and finally closes the table.
 * Each row is an Object[] with severity in slot 0, the acknowledged flag in slot 1, and field
 * values from slot 2, which line up with the field-name array shifted by two. Static state is the
 * table tag and pixel multiplier, set once when the class loads, plus a date format shared by the
 * synchronized reformatDate.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.config.NCWColor;
import com.velvedex.ncw.datasource.config.NCWColors;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.abstractmap.VisualColor;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ResourceBundleManager;
import com.velvedex.wave.utility.ResourceBundleSource;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class TableViewRenderer implements InserterConstants
{

	// table used to look up field descriptors
	private static final NCWTableReference _dbTableReference = new NCWTableReference(
			"alerts", "status");

	/**
	 * These three names are the only fields isDateTimeField treats as dates, and their values are
	 * formatted by reformatDate as seconds.
	 */
	private static final String _LAST_OCCURRENCE = "LastOccurrence";

	private static final String _FIRST_OCCURRENCE = "FirstOccurrence";

	private static final String _STATECHANGE = "StateChange";

	protected static String RESOURCE_FILE_BASENAME = "columnheadings";

	/**
	 * Set to true only by the static block, when the tableviewparams system property is present.
	 */
	static boolean _useTableParams = false;

	/**
	 * Used by writeTableTrailer to append its notice when the request asks for a reduced table.
	 */
	static ReducedTableShown reducedTableShown = new ReducedTableShown(
			new Object());

	protected static String _CUSTOM_TABLE_TOP = null;

	/**
	 * Turns the request's width units into pixels; with the default 10, a width of 12 becomes 120
	 * pixels.
	 */
	protected static int _PIXEL_MULTIPLY = 10;

	private static UserBox _userBox = UserBox.getInstance();

	/**
	 * Both fields are reassigned on every reformatDate call, which is synchronized so calls cannot
	 * interleave on them.
	 */
	private static DateFormat _dateFormat;

	private static TimeZone _startTimeZone;

	
	static {
		// The property text goes into the TABLE tag verbatim; "cellpadding=2" becomes <TABLE
		// class="table-outline" cellpadding=2 >. The pixel multiplier is read from the props only
		// inside this branch.
		if ((_CUSTOM_TABLE_TOP = System.getProperty("tableviewparams", null)) != null) {
			_useTableParams = true;
			_CUSTOM_TABLE_TOP = "<TABLE class=\"table-outline\" " + _CUSTOM_TABLE_TOP + " >\n";

			if (Utility.debug())
				Utility.debug(99, "TableViewHandler:"
						+ "using tableviewparams: " + _CUSTOM_TABLE_TOP);

			String pixelMultiply = WebtopProps.getInstance().getProperty(
					"tableview.pixelmultiply").trim();

			// Each failure branch flips the flag. A non-integer value fails parsing and keeps 10,
			// which is positive, so only one flip happens and the log reads "default 10". A value
			// of "0" parses, is reset to 10 below, and also flips once.
			boolean pixelMultiplyOK = Boolean.TRUE;

			try {
				_PIXEL_MULTIPLY = Integer.parseInt(pixelMultiply);
			} catch (NumberFormatException nfe) {
				// We've got a non-int value for pixelmultiply in the props
				LogFile
						.println("WARNING: The tableview.pixelmultiply value is not of type int: "
								+ pixelMultiply);
				pixelMultiplyOK = !pixelMultiplyOK;
			}

			// Zero or negative values would give empty or negative widths, so they fall back to
			// 10.
			if (_PIXEL_MULTIPLY <= 0) {
				_PIXEL_MULTIPLY = 10;
				LogFile
						.println("WARNING: The value for tableview.pixelmultiply must be greater than 0.");
				pixelMultiplyOK = !pixelMultiplyOK;
			}

			LogFile.println("tableview.pixelmultiply is set to "
					+ ((!pixelMultiplyOK ? "default " : ""))
					+ _PIXEL_MULTIPLY);

		}
	}

	/**
	 * This method draws the html alerts table.
	 * 
	 * @param data
	 *            The alarms
	 * @param titles
	 *            Displayed titles of the columns
	 * @param fieldTitlesClassNames
	 *            the CSS class names for the column titles
	 */
	final static TableViewSummary renderTable(List data, String[] titles,
			String[] fieldTitlesClassNames, int numOfLines, boolean clipped,
			StringBuffer linebuffer, TableViewHandlerRequest request, String dataSourceName, Locale locale) {
		
		boolean useViewFormatting = request.useViewFormatting();
		TableViewSummary summary = null;
		TableViewColumns columns = null;
		// The header comes first so that the TABLE tag and title row come before any rows; the
		// returned columns are attached to the summary afterwards.
		columns = writeTableHeader(linebuffer, titles,
				fieldTitlesClassNames, request, useViewFormatting);

		NCWDataSource dataSource = null;
		NCWColors colors = null;
		NCWConversions conversions = null;
		// If this fails, dataSource, colors and conversions stay null; rows then get the gray
		// fallback in setRowColour, and isConvertableField returns false, so conversions is never
		// used.
		try {
			dataSource = NCWDataSourceFactory.getInstance().getDataSource(
					dataSourceName);
			// A config that is not an NCWOSConfig throws ClassCastException, which is caught below
			// like any other failure.
			colors = ((NCWOSConfig) dataSource.getDataSourceConfig())
					.getColors();
			conversions = ((NCWOSConfig) dataSource.getDataSourceConfig())
					.getConversions();
		} catch (Exception e) {
			Utility.printStackTrace(e);
		}
		
		String userName = request.getUserName();
		TimeZone timeZone = null;
		String timeZoneID = null;
		try {
			// The time zone ID is read from the user property "timezone". A null ID means date
			// fields are shown as raw numbers.
			timeZoneID = _userBox.getUserProperty(userName, "timezone");
		} catch (UserException ue) {
			Utility.printStackTrace(ue);
		}
		if (timeZoneID != null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelt ID
			// formats in GMT rather than leaving dates raw.
			timeZone = TimeZone.getTimeZone(timeZoneID);
		}
		summary = writeTableRows(linebuffer,
				fieldTitlesClassNames, data, numOfLines, request,
				null, colors, dataSource, conversions,
				timeZone, locale, useViewFormatting);
		
		summary.setTableViewColumns(columns);
		writeTableTrailer(linebuffer, request, locale);
		return summary;
	}

	private static TableViewSummary writeTableRows(StringBuffer linebuffer,
			String[] fieldTitlesClassNames, List data, int numOfLines,
			TableViewHandlerRequest request, String[] titles,
			NCWColors colors, NCWDataSource dataSource,
			NCWConversions conversions, TimeZone timeZone, Locale locale,
			boolean useViewFormatting) {
		
		int size = data.size();
		// getStartPoint runs request.evaluate, which must happen before getEndPoint reads the end
		// point.
		int startPoint = getStartPoint(request, data, numOfLines);
		int endPoint = getEndPoint(request);
		String[] dataJustify = request.getColumnJustifies();

		int rowsRendered = 0;
		TableViewSummary summary = null;
		int[] alertCount = { 0, 0, 0, 0, 0, 0, 0 };
		boolean provideCount = request.provideCountSummary();
		// if we must provide a count summary, count the severities of
		// the rows outside the rendered range as well
		if (provideCount) {
			int i;
			// Rows inside the rendered range are counted by setRowColour as they are written, so
			// with provideCount every row is counted exactly once. For 100 rows and a range of
			// 20..39, 20 rows are counted before the range, 60 after it and 20 while rendering.
			// Without provideCount, only rendered rows are counted.
			for (i = 0; i < startPoint; i++) {
				addRowValue((Object[]) data.get(i), alertCount);
			}

			for (i = endPoint + 1; i < size; i++) {
				addRowValue((Object[]) data.get(i), alertCount);
			}

		}

		int[] widths = request.getWidths();
		// endPoint is inclusive, so start 20 and end 39 render 20 rows.
		for (int n = startPoint; n <= endPoint; n++) {
			Object[] row = (Object[]) data.get(n);
			rowsRendered++;
			writeTableRow(linebuffer, n, request, fieldTitlesClassNames, row,
					alertCount, dataJustify, colors, dataSource, conversions,
					timeZone, locale, useViewFormatting, widths);
		}

		request.setRenderedRowCount(rowsRendered);

		// totalRows is the full list size, not the number of rows rendered.
		summary = new TableViewSummary(request.getEntityName(), startPoint,
				endPoint, data.size(), alertCount);
		return summary;
	}

	/**
	 * Severities 0 to 5 each get their own slot, and any other value, including a negative one,
	 * goes to slot 6. slot 0 must hold an Integer.
	 */
	private final static void addRowValue(Object[] row, int[] alertCount) {
		int severity = ((Integer) row[0]).intValue();
		switch (severity) {
		case 0:
			alertCount[0]++;
			break;
		case 1:
			alertCount[1]++;
			break;
		case 2:
			alertCount[2]++;
			break;
		case 3:
			alertCount[3]++;
			break;
		case 4:
			alertCount[4]++;
			break;
		case 5:
			alertCount[5]++;
			break;
		default:
			alertCount[6]++;
			break;
		}
	}

	private final static TableViewColumns writeTableHeader(
			StringBuffer linebuffer, String[] titles,
			String[] fieldTitlesClassNames, TableViewHandlerRequest request,
			boolean useViewFormatting) {
		Locale locale = request.getLocale();
		TableViewColumns tableViewColumns = new TableViewColumns();
		int[] columns = request.getColumns();
		String[] titleJustifies = request.getTitleJustifies();
		int[] widths = request.getWidths();
		String[] columnNames = null;
		int renderType = request.getRenderType();
		// Render type 2 writes no opening TABLE tag here, but writeTableTrailer still appends the
		// closing tag.
		if (renderType != 2) {
			if (_useTableParams)
				linebuffer.append(_CUSTOM_TABLE_TOP);
			else
				linebuffer.append("<TABLE BORDER=1>\n");
		}
		// With no column selection, every title is written in the order given.
		if (columns == null) {
			columnNames = titles;
			if (!request.noHead()) {
				linebuffer.append("<TR bgcolor=\"#999999\">\n");
				for (int n = 0; n < titles.length; n++)
					try {
						// An exception from any single cell is caught below and logged at debug
						// level 1, and the loop goes on to the next title.
						if (widths == null || titleJustifies == null) {
							Utility.bail(1,
									"No widths or titleJustifies");
						}
						printTableHeaders(linebuffer,
								fieldTitlesClassNames[n], titles[n],
								titleJustifies[n], widths[n], locale,
								useViewFormatting);
					} catch (Exception ex) {
						// suppress this
						Utility.debug(1, ex.toString());
					}
				linebuffer.append("</TR>\n");
			}
		} else {
			// There is one name slot per requested column. A column number outside
			// 1..titles.length writes no header and leaves its slot null. For example, columns
			// {3,1} with titles A,B,C give headers C then A and names [C, A].
			columnNames = new String[columns.length];
			if (request.renderFullTable()) {
				if (!request.noHead())
					linebuffer.append("<TR bgcolor=\"#999999\">\n");
				for (int i = 0; i < columns.length; i++) {
					int j = columns[i];
					// Unlike the unselected path, nothing here catches exceptions from
					// printTableHeaders.
					if (j > 0 && j <= titles.length) {
						if (!request.noHead()) {
							printTableHeaders(linebuffer,
									fieldTitlesClassNames[j - 1],
									titles[j - 1], titleJustifies[j - 1],
									widths[j - 1], locale, useViewFormatting);
						}
						columnNames[i] = titles[j - 1];
					}
				}
				if (!request.noHead())
					linebuffer.append("</TR>\n");
			} else {
				if (!request.noHead())
					linebuffer.append("<TR bgcolor=\"#999999\">\n");
				for (int i = 0; i < columns.length; i++) {
					int j = columns[i];
					if (j > 0 && j <= titles.length) {
						if (!request.noHead()) {
							printTableHeaders(linebuffer,
									fieldTitlesClassNames[j - 1],
									titles[j - 1], titleJustifies[j - 1],
									widths[j - 1], locale, useViewFormatting);
						}
						columnNames[i] = titles[j - 1];
					}
				}
				if (!request.noHead())
					linebuffer.append("</TR>\n");
			}
		}
		tableViewColumns.setColumnNames(columnNames);
		tableViewColumns.setColumns(columns);
		return tableViewColumns;
	}

	private final static void writeTableRow(StringBuffer linebuffer,
			int rowNumber, TableViewHandlerRequest request,
			String[] fieldsArray, Object[] row, int[] alertCount,
			String[] dataJustify, NCWColors colors,
			NCWDataSource dataSource, NCWConversions conversions,
			TimeZone timeZone, Locale locale, boolean useViewFormatting,
			int[] widths) {
		
		int[] columns = request.getColumns();
		linebuffer.append("<TR ");
		int severity = ((Integer) row[0]).intValue();
		String userName = request.getUserName();
		
		// The acknowledged flag decides both the row color and whether each cell gets the
		// Acknowledged font wrapper.
		boolean acknowledged = isRowAcknowledged(row, dataSource);

		// setRowColour also increments alertCount for this row, which is how rendered rows get
		// counted.
		setRowColour(linebuffer, severity, acknowledged, alertCount, colors);
		
		if (columns == null) {
			// Justify and width are indexed by m - 2, matching the field name that writeTableLine
			// reads at fieldsArray[m - 2].
			for (int m = 2; m < row.length; m++)
				writeTableLine(linebuffer, fieldsArray, row, m,
						dataJustify[m - 2], acknowledged, userName, dataSource,
						conversions, timeZone, locale, useViewFormatting, widths[m-2]);
		} else {
			for (int i = 0; i < columns.length; i++) {
				int j = columns[i];
				
				// Column numbers are 1-based into titles, so column j maps to row slot j + 1 and to
				// justify and width index j - 1.
				if (j > 0 && j + 1 < row.length) {
					// For example, j = 3 reads row[4], field name fieldsArray[2], and justify and
					// width at index 2.
					writeTableLine(linebuffer, fieldsArray, row, j + 1,
							dataJustify[j - 1], acknowledged, userName,
							dataSource, conversions, timeZone, locale, useViewFormatting, widths[j-1]);
				}
			}
		}
		linebuffer.append("</TR>\n");
	}

	private static final void setRowColour(StringBuffer linebuffer,
			int severity, boolean acked, int[] alertCount, NCWColors colors) {
		// Gray stays as the color if the lookup below fails.
		Color c = Color.gray;
		// This uses the same bucket mapping as addRowValue.
		alertCount[(severity >= 0 && severity <= 5) ? severity : 6]++;
		linebuffer.append("bgcolor=\"");
		try {
			// Any exception, such as colors still being null after a failed lookup in renderTable,
			// falls through to the gray fallback.
			NCWColor ncwColor = colors.getColor(severity);
			if (acked) {
				c = ncwColor.getAcknowledgedColor();
				linebuffer.append(VisualColor.getHexColorString(c));
			} else {
				c = ncwColor.getUnacknowledgedColor();
				linebuffer.append(VisualColor.getHexColorString(c));
			}
		} catch (Exception e) {
			if (Utility.debug()) {
				Utility.printStackTrace(e);
			}
			c = Color.GRAY;
			linebuffer.append(VisualColor.getHexColorString(c));
		}
		linebuffer.append("\">");
	}
	
	public static final void writeTableLineColumnStart(StringBuffer linebuffer, boolean useViewFormatting, String dataJustify, String fieldName, int width) {
		if (useViewFormatting) {
			linebuffer.append("<TD NOWRAP align=\"");
			linebuffer.append(dataJustify);
			linebuffer.append("\" class=\"");
			linebuffer.append(fieldName);
		} else {
			linebuffer.append("<TD class=\"");
			linebuffer.append(fieldName);
		}
		
		// A nonzero width closes the class quote and opens a width attribute, and the final quote
		// below closes whichever is open. Width 8 with field Node gives class="Node" width="80">.
		if (width != 0) {
			linebuffer.append("\"");
			linebuffer.append(" width=\"" + (_PIXEL_MULTIPLY * width));
		}
		
		linebuffer.append("\">");
	}

	/**
	 * This method is called for each cell of a row.
	 */
	private final static void writeTableLine(StringBuffer linebuffer,
			String[] fieldsArray, Object[] row,
			int location, String dataJustify, boolean acknowledged,
			String userName, NCWDataSource dataSource, NCWConversions conversions, TimeZone timeZone,
			Locale locale, boolean useViewFormatting, int width) {
		
		String fieldName = null;
		Object fieldValue = null;
		// location is the row slot, and field names start at row slot 2, so they are indexed two
		// lower.
		fieldName = fieldsArray[location - 2];
		
		writeTableLineColumnStart(linebuffer, useViewFormatting, dataJustify, fieldName, width);
		fieldValue = row[location];
		// An empty value becomes a non-breaking space.
		if (fieldValue.toString().length() == 0) {
			linebuffer.append("&nbsp;</TD>\n");
		} else {
			StringBuffer columnValueBuffer = new StringBuffer();
			if (acknowledged){
				columnValueBuffer.append("<font class=\"Acknowledged\">");
			}

			// The value is converted before it is escaped, so converted text is escaped as well.
			String finalFieldValue = maybeGetConvertedRowValue(
					fieldName, fieldValue, userName,
					conversions, dataSource, timeZone, locale);
			
			// The font tags are added outside the escape so they stay markup, while the field text
			// is escaped.
			columnValueBuffer.append(escapeHtml(finalFieldValue));
			if (acknowledged){
				columnValueBuffer.append("</font>");
			}
			
			writeColumValueStyle(linebuffer, columnValueBuffer.toString(), width);
			linebuffer.append("</TD>\n");
		}
	}
	
	/**
	 * Null passes through unchanged. Only these five characters are replaced, and the 16 extra is
	 * just initial capacity.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return escaped.toString();
	}

	private final static void writeColumValueStyle(StringBuffer lineBuffer, String columnValue, int width){
		// A zero width writes no wrapper. Width 12 gives a 120px box that clips overflowing text
		// with an ellipsis.
		if (width != 0) {
			lineBuffer.append("<div style=\"white-space: nowrap; text-overflow : ellipsis; overflow: hidden; height:18px; width:" + (_PIXEL_MULTIPLY * width) + "px;\">");
		}
		lineBuffer.append(columnValue);
		if (width != 0) {
			lineBuffer.append("</div>");
		}
	}
	
	private static String maybeGetConvertedRowValue(String fieldName,
			Object fieldValue, String loginName, NCWConversions conversions, NCWDataSource dataSource,
			TimeZone timeZone, Locale locale) {
		String value = fieldValue.toString();
		
		String finalValue = value;
		// Date fields are checked first, and their value text must be a whole number of seconds
		// for the Long to be built.
		if (isDateTimeField(fieldName, dataSource)) {
			finalValue = reformatDate(loginName, (new Long(value)), timeZone, locale);
		} else {
			// is it a convertable type?
			if (isConvertableField(fieldName, dataSource)) {
				try {
					// The value must parse as an int. Any failure, including a missing conversion
					// table, is logged and the raw text is kept. For example, value "5" looks up
					// key (field, 5) and, if found, returns its text.
					NCWConversionKey key = new NCWConversionKey(
							fieldName, Integer.parseInt(value));
					NCWConversion conversion = conversions.getConversion(key);
					if (conversion != null) {
						finalValue = conversion.getConversion();
					}
				} catch (Exception e) {
					Utility.printStackTrace(e);
				}
			}
		}
		return finalValue;
	}

	protected static boolean isDateTimeField(String fieldName, NCWDataSource dataSource) {
		boolean isDate = false;
		
		// The decision rests only on the field name; the data source is not consulted.
		if (fieldName.equals(_FIRST_OCCURRENCE) ||
				fieldName.equals(_LAST_OCCURRENCE) ||
				fieldName.equals(_STATECHANGE)) {
			isDate = true;
		}
		
		return isDate;
	}
	
	protected static boolean isConvertableField(String fieldName, NCWDataSource dataSource) {
		boolean convertable = false;
		
		if (dataSource == null) {
			return convertable;
		}
		// The descriptor is looked up in the alerts.status table, and the data source is cast to a
		// relational one.
		NCWFieldAddress address = new NCWFieldAddress(
				_dbTableReference, fieldName);
		NCWFieldDes fieldDes = ((NCWRelationalDataSource)dataSource)
				.getFieldDescriptor(address);

		// Only descriptors whose field type is 0 are looked up in the conversions.
		if (fieldDes.getFieldType() == 0) {
			convertable = true;
		}
		
		return convertable;
	}

	/**
	 * This method writes a single table header cell.
	 */
	private final static void printTableHeaders(StringBuffer buffer,
			String fieldClassHeader, String header, String titleJustify, int width,
			Locale locale, boolean useViewFormatting) {
		// The scaled width is written three times: as the width attribute, as the CSS width and as
		// min-width.
		if (useViewFormatting) {
			buffer.append("<TH scope=\"col\" align=\"");
			buffer.append(titleJustify);
			buffer.append("\" width=\"");
			buffer.append(_PIXEL_MULTIPLY * width);
			buffer.append("\" style=\"width:");
			buffer.append(_PIXEL_MULTIPLY * width);
			buffer.append("px;min-width:");			
			buffer.append( _PIXEL_MULTIPLY * width);
			buffer.append("px;\" class=\"");
			buffer.append(fieldClassHeader);
			buffer.append("Title\">");
		} else {
			buffer.append("<TH class=\"");
			buffer.append(fieldClassHeader);
			buffer.append("Title\">");
		}
		
		// The title is looked up by the field class name, and the given title is kept when no
		// resource is found.
		header = getLocalisedFieldTitle(fieldClassHeader, header, locale);
		buffer.append(header);
		buffer.append("</TH>\n");
	}

	private static synchronized String getLocalisedFieldTitle(String field,
			String defaultValue, Locale locale) {
		// The given title is the fallback, returned when the bundle lookup throws for any reason,
		// including a missing key.
		String localisedFieldTitle = defaultValue;

		try {
			ResourceBundleSource rbs = ResourceBundleManager.getInstance()
					.getResourceBundleSource(RESOURCE_FILE_BASENAME, locale);
			localisedFieldTitle = rbs.getString(field);
		} catch (Exception e) {
			Utility
					.debug(
							4,
							"TableViewRenderer.getLocalisedFieldTitle() no resource found for "
									+ field);
		}

		return localisedFieldTitle;
	}

	/**
	 * This closes the table and, for a reduced table, appends the reduced
	 * table notice.
	 */
	private final static void writeTableTrailer(StringBuffer linebuffer,
			TableViewHandlerRequest request, Locale locale) {
		linebuffer.append("</TABLE>\n");
		if (request.reducedTable())
			linebuffer.append(reducedTableShown.getReducedTableShownString(
					request, locale));

	}

	private static int getStartPoint(TableViewHandlerRequest request, List data,
			int numOfLines) {
		// evaluate works out the start and end points on the request from the data and line count,
		// so it must be called before either point is read.
		request.evaluate(data, numOfLines);
		return request.getStartPoint();
	}

	private static int getEndPoint(TableViewHandlerRequest request) {
		return request.getEndPoint();
	}

	private static boolean isRowAcknowledged(Object[] row,
			NCWDataSource dataSource) {
		boolean acknowledged = false;
		try {
			// Only an Integer equal to 1 counts as acknowledged. Any other value gives false, and
			// a null or non-Integer slot is caught and also gives false.
			Integer acked = (Integer) row[1]; // ack field has position 1 always
			if (acked.intValue() == 1) {
				acknowledged = true;
			}
		} catch (Exception e) {
			Utility.printStackTrace(e);
		}

		return acknowledged;
	}

	private static synchronized String reformatDate(String userName,
			Long dateVal, TimeZone preferredTimeZone, Locale locale) {
		String timeFormat = null;
		try {
			// If the lookup fails, timeFormat stays null and the locale's default date-time style
			// is used.
			timeFormat = _userBox.getUserProperty(userName, "ael_user_properties_timeformat");
		} catch (UserException ue) {
			Utility.printStackTrace(ue);
		}
		if ("long".equals(timeFormat)) {
			_dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.LONG, locale);
		} else if ("short".equals(timeFormat)) {
			_dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT, locale);
		} else if (timeFormat == null) {
			_dateFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT,
					DateFormat.DEFAULT, locale);
		} else {
			// Any other time format is used as a SimpleDateFormat pattern.
			// An invalid pattern throws out of this method, because it is not inside the
			// try.
			_dateFormat = new SimpleDateFormat(timeFormat, locale);
		}
		// The format's original zone is saved so it can be put back after formatting in the user's
		// zone.
		_startTimeZone = _dateFormat.getTimeZone();

		String reformattedDate = null;
		if (preferredTimeZone != null) {
			try {
				// Stored values are seconds, so they are scaled to milliseconds; 60 becomes 60000
				// ms, one minute after the epoch.
				Date noZoneDate = new Date(dateVal.longValue() * 1000L);
				_dateFormat.setTimeZone(preferredTimeZone);
				reformattedDate = _dateFormat.format(noZoneDate);
				_dateFormat.setTimeZone(_startTimeZone);
			} catch (Exception e) {
				LogFile
						.println("Exception whilst reformatting date '"
								+ dateVal + "' in static table for user: \"" + userName + "\"");
				// On failure the raw seconds value is shown instead.
				reformattedDate = dateVal.toString();
				Utility.printStackTrace(e);
			}
		} else {
			// With no user time zone, the raw number is shown, as the note in renderTable says.
			reformattedDate = dateVal.toString();
		}
		return reformattedDate ;
	}

}
