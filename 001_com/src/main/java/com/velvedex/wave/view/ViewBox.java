/*
 * Keeps the server's set of named views in memory and on disk, and exposes them as the "view"
 * handler of the XML-RPC admin server. One instance is built when the class loads, and its
 * constructor reads every .view file in the configured views directory into a ViewTable that all
 * other methods share and delegate to. The batch methods createView, createOrReplaceView,
 * modifyView and deleteView take a Vector of text entries and parse each with WAVEDataParser. Each
 * entry's name, data source, ACL group and column/sorting fields are checked, missing column or
 * sorting blocks are filled in, and the view is stored and saved. Problems come back as one string
 * that is empty on full success and otherwise starts with "Error", followed by one line per failed
 * entry.
 */
package com.velvedex.wave.view;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.ValueExistsException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ViewBox {

   // private constructor for the singleton
   private ViewBox() {
      // Instance field initializers run before this body, so viewsdir, _viewTable and _aclManager
      // are already set when init reads the directory. init is reached through the static
      // _instance initializer, once per class load.
      init();
   }

   // instance of viewBox
   private static ViewBox _instance = new ViewBox();

   // table of views accessed by viewname
   private ViewTable _viewTable = new ViewTable();

   // table reference initialised to Alerts Status table
   protected NCWTableReference _tableReference = new NCWTableReference("alerts", "status");
   
   /**
    * Returns the instance built when the class loaded, so by the time any caller gets here the
    * views directory has already been scanned.
    */
   public static ViewBox getInstance() {
      return _instance;
   }
   // initialise acl manager
   ACLManager _aclManager = ACLManager.getInstance();
   /**
    * Path of the directory that init scans for .view files. It is read once, when the instance is
    * built, so later changes to the property are not picked up.
    */
   String viewsdir = WebtopProps.getInstance().getFileProperty("views.directory");
   
   // default Column option set
   public static final String defaultColumn = "columns\n{\n" +
         "visualEntry(fieldType=\"5\",sequenceNumber=\"0\",titleJustify=\"centre\",columnWidth=\"12\",dataJustify=\"centre\",fieldTitle=\"Serial\",fieldName=\"Serial\")\n" +
         "visualEntry(fieldType=\"2\",sequenceNumber=\"1\",titleJustify=\"centre\",columnWidth=\"12\",dataJustify=\"centre\",fieldTitle=\"Node\",fieldName=\"Node\")\n" +
         "visualEntry(fieldType=\"6\",sequenceNumber=\"2\",titleJustify=\"centre\",columnWidth=\"12\",dataJustify=\"centre\",fieldTitle=\"Count\",fieldName=\"Tally\")\n" +
         "visualEntry(fieldType=\"8\",sequenceNumber=\"3\",titleJustify=\"centre\",columnWidth=\"12\",dataJustify=\"centre\",fieldTitle=\"Last Occurrence\",fieldName=\"LastOccurrence\")\n" +
         "visualEntry(fieldType=\"2\",sequenceNumber=\"4\",titleJustify=\"centre\",columnWidth=\"40\",dataJustify=\"left\",fieldTitle=\"Summary\",fieldName=\"Summary\")\n" +
         "}";
   // default Sort Option
   public static final String defaultSorting = "\nsorting\n{\n" +
         "sortColumn(fieldName=\"Severity\",sequenceNumber=\"0\",order=\"desc\")\n" +
         "}";
   // constant for sortColumn Option
   public static final String SORTCOLUMN = "sortColumn";
   // constant for visualEntry Option
   public static final String VISUALENTRY = "visualEntry";
         
   // inititialisation method
   public void init() {
		// Registers this object with the XML-RPC admin server under the handler name "view". This
		// happens before the directory check, so the handler is registered even when no views
		// directory exists.
		AutoAdminXMLRPCServer _xmlrpc = AutoAdminXMLRPCServer.getInstance();
      _xmlrpc.addHandler("view", this);

      File f = new File(viewsdir);
      // A missing or non-directory path leaves the table empty and is only logged; construction
      // still succeeds.
      if (!f.isDirectory()) {
         LogFile.println("No View Directory");
         return;
      }
      String[] files = f.list();
      for(int n=0;n<files.length;n++) {
         // Only names ending in .view are loaded and other files are ignored. A failure on one
         // file is logged and the loop moves on to the next.
         if (files[n].endsWith(".view")) {
            try {
               addView(files[n]);
            } catch (FileNotFoundException fnfe) {
               // file was just listed, so this should not normally happen
               LogFile.println("Error: ViewBox: Unable to find file " + viewsdir+files[n]);
            } catch (IOException ioe) {
               LogFile.println("Error: ViewBox: " + files[n] + " caused IOException when read");
            }
         }
      }
   }
   
   /**
    * Hands a bare file name from the views directory to ViewTable for loading and returns that
    * same name. I/O errors propagate to init, which logs them per file.
    */
   private String addView(String filename) throws java.io.FileNotFoundException, java.io.IOException {
      _viewTable.addView(filename, true);
      return filename;
   }

   public String addView(ParsedView m) {
      String name = m.getName();
      return name;
   }

   // get view from string viewname
   public View getView(String viewName) throws NoSuchViewException {
      // A null name is rejected here with its own message instead of being passed to the table
      // lookup.
      if (viewName == null) {
         throw new NoSuchViewException("No view specified");
      }
      return _viewTable.getView(viewName);
   }

   // test acl access 
   public boolean accessible(String username, String viewname) {
      // An unknown view counts as inaccessible. Otherwise the result is the ACL manager's check of
      // the view's ACL name against the user.
      try {
         View view = _viewTable.getView(viewname);
         String acl = view.getAcl();
         return _aclManager.isValid(acl, username);
      } catch (NoSuchViewException nsme) {
         return false;
      }
   }

   // get SQL field list related to view
   public String getFields(String viewname) {
      // Returns null rather than throwing when the view is unknown; getACL and getOS below follow
      // the same pattern.
      try {
         View view = _viewTable.getView(viewname);
         return view.getFieldsSql();
      } catch (NoSuchViewException nsme) {
         return null;
      }
   }

   // get acl related to view
   public String getACL(String viewname) {
      try {
         View view = _viewTable.getView(viewname);
         return view.getAcl();
      } catch (NoSuchViewException nsme) {
         return null;
      }
   }

   // set acl related to view
   public void setACL(String viewname, String aclname) throws NoSuchViewException {
      // Unlike getACL, an unknown view throws NoSuchViewException here. The change is made on the
      // in-memory view only, because nothing in this method calls saveView.
      View view = _viewTable.getView(viewname);
      view.setAcl(aclname);
   }


   // get OS related to view
   public String getOS(String viewname) {
      try {
         View view = _viewTable.getView(viewname);
         return view.getOS();
      } catch (NoSuchViewException nsme) {
         return null;
      }
   }

   // set OS to View
   public void setOS(String viewname, String osName) throws NoSuchViewException {
      View view = _viewTable.getView(viewname);
      view.setOS(osName);
   }

   // get size of view
   public int getSize(String viewname) throws NoSuchViewException {
      View view = _viewTable.getView(viewname);
      return view.getSize();
   }

   public void setName(String viewname, String name) throws com.velvedex.wave.view.NoSuchViewException {
      _viewTable.setName(viewname, name);
   }
   
   public void setOrder(String viewname, String order, String type) throws com.velvedex.wave.view.NoSuchViewException {
      // Always sets the order at index 0, the first sort column, which is the same index getOrder
      // and getOrderType read.
      _viewTable.setOrder(viewname, order, type, 0);
   }

   // get list of fields for view
   public String[] getFieldsAsArray(String viewname) throws NoSuchViewException {
      return _viewTable.getFieldsAsArray(viewname);
   }

   // get list of titles for view
   public String[] getTitlesAsArray(String viewname) throws NoSuchViewException {
      return _viewTable.getTitlesAsArray(viewname);
   }


   // get list of titles for viewname - return null if none found
   public String[] getTitles(String viewname) {
      try {
         // Same lookup as getTitlesAsArray, but an unknown view gives null instead of an
         // exception.
         return _viewTable.getTitlesAsArray(viewname);
      } catch(NoSuchViewException e) { return null;}
   }

   // get ordering for viewname
   public String[] getOrders(String viewName) {
      try {
         return _viewTable.getOrder(viewName);
      } catch(NoSuchViewException nsme) {
         return null;
      }
   }
   
   // get order by for viewName first item
   public String getOrder(String viewName) {
      try {
         // Unlike the other null-returning getters, this one logs the unknown view name before
         // returning null.
         return _viewTable.getOrder(viewName, 0);
      } catch (NoSuchViewException nsme) {
         LogFile.println ("Request for ordering on non-existant view: " + viewName);
         return null;
      }
   }

   // get ordering Type for viewname
   public String[] getOrderTypes(String viewName) {
      try {
         return _viewTable.getOrderType(viewName);
      } catch(NoSuchViewException nsme) {
         return null;
      }
   }

   // get first ordering Type for viewname
   public String getOrderType(String viewName) {
      try {
         return _viewTable.getOrderType(viewName, 0);
      } catch(NoSuchViewException nsme) {
         return null;
      }
   }

   // get Names of all Views as a String
   public String getList(Vector ignor) {
      // The Vector argument is not used. The result is a title line, the line from
      // Utility.appendStars, then each view name on its own line in the order getViewNames returns
      // them.
      String[] s = getViews();
      String title = "\nViews hosted on the server\n";
      StringBuffer message = new StringBuffer(title);
      message.append(Utility.appendStars());
      for(int j=0;j<s.length;j++) {
         message.append("\n" + s[j]);
      }
      return message.toString();
   }

   public String[] getViews() {
      return _viewTable.getViewNames();
   }

   public String[] getViewsUsingACL(String aclname) {
      return _viewTable.getViewsUsingAcl(aclname);
   }

   /**
    * Walks two levels: the view's child blocks, such as columns and sorting, then each entry
    * inside them. Every entry must name a field that exists in the alerts status table of the
    * given data source, so fieldName="Node" passes only if that source reports a Node field. A
    * failed check rejects the whole view.
    */
   private void validateColumnSorting(Nova nova, String osName) throws NoSuchItemException,ViewCorruptException {
      Nova subnova = null;
      Nova tmpnova = null;
      String field = null;
      Enumeration children = nova.getNova();
      while (children.hasMoreElements()) {
         subnova = (Nova)children.nextElement();
         //get all subElements in sorting
         Enumeration subchildren = subnova.getNova();
         while (subchildren.hasMoreElements()) {
            tmpnova = (Nova)subchildren.nextElement();
            field = (String)tmpnova.getProperty("fieldName");
            // isValidField also returns false for a null or empty name, so an entry with
            // fieldName="" fails here.
            if (!isValidField(field, osName)) {
               throw new ViewCorruptException("Field " + field + " does not exist in Object Server " + osName);
            }
            // Only visualEntry items are checked for width. columnWidth="12" parses, while "wide"
            // or an empty string makes parseInt throw, and the view is reported as corrupt.
            if (tmpnova.getType().equals("visualEntry")) {
               try {
                  Integer.parseInt((String)tmpnova.getProperty("columnWidth"));
               } catch(NumberFormatException ne) {
                  throw new ViewCorruptException("Invalid columnWidth for visualEntry");
               }
            }
         }
      }
   }

   /**
    * Fills in whichever of the columns and sorting blocks the submitted view lacks by copying them
    * from the view's currently stored text, then returns the result serialized by WAVEDataStorer.
    * The stored view's first block is taken as columns and its second as sorting.
    */
   private String addOldColumnSorting(Nova nova, String viewName) throws NoSuchItemException, ViewCorruptException, ParseException {
      String oldView = null;
      try {
         // An unknown view is reported as ViewCorruptException, so the caller deals with one
         // exception type for a bad view.
         oldView = getViewAsNovaString(viewName);
      } catch (NoSuchViewException nv) {
         throw new ViewCorruptException(nv.getMessage());
      }
      WAVEDataParser wp = new WAVEDataParser();
      Nova oldViewNova = wp.parseString(oldView);
      int childrenCount = nova.getNovaCount();
      // The branch depends on how many blocks the submitted view already has; with two or more it
      // is left as it is.
      switch (childrenCount) {
         case 0 : nova.addNova(oldViewNova.getNovaAt(0));
                  nova.addNova(oldViewNova.getNovaAt(1));
                  break;
         // With a single sorting block, the stored columns block is inserted before it, so columns
         // stays first.
         case 1 : Nova subnova = nova.getNovaAt(0);
                  if ("columns".equals(subnova.getType())) {
                     if(oldViewNova.getNovaCount() == 1) {
                        oldViewNova.getNovaAt(0).setType("sorting");
                        nova.addNova(oldViewNova.getNovaAt(0));
                     } else {
                        nova.addNova(oldViewNova.getNovaAt(1));
                     }
                  } else if ("sorting".equals(subnova.getType())) {
                     try {
                        nova.addBeforeNova(subnova,oldViewNova.getNovaAt(0));
                     } catch (ValueExistsException ve) {
                        throw new ViewCorruptException(ve.getMessage());
                     }
                  }
         default  : break;
      }
      return new WAVEDataStorer().storeString(nova);
   }

   /**
    * Looks up the data source by name, treats it as relational and asks whether the field exists
    * at the alerts status table address. Any exception, including an unknown source or one that is
    * not relational, turns into false, and the stack trace is printed only when debugging is on.
    */
   private boolean isValidField(String name, String osName) {
      boolean found = false;
      if (name != null && name.length() != 0) {
         try {
            NCWRelationalDataSource dataSource = (NCWRelationalDataSource)NCWDataSourceFactory.getInstance().getDataSource(osName);
            NCWFieldAddress address = new NCWFieldAddress(_tableReference, name);
            found = dataSource.fieldExists(address);
         } catch (Exception e) {
            if (Utility.debug()) Utility.printStackTrace(e);
            found = false;
         }
      }
      return found;
   }

   // modify views : check viewname, check datasource, check acl, validate column sorting, store view and save on hard disk
   public String modifyView(Vector viewdata) {
      Nova nova = null;
      WAVEDataParser _wdp = null;
      String viewName = null;
      String osName = null;
      String acl = null;
      String data = null;
      StringBuffer sb = new StringBuffer();
      try {
         _wdp = new WAVEDataParser();
         // A failure handled inside the loop appends one line to sb and the loop goes on. Any
         // exception the inner catches do not cover reaches the outer catch, which records it once
         // and skips all remaining entries.
         for(int j=0;j< viewdata.size();j++) {
            try {
               data = (String) viewdata.get(j);
               nova = _wdp.parseString(data);
               viewName = (String) nova.getProperty("viewName");
               if (!_viewTable.viewExists(viewName)) {
                  sb.append("\nCannot modify view " + viewName + " - view does not exist");
               } else {
                  try {
                     // A datasource given in the entry must exist. When the entry has none,
                     // getProperty throws and the view keeps its current data source.
                     osName =  (String) nova.getProperty("datasource");
                     if (!NCWDataSourceFactory.getInstance().dataSourceExists(osName)) {
                        sb.append("\nCannot modify view " + viewName + " - Object Server " + osName + " does not exist");
                        continue;
                     }
                  } catch (NoSuchItemException Nsie) {
                     osName = getOS(viewName);
                  }
                  // Written back so the stored text carries the data source that validation is
                  // about to use.
                  nova.setProperty("datasource", osName);
                  try {
                     // The ACL group follows the same pattern: a group that is given must pass
                     // Utility.validateACL, and a missing one is copied from the current view.
                     acl = (String)nova.getProperty("acl");
                     if (!Utility.validateACL(acl)) {
                        sb.append("\nCannot modify view " + viewName + " - Group " + acl + " does not exist.");
                        continue;
                     }
                  } catch (NoSuchItemException Nsie) {
                     acl = getACL(viewName);
                     nova.setProperty("acl", acl);
                  }
                  validateColumnSorting(nova, osName);
                  // A plain substring test on the raw submitted text that needs a columns or
                  // visualEntry mention and a sorting or sortColumn mention. If either is absent,
                  // the missing blocks come from the current view, not from the defaults used when
                  // creating.
                  if ((data.indexOf("columns") != -1 || data.indexOf("visualEntry") != -1) &&
                      (data.indexOf("sorting") != -1 || data.indexOf("sortColumn") != -1)) {
                     data = (new WAVEDataStorer()).storeString(nova);
                  } else {
                     // assign old column/sorting options to view
                     data = addOldColumnSorting(nova, viewName);
                  }
                  // Replaces and saves the view. Any failure there arrives as ViewCorruptException
                  // and is reported for this entry only.
                  modifyView(viewName, data);
               }
            } catch(NoSuchViewException ve) {
               sb.append("\nCannot modify view " + viewName + " - " + ve.getMessage());
            } catch(ViewCorruptException ve) {
               sb.append("\nCannot modify view " + viewName + " - " + ve.getMessage());
            } catch(java.io.IOException ve) {
               sb.append("\nCannot modify view " + viewName + " - " + ve.getMessage());
            }
         }
      } catch(Exception ne) {
         sb.append("\nCannot modify view " + viewName + " - " + ne.getMessage());
      }
      // An empty return means every entry succeeded. Otherwise the messages are logged and
      // returned to the caller prefixed with "Error".
      if (sb.length() != 0) {
         LogFile.println("WAAPI: " + sb.toString());
         sb.insert(0,"Error");
      }
      return sb.toString();
   }

   // add default columns and/or sorting options where the view lacks them
   private String assignDefaultColumnSorting(Nova nova) throws NoSuchItemException, ViewCorruptException, ParseException{
      Nova subnova = null;
      int childrenCount = nova.getNovaCount();
      WAVEDataParser wp = new WAVEDataParser();
      // Follows the same block-count rules as addOldColumnSorting, but the missing blocks are
      // parsed from defaultColumn and defaultSorting. A view submitted with no blocks therefore
      // gets the five default columns and a descending Severity sort.
      switch (childrenCount) {
         case 0 : nova.addNova(wp.parseString(ViewBox.defaultColumn));
                  nova.addNova(wp.parseString(ViewBox.defaultSorting));
                  break;
         case 1 : subnova = nova.getNovaAt(0);
                  if ("columns".equals(subnova.getType())) {
                     nova.addNova(wp.parseString(ViewBox.defaultSorting));
                  } else if ("sorting".equals(subnova.getType())) {
                     try {
                        nova.addBeforeNova(subnova,wp.parseString(ViewBox.defaultColumn));
                     } catch (ValueExistsException ve) {
                        throw new ViewCorruptException(ve.getMessage());
                     }
                  }
         default  : break;
      }
      return new WAVEDataStorer().storeString(nova);
   }

   /**
    * Replaces the in-memory view from the text and then writes it to disk. Any of the three
    * failures is rethrown as ViewCorruptException carrying only the original message. If
    * modifyFromString succeeds but saveView fails, the in-memory view has already changed.
    */
   public void modifyView(String viewName, String data) throws ViewCorruptException, NoSuchViewException, IOException {
      try {
         View view = getView(viewName);
         view.modifyFromString(data);
         saveView(viewName);
      } catch (ViewCorruptException ve) {
         throw new ViewCorruptException(ve.getMessage());
      } catch (NoSuchViewException ne) {
         throw new ViewCorruptException(ne.getMessage());
      } catch (java.io.IOException ie) {
         throw new ViewCorruptException(ie.getMessage());
      }
   }

   // add new view or replace/create existing view
   public String createOrReplaceView(Vector viewdata) {
      Nova nova = null;
      WAVEDataParser _wdp = null;
      String viewName = null;
      String acl = null;
      String data = null;
      String oldData = null;
      String osName = null;
      StringBuffer sb = new StringBuffer();
      try {
         _wdp = new WAVEDataParser();
         for(int i=0;i<viewdata.size();i++) {
            // Reset for every entry, so a restore only happens when this entry's old view was
            // removed.
            boolean newView = true;
            try {
               data = (String) viewdata.get(i);
               nova = _wdp.parseString(data);
               viewName = (String) nova.getProperty("viewName");
               if (!isValidViewName(viewName)) {
                  sb.append("\nCannot createOrReplace view " + viewName + " - view name is not valid");
               } else {
                  try {
                     osName =  (String) nova.getProperty("datasource");
                     if (!NCWDataSourceFactory.getInstance().dataSourceExists(osName)) {
                        sb.append("\nCannot createOrReplace view " + viewName + " - Object Server " + osName + " does not exist");
                        continue;
                     }
                  } catch (NoSuchItemException Nsie) {
                     // With no datasource in the entry, the factory's default data source is used,
                     // whereas modifyView keeps the view's current one.
                     NCWDataSource ds = NCWDataSourceFactory.getInstance().getDefaultDataSource();
                     osName = ds.getName();
                  }
                  nova.setProperty("datasource", osName);
                  try {
                     acl = (String)nova.getProperty("acl");
                     if (!Utility.validateACL(acl)) {
                        sb.append("\nCannot createOrReplace view " + viewName + " - Group " + acl + " does not exist");
                        continue;
                     }
                  } catch (NoSuchItemException Nsie) {
                     // An entry without an ACL group gets "*", which is stored back into the
                     // entry.
                     acl = "*";
                     nova.setProperty("acl", acl);
                  }
                  // The old view is captured as text and removed before validation, so a later
                  // failure in this entry can restore it. The early continue paths above run
                  // before this point and leave the old view untouched.
                  if (_viewTable.viewExists(viewName)) {
                     newView = false;
                     oldData = getViewAsNovaString(viewName);
                     deleteView(viewName);
                  }
                  validateColumnSorting(nova, osName);
                  // Blocks missing from the submitted text are filled from the defaults, not from
                  // the view being replaced.
                  if ((data.indexOf("columns") != -1 || data.indexOf("visualEntry") != -1) &&
                      (data.indexOf("sorting") != -1 || data.indexOf("sortColumn") != -1)) {
                     data = (new WAVEDataStorer()).storeString(nova);
                  } else {
                     data = assignDefaultColumnSorting(nova);
                  }
                  // createView(String, String) is defined below
                  createView(viewName, data);
               }
            } catch(NoSuchViewException ve) {
               sb.append("\nCannot createOrReplace view " + viewName + " - " + ve.getMessage());
               // A failed restore is appended as a second message for the same entry.
               if (!newView) {
                  try {
                     restoreOldView(viewName, oldData);
                  } catch (Exception e) {
                     sb.append("\nCannot createOrReplace view " + viewName + " - " + e.getMessage());
                  }
               }
            } catch(ViewCorruptException ve) {
               sb.append("\nCannot createOrReplace view " + viewName + " - " + ve.getMessage());
               if (!newView) {
                  try {
                     restoreOldView(viewName, oldData);
                  } catch (Exception e) {
                     sb.append("\nCannot createOrReplace view " + viewName + " - " + e.getMessage());
                  }
               }
            } catch(NoSuchItemException | ParseException | java.io.IOException ve) {
               sb.append("\nCannot createOrReplace view " + viewName + " - " + ve.getMessage());
               if (!newView) {
                  try {
                     restoreOldView(viewName, oldData);
                  } catch (Exception e) {
                     sb.append("\nCannot createOrReplace view " + viewName + " - " + e.getMessage());
                  }
               }
            }
         }
      } catch(Exception ne) {
         sb.append("\nCannot createOrReplace view " + viewName + " - " + ne.getMessage());
      }
      if (sb.length() != 0) {
         LogFile.println("WAAPI: " + sb.toString());
         sb.insert(0,"Error");
      }
      return sb.toString();
   }

   // restore old view
   public void restoreOldView(String viewName, String data) throws Exception {
      try {
         if (_viewTable.viewExists(viewName)) {
            deleteView(viewName);
         }
         createView(viewName, data);
      } catch (Exception e) {
         throw new Exception("Cannot restore view " + viewName + ": " + e.getMessage());
      }
   }

   // validate view name 
   public boolean isValidViewName(String viewName) {
      // Requires Utility.validateNameString, no spaces, no commas and at least two characters, so
      // "a" and "my view" fail the local checks while "ab" passes them.
      if (Utility.validateNameString(viewName) &&
          viewName.indexOf(" ") == -1 &&
          viewName.indexOf(",") == -1 &&
          viewName.length() >= 2) {
         return true;
      } else {
         return false;
      }
   }

   // create a new view - store in hard disk as well
   public String createView(Vector viewdata) {
      Nova nova = null;
      WAVEDataParser _wdp = null;
      String viewName = null;
      String acl = null;
      String data = null;
      String osName = null;
      StringBuffer sb = new StringBuffer();
      try {
         _wdp = new WAVEDataParser();
         for(int i=0;i<viewdata.size();i++) {
            try {
               data = (String) viewdata.get(i);
               nova = _wdp.parseString(data);
               viewName = (String) nova.getProperty("viewName");
               if (!isValidViewName(viewName)) {
                  sb.append("\nCannot create view " + viewName + " - view name is not valid");
               } else if (_viewTable.viewExists(viewName)) {
                  sb.append("\nCannot create view " + viewName + " - view already exists");
               } else {
                  try {
                     osName =  (String) nova.getProperty("datasource");
                     if (!NCWDataSourceFactory.getInstance().dataSourceExists(osName)) {
                        sb.append("\nCannot create view " + viewName + " - Object Server " + osName + " does not exist");
                        continue;
                     }
                  } catch (NoSuchItemException Nsie) {
                     // With no datasource in the entry, the factory's default data source is used,
                     // as in createOrReplaceView.
                     NCWDataSource ds = NCWDataSourceFactory.getInstance().getDefaultDataSource();
                     osName = ds.getName();
                  }
                  nova.setProperty("datasource", osName);
                  try {
                     acl = (String)nova.getProperty("acl");
                     if (!Utility.validateACL(acl)) {
                        sb.append("\nCannot create view " + viewName + " - Group " + acl + " does not exist");
                        continue;
                     }
                  } catch (NoSuchItemException Nsie) {
                     acl = "*";
                     nova.setProperty("acl", acl);
                  }
                  validateColumnSorting(nova, osName);
                  if ((data.indexOf("columns") != -1 || data.indexOf("visualEntry") != -1) &&
                      (data.indexOf("sorting") != -1 || data.indexOf("sortColumn") != -1)) {
                     data = (new WAVEDataStorer()).storeString(nova);
                  } else {
                     // Missing column or sorting blocks are filled from defaultColumn and
                     // defaultSorting.
                     data = assignDefaultColumnSorting(nova);
                  }
                  // createView(String, String) is defined below
                  createView(viewName, data);
               }
            } catch(ViewExistsException ve) {
               sb.append("\nCannot create view " + viewName + " - " + ve.getMessage());
            } catch(NoSuchViewException ve) {
               sb.append("\nCannot create view " + viewName + " - " + ve.getMessage());
            } catch(ViewCorruptException ve) {
               sb.append("\nCannot create view " + viewName + " - " + ve.getMessage());
            } catch(java.io.IOException ve) {
               sb.append("\nCannot create view " + viewName + " - " + ve.getMessage());
            }
         }
      } catch(Exception ne) {
         sb.append("\nCannot create view " + viewName + " - " + ne.getMessage());
      }
      if (sb.length() != 0) {
         LogFile.println("WAAPI: " + sb.toString());
         sb.insert(0,"Error");
      }
      return sb.toString();
   }

   // create a view - save on hard disk as well
   public void createView(String newname, String data) throws ViewExistsException, ViewCorruptException,
                                                              java.io.IOException, NoSuchViewException {
      // The duplicate check uses newname, but the view is added from data and saved by newname, so
      // both must refer to the same view. The Vector-based callers read newname from the same
      // parsed text they serialize into data.
      if (_viewTable.viewExists(newname)) {
         LogFile.println("Found Duplicate View Name");
         throw new ViewExistsException("Found Duplicate View Name");
      }
      _viewTable.addViewFromString(data);
      saveView(newname);
      return;
   }

   // create view with acl
   public void createView(String newname, String aclname, String osName) throws ViewExistsException {
      LogFile.println("Adding new view : " + newname);
      if ( _viewTable.viewExists(newname)) {
         LogFile.println("Found Duplicate View Name");
         throw new ViewExistsException("Found Duplicate View Name");
      }
      try {
         // An I/O failure while adding is only logged and not rethrown, so callers see the same
         // outcome as success.
         _viewTable.addView(newname, aclname, osName);
      } catch (java.io.IOException e) {
         LogFile.println("Error saving view file");
      }
   }

   // save views on hard disk
   public void saveView(String viewname) throws NoSuchViewException, IOException {
      // Writing the file is left to ViewTable; a missing view or an I/O failure propagates to the
      // caller.
      _viewTable.saveView(viewname);
   }


   public String deleteView(Vector viewData) {
      Nova nova = null;
      WAVEDataParser _wdp = null;
      String viewName = null;
      String data = null;
      StringBuffer sb = new StringBuffer();
      try {
         _wdp = new WAVEDataParser();
         // A missing view is recorded and the loop continues. A parse failure or an entry without
         // viewName is caught outside the loop and ends processing of the remaining entries.
         for(int i=0;i<viewData.size();i++) {
            try {
               nova = _wdp.parseString((String) viewData.get(i));
               viewName = (String) nova.getProperty("viewName");
               deleteView(viewName);
            } catch(NoSuchViewException ve) {
               sb.append("\nCannot delete view " + viewName + " - " + ve.getMessage());
            }
         }
      } catch (NoSuchItemException ne) {
         sb.append("\nCannot delete view " + viewName + " - " + ne.getMessage());
      } catch (ParseException pe) {
         sb.append("\nCannot delete view " + viewName + " - " + pe.getMessage());
      }
      if (sb.length() != 0) {
         LogFile.println("WAAPI: " + sb.toString());
         sb.insert(0,"Error");
      }
      return sb.toString();
   }

   public void deleteView(String delname) throws NoSuchViewException {
      LogFile.println("Deleting View is " + delname);
      try {
         _viewTable.deleteView(delname);
      } catch(NoSuchViewException ve) {
         // Rethrown as a new exception with the same message, so the table's original stack trace
         // is not kept.
         throw new NoSuchViewException(ve.getMessage());
      }
   }

   /**
    * Returns the view's serialized text. createOrReplaceView keeps it for restoring, and
    * addOldColumnSorting parses it to borrow blocks.
    */
   public String getViewAsNovaString(String viewName) throws NoSuchViewException {
      View view = null;
      if (viewName==null) throw new NoSuchViewException("No entity specified");
      view = _viewTable.getView(viewName);
      return view.getNovaString();
   }

   /**
    * Returns the view's ordering SQL from getOrderSql, or null for a null or unknown name.
    */
   public String getOrdering(String viewName) {
      View view = null;
      if (viewName==null) return null;
      try {
         view = _viewTable.getView(viewName);
         return view.getOrderSql();
      } catch (NoSuchViewException Nsve) {
         return null;
      }
   }
}
