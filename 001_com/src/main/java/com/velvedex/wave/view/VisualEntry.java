/*
 * Holds the display settings for one column of a view: the field shown, its title, data and title
 * justification, column width, position, and the object-server name used to look up the field's
 * type. Entries are built from a parsed Nova, from a title and field name, or in bulk from
 * parallel arrays. getNovaString serialises an entry back into the visualEntry(...) text form.
 * Justification is stored as the words left, centre and right and held internally as indexes 0, 1
 * and 2.
 */
package com.velvedex.wave.view;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:This class represents the visual aspect of a fields in a view.
 * @see NCWFieldAddress
 */

public class VisualEntry {
    public static final int LEFT = 0;
    public static final int CENTRE = 1;
    public static final int RIGHT = 2;
    public static final String VISUAL_ENTRY = "visualEntry";
    public static final String FIELD_NAME = "fieldName";
    public static final String FIELD_TITLE = "fieldTitle";
    public static final String DATA_JUSTIFY = "dataJustify";
    public static final String TITLE_JUSTIFY = "titleJustify";
    public static final String COLUMN_WIDTH = "columnWidth";
    public static final String FIELD_TYPE = "fieldType";
    public static final String SEQUENCE_NUMBER = "sequenceNumber";
    public static final String[] JUSTIFY = { "left", "centre", "right" };
    /**
     * Reverse of JUSTIFY, filled by the static block below: each word maps to its index, and any
     * other word looks up as null.
     */
    private static Map _justifyMap = Collections.synchronizedMap(new HashMap(3));

    private NCWDataSourceFactory _dsFactory = NCWDataSourceFactory.getInstance();
    private String _fieldName = null;
    private String _fieldTitle = null;
    private String _osName = null;
    /**
     * Fallback type, returned until getFieldType reads a type from a data source.
     */
    private int _fieldType = 2;
    private int _dataJustify = LEFT;
    private int _titleJustify = LEFT;
    /**
     * Width and sequence defaults apply to entries built from a title and field name, while the
     * Nova constructor overwrites both.
     */
    private int _columnWidth = 15;
    private int _sequenceNumber = 0;
    /**
     * Every entry addresses its field within this one table reference.
     */
    private NCWTableReference _tableReference = new NCWTableReference("alerts", "status");
    private NCWFieldAddress _fieldAddress = null;

    /**
     * Store the justification as a HashMap with justification as the key and the
     * integer representing that justification as the value.
     */
    static {
        _justifyMap.put(JUSTIFY[LEFT], new Integer(LEFT));
        _justifyMap.put(JUSTIFY[CENTRE], new Integer(CENTRE));
        _justifyMap.put(JUSTIFY[RIGHT], new Integer(RIGHT));
    }

    /**
     * Create a VisualEntry object from a NOVA object
     *
     * @param baseNova - The base Nova that should contain all the values
     * @throws ViewCorruptException
     */
    VisualEntry(Nova baseNova, String osName) throws ViewCorruptException {
        String justTit = null;
        String justDat = null;

        Utility.debug(11,"VisualEntry: constucting entry from Nova");

        try {
            _fieldName = (String)baseNova.getProperty(FIELD_NAME);
            _fieldTitle = (String)baseNova.getProperty(FIELD_TITLE);
            justDat = (String)baseNova.getProperty(DATA_JUSTIFY);
            justTit = (String)baseNova.getProperty(TITLE_JUSTIFY);

            // remember that the justification values as int...
            _dataJustify    = ((Integer)_justifyMap.get(justDat)).intValue();
            _titleJustify   = ((Integer)_justifyMap.get(justTit)).intValue();

            if ((osName == null) || (osName.equals(""))) {
                _osName = "";
            } else {
                _osName = osName;
            }

            // the property may be an Integer or a String, depending on how it was parsed
            Object columnWidth = baseNova.getProperty(COLUMN_WIDTH);
            Object sequenceNumber = baseNova.getProperty(SEQUENCE_NUMBER);

            // Both values are cast to Integer first. If either cast fails, both are parsed from
            // Strings, so the two must use one representation. "20" becomes 20, while non-numeric
            // text throws and ends as ViewCorruptException.
            try {
                _columnWidth = ((Integer)columnWidth).intValue();
                _sequenceNumber = ((Integer)sequenceNumber).intValue();
            } catch (java.lang.ClassCastException cce) {
                _columnWidth = Integer.parseInt((String)columnWidth);
                _sequenceNumber = Integer.parseInt((String)sequenceNumber);
            }

            setFieldAddress(_fieldName);
        } catch (NoSuchItemException Nsie) {
            LogFile.println("WARNING! Corrupt Visual Entry:" + Nsie.getMessage());
            throw new ViewCorruptException("Creation from baseNova ");
        }catch (java.lang.Exception E) {
            throw new ViewCorruptException("Creation from baseNova "+E.getMessage());
        }
    }

    /**
     * Justification stays left, width 15 and field type 2 until changed.
     */
    VisualEntry(String title, String fieldName, int sequence, String osName) {
        _fieldName = fieldName;
        _fieldTitle = title;
        _sequenceNumber = sequence;
        _osName = osName;

        setFieldAddress(_fieldName);
    }

    /**
     * The sequence number stays 0, so the caller must position the entry.
     */
    VisualEntry(String title, String fieldName, String osName) {
        _fieldName = fieldName;
        _fieldTitle = title;
        _osName = osName;

        setFieldAddress(_fieldName);
    }

