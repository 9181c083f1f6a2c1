/*
 * Holds the data-source choice and copy targets for a filter editing page, and builds the field
 * lists and JavaScript that the page needs. The field initialisers set the default data source
 * name when the bean is created, and that name is the starting value of both the object-server
 * selection and the object name. getObjectServer turns the selected name into a data source,
 * falling back to the default. The field-name methods read the columns of the fixed table
 * reference from the chosen source. getDataSourceScript writes one JavaScript array per data
 * source, and getDataSourceSwapScript writes functions that copy the chosen array into two select
 * lists.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts.action.ActionForm;

public class Form extends ActionForm {

    protected String             type                 =  null;
    /**
     * Initialisers run top to bottom: the factory must be set before defaultOs reads from it, and
     * defaultOs before objName and os copy it.
     */
    protected NCWDataSourceFactory ncwDataSourceFactory = NCWDataSourceFactory.getInstance();
    protected String                defaultOs         = ncwDataSourceFactory.getDefaultDataSource().getName();
    protected String                objName           = defaultOs;
    protected String                os                = defaultOs;
    /**
     * The selection arrays start empty, not null, so their getters return zero-length arrays until
     * the form is populated.
     */
    protected String[]              selectedacls        = new String[0];
    protected String[]              selectedusers         = new String[0];
    protected String[]              selectedglobal        = new String[0];
    protected String                    copytouser   =  null;
    protected String                    copytoglobal =  null;
    protected String                action               =  null;

    /**
     * Every field lookup in this class reads the columns of this one table reference.
     */
    protected NCWTableReference tableRef = new NCWTableReference( "alerts", "status" );

    /*************************************************************** Properties */

    public String getType() {
        return (this.type);
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getCopytouser() {
        return copytouser;
    }
    public void setCopytouser( String name ) {
        this.copytouser = name;
    }

    public String getCopytoglobal() {
        return copytoglobal;
    }
    public void setCopytoglobal( String name ) {
        this.copytoglobal = name;
    }

    public String[] getSelectedusers() {
        return this.selectedusers;
    }
    public void setSelectedusers(String[] users) {
        this.selectedusers = users;
    }

    public String[] getSelectedacls() {
        return this.selectedacls;
    }

    public void setSelectedacls(String[] acls) {
        this.selectedacls = acls;
    }

    public String[] getSelectedglobal() {
        return this.selectedglobal;
    }
    public void setSelectedglobal(String[] selectedglobal) {
        this.selectedglobal = selectedglobal;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }
    
    /**
     * Resolves the current os name through the factory. If that throws, it logs the error and uses
     * the default data source. If the default also throws, it returns null.
     */
    public com.velvedex.ncw.datasource.NCWDataSource getObjectServer ( ) {
      NCWDataSource obj = null;
      try {
        obj = ncwDataSourceFactory.getDataSource(os);
      } catch (Exception e) {
        LogFile.println("Form: Error getting OS " + os + ", setting it to default " + defaultOs);
        try {
            obj = ncwDataSourceFactory.getDefaultDataSource();
        } catch (Exception ie) {
            LogFile.println("Form: Error getting default OS " + ie.getMessage());
        }
      }
      return obj;
    }

    public String[] getFieldnames ( ) {
      // The cast assumes the resolved source is relational, since getFieldNames is only called on
      // that type.
      NCWRelationalDataSource obj = (NCWRelationalDataSource) getObjectServer();
      try {
        String[] fieldNames = obj.getFieldNames( tableRef );
        // One extra slot is allocated for the blank entry. For example, fields {"Node","Agent"}
        // become {"", "Node", "Agent"} before being passed to sortStringArray.
        String[] result = new String[fieldNames.length+1];
        result[0] = ""; // Add a blank as a first field
        for(int i=0;i<fieldNames.length;i++) {
          result[i+1] = fieldNames[i];
        }
        return Utility.sortStringArray(result);
      } catch (Exception ie) {
        LogFile.println("Form: Error getting fields from OS " + obj.getName() + " - " + ie.getMessage());
      }
      // If the lookup fails, a single blank entry is returned so the page still has one option to
      // show.
      return new String[]{""};
    }

    public void setObjName( String objName ) {
        this.objName = objName;
    }

    public OSFieldDesc[] getOsFieldDescs ( ) {
      // Starts from the default source and replaces it with the source named by objName. objName
      // is set separately from os, so the two can point at different servers.
      NCWRelationalDataSource ds = (NCWRelationalDataSource) ncwDataSourceFactory.getDefaultDataSource();
      try {
        ds = (NCWRelationalDataSource) ncwDataSourceFactory.getDataSource ( objName );
      } catch (Exception e) {
        ds = (NCWRelationalDataSource) ncwDataSourceFactory.getDefaultDataSource();
      }
      String[] fieldNames = null;
      OSFieldDesc[] fieldDescs = null;
      NCWFieldDes fd = null;

      try {
        // Names are sorted first, so the descriptors come out in that order. Each descriptor uses
        // the raw field name as both its display name and its field name.
        fieldNames = Utility.sortStringArray ( ds.getFieldNames( tableRef ) );
        fieldDescs = new OSFieldDesc[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
          NCWFieldAddress ad = new NCWFieldAddress(tableRef, fieldNames[i]);
          fd = ds.getFieldDescriptor(ad);
          fieldDescs[i] = new OSFieldDesc();
          fieldDescs[i].setFieldType(fd.getFieldType());
          fieldDescs[i].setDisplayName(fieldNames[i]);
          fieldDescs[i].setFieldName(fieldNames[i]);
        }
      } catch (Exception ie) {
        LogFile.println("Form: Error getting fields from OS " + ds.getName() + " - " + ie.getMessage());
      }
      // If an exception occurs inside the loop, the array is returned with null entries from the
      // failing index onward. If it occurs before the array is allocated, null is returned.
      return fieldDescs;
    }

    public String[] getOsnames() {

        // Collects the keys of the factory's data-source map and returns them sorted.
        java.util.Vector result = new java.util.Vector();

        java.util.Set e = ncwDataSourceFactory.getDataSources().keySet();
        for (java.util.Iterator it = e.iterator(); it.hasNext(); ) {
            String osName = (String) it.next();
            result.add(osName);
        }

        return Utility.sortStringArray((String[]) result.toArray( new String[result.size()]));
    }

    public int getNumOfObjectServers() {
        return ncwDataSourceFactory.getDataSources().size();
    }


    /***************************************************************** Methods */


    public String getDataSourceScript (String[] usedFields, String sort)
    {
        // Each data source gets one variable named by its source name plus the sort suffix. For
        // example, source "OS1" with sort "_sort" and unused field "Node" yields: var OS1_sort=
        // new Array (new Array("Node","Node"));. A source that throws gets no variable, and the
        // error is logged only in debug mode.
        StringBuffer sb = new StringBuffer();
        String[] osNames = getOsnames();
        for (int s = 0; s < osNames.length; s++) {
              try {
                NCWRelationalDataSource osConn = (NCWRelationalDataSource) ncwDataSourceFactory.getDataSource(osNames[s]);
                // Fields already named in usedFields are left out of the generated list.
                String[] fields = unusedFields(usedFields, osConn.getFieldNames(tableRef));
                sb.append("\nvar ");
                sb.append(osNames[s] +  sort);
                sb.append("= new Array (");
                for (int i=0;i<fields.length;i++) {
                  // Each inner array holds the option text and value, both set to the field name.
                  // setOptionText in the swap script reads them as [0] and [1].
                  sb.append("new Array(\"");
                  sb.append(fields[i]);
                  sb.append("\",\"");
                  sb.append(fields[i]);
                  sb.append("\")");
                  // The comma is left off after the last element so the array literal stays valid.
                  if (i != fields.length-1) sb.append(",");
                }
                sb.append(");\n");
              } catch (Exception ex) {
                if (Utility.debug()) LogFile.println("Form: Error getting datasource script - " + ex.getMessage());
              }
        }
        return sb.toString();
    }

    /**
     * Emits three page functions. swapOptions reads the value of the option chosen in the OS
     * select, evaluates the variables with that name and that name plus "_sort", and passes them
     * to the two setters. Those variables exist only if getDataSourceScript was called with the
     * suffixes "" and "_sort".
     */
    public String getDataSourceSwapScript ( String formName, String selectOSName, String selectFieldName, String selectSortFieldName, String selectFieldId, String selectSortFieldId)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nfunction swapOptions()");
        sb.append("\n{");
        sb.append("\nvar index = document.forms[ \""+formName+"\" ].elements[ \""+selectOSName+"\" ].options.selectedIndex;");
        sb.append("\nvar the_array_name = document.forms[ \""+formName+"\" ].elements[ \""+selectOSName+"\" ].options[ index ].value;");
        sb.append("\nvar the_array_name_sort = the_array_name + \"_sort\" ;");
        sb.append("\nvar numbers_select = window.document.forms[\""+formName+"\"].elements[\""+selectFieldName+"\"];");
        sb.append("\nvar numbers_select_sort = window.document.forms[\""+formName+"\"].elements[\""+selectSortFieldName+"\"];");
        sb.append("\nvar the_array = eval(the_array_name);");
        sb.append("\nvar the_array_sort = eval(the_array_name_sort);");
        sb.append("\nsetOptionText(the_array);");
        sb.append("\nsetSortOptionText(the_array_sort);");
        sb.append("\n}");
        sb.append("\nfunction setOptionText(the_array)");
        sb.append("\n{");
        // Setting the select's length first truncates or extends the option list, so the loop that
        // follows has exactly one option per array entry to fill.
        sb.append("\ndocument.getElementById( \""+selectFieldId+"\" ).length = the_array.length;");
        sb.append("\nfor (loop=0; loop < the_array.length; loop++)");
        sb.append("\n{");
        sb.append("\ndocument.getElementById( \""+selectFieldId+"\" ).options[loop].text = the_array[loop][0];");
        sb.append("\ndocument.getElementById( \""+selectFieldId+"\" ).options[loop].value = the_array[loop][1];");
        sb.append("\n}");
        sb.append("\n}");
        sb.append("\nfunction setSortOptionText(the_array_sort)");
        sb.append("\n{");
        sb.append("\ndocument.getElementById( \""+selectSortFieldId+"\" ).length = the_array_sort.length;");
        sb.append("\nfor (loop=0; loop < the_array_sort.length; loop++)");
        sb.append("\n{");
        sb.append("\ndocument.getElementById( \""+selectSortFieldId+"\" ).options[loop].text = the_array_sort[loop][0];");
        sb.append("\ndocument.getElementById( \""+selectSortFieldId+"\" ).options[loop].value = the_array_sort[loop][1];");
        sb.append("\n}");
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * Sorts both arrays in place, so the caller's arrays are reordered. The sort on usedFields is
     * what lets binarySearch work. For example, used {"Node"} and available
     * {"Summary","Node","Agent"} give {"Agent","Summary"}. If usedFields is null or empty, every
     * available field is returned.
     */
    protected String[] unusedFields (String[] usedFields, String[] availableFields) {

      List unusedFieldNames;
      unusedFieldNames = new ArrayList();
      if (usedFields != null) Arrays.sort(usedFields);
      if (availableFields != null) Arrays.sort(availableFields);
      for (int i = 0; i < availableFields.length; i++)
        if (usedFields==null || usedFields.length == 0 || Arrays.binarySearch(usedFields,availableFields[i]) < 0)
          unusedFieldNames.add(availableFields[i]);

      return (String[]) unusedFieldNames.toArray( new String[unusedFieldNames.size()]);
    }

}
