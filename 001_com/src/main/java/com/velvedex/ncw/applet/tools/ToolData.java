package com.velvedex.ncw.applet.tools;

import com.velvedex.ncw.applet.ael.NCWMenuItemData;
import com.velvedex.ncw.applet.ael.TableModel;

import java.applet.Applet;
import java.util.List;
import java.util.Locale;

/**
 * Class containing the tool data to be passed to the 
 * NCW tool actions.
 *
 */
public class ToolData implements NCWToolData, NCWMenuItemData {
   //
   // Instance data
   //
   /** The <code>String</code> of a prompt label selected on the menu. */
   private String _promptLabel;

   /** The <code>String</code> of a prompt value selected on the menu. */
   private String _promptValue;

   /** The currently selected AEL rows. */
   private TableModel _tableModel;
   
   /** The <code>String</code> name of the datasource from which the AEL is populated. */
   private String _dataSource;

   /** The currently selected <code>applet</code>. */
   private Applet _applet;

   /**
    * These lists are stored by reference with no copy, as in the other setters.
    */
   private List _actionListeners;
   private List _messageListeners;


   //
   // Constructor
   //
   /**
    * Parameterless constructor.
    */
   public ToolData() { }


  /**
    * Set the prompt-related data.
    *
    * @param label the <code>String</code> label for the prompt clicked in the
    * prompt menu.
    * @param value the <code>String</code> value (not necessarily the label) assigned
    * to be displayed by the label.
    */
   public void setPromptData(String label, String value) {
      _promptLabel = label;
      _promptValue = value;
   }


   /**
    * Get the label of the prompt clicked on in the prompt menu.
    *
    * @return a <code>String</code> of the label of the chosen prompt.
    */
   public String getPromptLabel() {
      return _promptLabel;
   }


   /**
    * Get the value associated to the label of the chosen prompt.
    *
    * @return a <code>String</code> of the value of the chosen prompt.
    */
   public String getPromptValue() {
      return _promptValue;
   }


   /**
    * Set the selected row from the AEL.
    *
    * @param tableModel the current data model of the AEL.
    */
   public void setTableModel(TableModel tableModel) {
      _tableModel = tableModel;
   }

   /**
    * Get the current data model of the AEL.
    *
    * @return a {@link TableModel} of the currently selected AEL rows.
    */
   public TableModel getTableModel() {
      // With assertions off, this getter and the later ones return null if nothing has been set.
      assert _tableModel != null : "TableModel has not been set!";

      return _tableModel;
   }


   /**
    * Set the datasource from which the AEL is populated.
    *
    * @param dataSource the <code>String</code> name of the source.
    */
   public void setDataSource(String dataSource) {
      _dataSource = dataSource;
   }


   /**
    * Get the <code>datasource</code> name from which the AEL is currently populated.
    *
    * @return a <code>String</code> of the data source name.
    */
   public String getDataSource() {
      assert _dataSource != null : "dataSource has not been set!";
      
      // With assertions off, an unset data source reads as "" rather than null, unlike the other
      // getters.
      return _dataSource == null ? "" : _dataSource;
   }


   /**
    * Set the applet on which the tool was invoked; needed by the AEL
    * to display progress bars and messages.
    *
    * @param applet the <code>Applet</code> reference that invoked this 
    * tool.
    */
   public void setAelApplet(Applet applet) {
      _applet = applet;
   }


   /**
    * Get the applet for displaying progress bar and messages.
    *
    * @return a <code>Applet</code> reference to the NCW applet
    * that invoked this tool.
    */
   public Applet getAelApplet() {
      assert _applet != null : "applet has not been set!";
      
      return _applet;
   }

   /**
    * Get the locale from the Applet.
    * If the Applet has not yet been set, return null.
    *
    * @return a <code>Locale</code> from the NCW applet.
    */
   public Locale getAelLocale() {
      // Unlike the other getters, an unset applet is an expected case here and does not assert.
      if (_applet == null) {
         return null;
      }
      
      return _applet.getLocale();
   }

   /**
    * Set a list of the <code>NCWActionListener</code> objects defined
    * for this installation.
    *
    * @param actionListeners a <code>List</code> of the
    * action listener classes in use by this Applet.
    */
   public void setActionListeners(List actionListeners) {
      _actionListeners = actionListeners;
   }


   /**
    * Get the list of the <code>NCWActionListener</code> objects defined
    * for this installation.
    *
    * @return a <code>List</code> of the <code>NCWActionListener</code>
    * objects for this  installation.
    */
   public List getActionListeners() {
      assert _actionListeners != null : "action listeners list has not been set!";
      
      return _actionListeners;
   }


   /**
    * Set a list of the <code>NCWMessageListener</code> objects defined
    * for this installation.
    *
    * @param messageListeners a <code>List</code> of the message listener
    * classes in use by this Applet.
    */
   public void setMessageListeners(List messageListeners) {
      _messageListeners = messageListeners;
   }

   /**
    * Get the list of the <code>NCWMessageListener</code> objects defined
    * for this installation.
    *
    * @return a <code>List</code> of the <code>NCWMessageListener</code>
    * objects for this  installation.
    */
   public List getMessageListeners() {
      assert _messageListeners != null : "message listeners list has not been set!";
      
      return _messageListeners;
   }
}