    public int getSequence() {
        return _sequenceNumber;
    }

    public void setSequence(int sequenceNumber) {
        _sequenceNumber = sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        _sequenceNumber = sequenceNumber;
    }

    /**
     * Returns the value after the change, for example 3 becomes 2.
     */
    int decrementSequenceNumber() {
        return --_sequenceNumber;
    }

    int incrementSequenceNumber() {
        return ++_sequenceNumber;
    }

    /**
     * Builds one entry per title and field pair, numbered from 0 in array order. Titles {"A","B"}
     * with fields {"f1","f2"} give sequences 0 and 1. If the arrays differ in length, the result
     * is null, not an empty list.
     */
    static List getEntries(String[] titles, String[] fields, String osName) {
        List columns = null;

        int size = titles.length;

        if (size == fields.length) {
            columns = Collections.synchronizedList(new ArrayList(size));

            for (int i = 0; i < size; i++) {
                columns.add(new VisualEntry(titles[i], fields[i], i, osName));
            }
        }

        return columns;
    }

    public int getColumnWidth() {
        return _columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        _columnWidth = columnWidth;
    }

    // =======  FIELD SETTINGS ================================================

    public void setFieldName(String fieldName) {
        // A null name keeps the old one, but the address is rebuilt either way.
        if (fieldName != null) {
            _fieldName = fieldName;
        }

        setFieldAddress(_fieldName);
    }

    public String getFieldName() {
        return _fieldName;
    }

    // =======  TITLE SETTINGS ================================================

    public String getTitleJustifyString() {
        // The int is used directly as an array index, so a value outside 0 to 2 set through
        // setTitleJustify throws here and in getNovaString.
        return JUSTIFY[_titleJustify];
    }

    public void setTitleJustifyString(String justify) {
        // An unknown word looks up as null and the unboxing throws NullPointerException, leaving
        // the old value unchanged.
        _titleJustify = ((Integer)_justifyMap.get(justify)).intValue();
    }

    public void setTitleJustify(int justify) {
        _titleJustify = justify;
    }

    public int getTitleJustifyInt() {
        return _titleJustify;
    }

    // =======  DATA FIELD SETTINGS ===========================================

    public String getFieldJustifyString() {
        return JUSTIFY[_dataJustify];
    }

    public void setFieldJustifyString(String justify) {
        _dataJustify = ((Integer)_justifyMap.get(justify)).intValue();
    }

    public void setDataJustify(int justify) {
        _dataJustify = justify;
    }

    public int getFieldJustifyInt() {
        return _dataJustify;
    }

    public void setTitle(String title) {
        if (title != null) {
            _fieldTitle = title;
        }
    }

    public String getFieldTitle() {
        return _fieldTitle;
    }

    protected void setFieldAddress(String fieldName) {
        _fieldAddress = new NCWFieldAddress(_tableReference, _fieldName);
    }

    protected NCWFieldAddress getFieldAddress() {
        return _fieldAddress;
    }

    /**
     * Asks the data source named by _osName for the field's descriptor, falling back to the
     * default source when that name cannot be resolved. On success the type is cached in
     * _fieldType. On any failure a warning is logged and the last cached value, initially 2, is
     * returned.
     */
    public int getFieldType() {
        NCWRelationalDataSource ds = null;

        try {
            try {
                ds = (NCWRelationalDataSource)_dsFactory.getDataSource(_osName);
            } catch (NCWDataSourceException e) {
                ds = (NCWRelationalDataSource)_dsFactory.getDefaultDataSource();
            }

            if (ds != null) {
                NCWFieldDes fieldDes = ds.getFieldDescriptor(getFieldAddress());

                if (fieldDes != null) {
                    _fieldType = fieldDes.getFieldType();
                }
            }
        } catch (java.lang.Exception osFE) {
            LogFile.println("WARNING! VisualEntry.getFieldType(): unable to determine field type from datasource '" + _osName + "'");
        }

        return _fieldType;
    }

    String getNovaString() {
        // Called only to refresh _fieldType, so the fieldType written below is current.
        getFieldType();

        StringBuffer data = new StringBuffer(64);

        // A default entry for field Node titled Node gives
        // visualEntry(fieldName="Node",fieldTitle="Node",dataJustify="left",titleJustify="left",columnWidth=15,sequenceNumber=0,fieldType=2)
        // and a newline.
        data.append(VISUAL_ENTRY).append("(");
        data.append(FIELD_NAME).append("=\"");
        // Names are written between quotes with no escaping, so an embedded quote corrupts the
        // output; a title's quotes and backslashes are escaped. A null value is written as the
        // text "null".
        data.append(_fieldName).append("\",");
        data.append(FIELD_TITLE).append("=\"").append(String.valueOf(_fieldTitle).replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");
        data.append(DATA_JUSTIFY).append("=\"").append(JUSTIFY[_dataJustify]).append("\",");
        data.append(TITLE_JUSTIFY).append("=\"").append(JUSTIFY[_titleJustify]).append("\",");
        // Width and sequence are written as bare numbers, which the Nova constructor accepts as
        // either Integer or String.
        data.append(COLUMN_WIDTH).append("=").append(Integer.toString(_columnWidth)).append(",");
        data.append(SEQUENCE_NUMBER).append("=").append(Integer.toString(_sequenceNumber)).append(",");
        data.append(FIELD_TYPE).append("=").append(_fieldType);
        data.append(")\n");

        return data.toString();
    }
}
