package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.VisualEntry;
import com.velvedex.wave.utility.LogFile;

/** This class is class behind the view form.*/
public final class XMLVisualEntry implements VisualEntry {

  /** The NCWDataSourceFactory instance */
  protected NCWDataSourceFactory ncwDataSourceFactory = NCWDataSourceFactory.getInstance();

  /**
   * The field name is the entry's unique ID and has no setter. The view is needed later by
   * getFieldType to pick the data source.
   */
  public XMLVisualEntry(XMLView view, String fieldName) {
    this.view = view;
    this.fieldName = fieldName;
  }

  ///VISUAL MEMBERS
  private XMLView view = null;
  private String fieldName = null;
  private String fieldTitle = null;
  /**
   * Title and data default to "centre" justification, and the column defaults to 15 characters
   * wide, until the setters change them.
   */
  private String dataJustify = "centre";
  private String titleJustify = "centre";
  private int columnWidth = 15;
  private int sequenceNumber = 0;

  /** helper method to set the sequence number of this field in a view */
  public void setSequenceNumber(int num) {
    this.sequenceNumber = num;
  }

  /** helper method to get the sequence number of this field in a view */
  public int getSequenceNumber() {
    return this.sequenceNumber;
  }


  /** Gets the field name, the unique ID for the field. */
  public String getFieldName() {
    return this.fieldName;
  }

  /** Get the displayable form title for this view's field. */
  public String getFieldTitle() {
    return this.fieldTitle;
  }

  public void setFieldTitle(String fieldTitle) {
    this.fieldTitle = fieldTitle;
  }

  /** Get the type of justification this field's data is represented in. */
  public String getDataJustify() {
    return this.dataJustify;
  }

  public void setDataJustify(String dataJustify) {
    this.dataJustify = dataJustify;
  }

  /** Get the type of justification this field's title is represented in. */
  public String getTitleJustify() {
    return this.titleJustify;
  }

  public void setTitleJustify(String titleJustify) {
    this.titleJustify = titleJustify;
  }

  /** Get the number of characters that encompises the columnb */
  public int getColumnWidth() {
    return this.columnWidth;
  }

  public void setColumnWidth(int columnWidth) {
    this.columnWidth = columnWidth;
  }

  /** What type is the view's field: varchar/int etc, looked up in alerts.status */
  public int getFieldType() {
    // Resolves the field's type against the alerts.status table of the view's data source. When
    // the named source can't be found it falls back to the default one, and it returns 2 whenever
    // no type can be found.
    String osName = view.getOs();

    // Above... gets the OS name from the view

    NCWDataSource os = null;
    try {
      os = this.ncwDataSourceFactory.getDataSource(osName);
    }
    catch (NCWDataSourceException osFE) {
      try {
        os = this.ncwDataSourceFactory.getDefaultDataSource();
        LogFile.println("WARNING! XMLVisualEntry.getFieldType(): View can not be created/loaded since OS missing: " + osFE.getMessage() + ", setting it to default " + os.getName());
      }
      catch (Exception ie) {
        LogFile.println("XMLVisualEntry: Error getting default os - " + ie.getMessage());
        // If even the default data source can't be obtained, this returns the same 2 used below
        // for an unknown field, so callers always get a type.
        return 2;
      }
    }
    NCWTableReference tableRef = new NCWTableReference("alerts", "status");

    NCWFieldAddress address = new NCWFieldAddress(tableRef, fieldName);

    // The cast assumes the data source is relational. A non-relational source fails here with
    // ClassCastException, which is not caught.
    NCWFieldDes fieldDes = ((NCWRelationalDataSource)os).getFieldDescriptor(address);

    // 2 is the type reported when alerts.status has no descriptor for this field name.
    int fieldType = 2;

    if (fieldDes != null) {
      fieldType = fieldDes.getFieldType();
    }
    return fieldType;
  }

  /** Retrieve the view this visual entry belongs to. */
  public View getView() {
    return this.view;
  }

  public String toString() {
    StringBuffer b = new StringBuffer("VisualEntry[");
    b.append("fieldName=");
    b.append(fieldName);

    b.append(", fieldTitle=");
    b.append(fieldTitle);

    b.append(", dataJustify=");
    b.append(dataJustify);

    b.append(", titleJustify=");
    b.append(titleJustify);

    b.append(", columnWidth=");
    b.append(columnWidth);

    b.append(", sequenceNumber=");
    b.append(sequenceNumber);

    b.append("]");
    return b.toString();
  }
}
