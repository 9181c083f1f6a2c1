package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * NCW Tool for executing SQL on the Omnibus SQL socket.
 */
class SqlTool extends AbstractTool implements SynchronousTool {
   /**
    * Constructor.
    *
    * @param propsMap a <code>Map</code> of SQL tool properties.
    * @param varsMap a <code>Map</code> of named variables that must be substituted.
    * @param fieldsMap a <code>Map</code> of named fields that must be substituted.
    * @param promptsMap a <code>Map</code> of names of values that must be substituted.
    */
   SqlTool(Map propsMap, Map varsMap, Map fieldsMap, Map promptsMap) {
      // Asserts only fire with -ea, so with assertions off a null map is stored here and fails
      // later at first use.
      assert propsMap != null && varsMap != null && fieldsMap != null
         && promptsMap != null : "Constructor parameters must not be null!";

      // Check that mandatory properties are present
      assert propsMap.containsKey(ToolConstants.FOREACH_PROP)
         && propsMap.containsKey(ToolConstants.URL_PROP)
         && propsMap.containsKey(ToolConstants.STRUCTURE_NOVA) : "Missing property in SqlTool!";

      // The maps are kept by reference, so later changes by the caller show through here.
      _propsMap = propsMap;
      _varsMap = varsMap;
      _fieldsMap = fieldsMap;
      _promptsMap = promptsMap;
   }


   /**
    * Partially execute the tool; just do the NCLIENT_CMD creation.
    *
    * @return a <code>Map</code> of the Serials Nova tool structures keyed by
    * the Serial specified by the clicked row in the Main window.
    */
   public Map partialExecute() {
      // constructCmd returns a fresh HashMap on every call, empty when there are no serials or
      // when a NoSuchItemException stops the loop before any row is added.
      Map rowsMap = constructCmd();
      assert rowsMap != null;

      return rowsMap;
   }


   /**
    * Execute this SQL tool.
    */
   public void execute() {
      // SQL tools are only run through partialExecute; the resulting row novas are sent elsewhere,
      // so this method always throws.
      throw new RuntimeException("SqlTool::execute - you shouldn't be calling this method!");
   }


   /**
    * Get our thread busy executing.
    */
   public void run() {
      // Always throws for the same reason as execute.
      throw new RuntimeException("SqlTool::run - you shouldn't be calling this method!");
   }


   /**
    * Construct a SQL NOVA_CMD sequence.
    *
    * @return a <code>Map</code> of the Serials Nova that contain the SQL
    * commands, keyed by the current Serial value.
    */
   protected Map constructCmd() {
      // STRUCTURE_NOVA is a Nova because the converter stores the extracted sub-nova under it, or
      // an empty Nova if extraction failed.
      Nova structNova = (Nova) _propsMap.get(ToolConstants.STRUCTURE_NOVA);
      assert structNova != null : "structNova must not be null!";
      
      Map cmdMap = new HashMap();

      String[] serials = getSerials();
      try {
         // For each row marked in the Main Window, create a seperate NCLIENT_CMD 
         for (int i=0; i<serials.length; i++) {
            String serial = serials[i];
            StringBuffer cmdStr = new StringBuffer();
            // A new sqlNova per serial keeps the text and serials children of one row from leaking
            // into the next.
            Nova sqlNova = new Nova(ToolConstants.TOOL_EXEC_REQ_SQL_NOVA);

            // After each Serial substitution we must create new SQL NOVA_CMD. So over the building
            // of the NOVA_CMD  we populate the sqlNova
            for (int j=0; j<structNova.getNovaCount(); j++) {
               // Children are visited in document order, so text and serial parts keep the order
               // in which the structure declared them.
               Nova nova = structNova.getNovaAt(j);
               // The cmdStr will hold all conversions/text, variables, etc. until a Serial
               // substitution occurs. Now that that's happened, put it in a seperate CmdNova Text nova and
               // move on. The cmdStr is now new(), and after the substitution itself we put the result 
               // in the cmdStr.
               cmdStr = populateSqlNova(nova, cmdStr, sqlNova, serial);
            }

            // If we have text left in the cmdStr, make it into a CmdNova Text nova
            if (cmdStr.length() > 0)
               sqlNova.addNova(createTextNova(cmdStr.toString()));

            // Each row nova carries its serial as a property as well as the SQL parts built for
            // it.
            Nova rowNova = createRowExecNova(sqlNova, serial);
            // A serial that appears twice replaces the earlier row nova, so the map holds one
            // entry per distinct serial.
            cmdMap.put(serial, rowNova);
         } // End for
      }
      catch (NoSuchItemException nsie) {
         // Not likely catching this one here, as it will have been discovered and handled before getting this far.
         Utility.printStackTrace(nsie);
      }

      // A NoSuchItemException drops the remaining serials, but rows built before it stay in the
      // map.
      return cmdMap;
   }


   /**
    * Handle a single SQL structure Nova: either write text to the cmd string, or create an SQL
    * Nova, and do the Serials substitution.
    *
    * @param nova the <code>Nova</code> whose SQL content we want to assemble.
    * @param cmdStr the <code>StringBuffer</code> in which we put the current text (up until the next
    * Serial substitution, if applicable) of this SQL NOVA_CMD.
    * @param sqlNova the <code>Nova</code> container for all the related SQL nova elements of the cmdStr
    * that arise from a single Serial substitution. Each Serial substitution requires a seperate SQL NOVA_CMD.
    * @param serial the current Serial being substituted into this SQL NOVA_CMD.
    * @return a <code>StringBuffer</code> containing the cmdStr after a particular Nova in the structure
    * Nova.
    *
    * @throws NoSuchItemException
    */
   private StringBuffer populateSqlNova(Nova nova, StringBuffer cmdStr, Nova sqlNova, String serial) throws NoSuchItemException {
      // If we encounter a Serial substitution nova, then start with a new cmdStr, but
      // first add the existing cmdStr as a CmdNova Text nova.
      if (nova.getType().equals(ToolConstants.FIELD_PARAM_NOVA)) {
         // A field nova without a name property throws NoSuchItemException here, which ends the
         // whole constructCmd loop.
         String fieldName = convertToStr(nova.getProperty(ToolConstants.FIELD_PARAM_NAME_PROP));
         // Resolve all fields except for Serial
         if (fieldName.equals(ToolConstants.ROW_SERIAL_PROP)) {
            // We have a Serial sub nova, but if we already have built a SQL NOVA_CMD we must finish it 
            // first
            if (cmdStr.length() > 0) {
               // Pending text is flushed before the serials nova so the parts stay in order; for
               // example "A", Serial, "B" gives text "A", serials, text "B".
               sqlNova.addNova(createTextNova(cmdStr.toString()));
               // The caller's buffer is no longer used, which is why the new buffer must be
               // returned and reassigned by the caller.
               cmdStr = new StringBuffer();
            }
            // Get the Serial string, substituted and converted (normally will be a no-op for converters,
            // as they mostly convert text, but just in case)
            String serialStr = getCmdPart(nova, serial);
            // The serial goes into its own serials nova rather than the text, so the receiver can
            // handle it apart from the SQL text.
            sqlNova.addNova(createSerialsNova(serialStr));
         }
         // Otherwise, just resolve the field as normally, and write it to cmdStr 
         else {
            // Fields other than Serial are resolved inline and joined to the surrounding text.
            cmdStr.append(getCmdPart(nova, serial));        
         }
      }
      // All other novas just get added to the text cmdStr.
      else
         cmdStr.append(getCmdPart(nova, serial));

      // The returned buffer may be a different object from the one passed in, after a Serial
      // flush.
      return cmdStr;
   }


   /**
    * Create a <code>Nova</code> containing text data for the NCLIENT_CMD.
    *
    * @param data a <code>String</code> of SQL or text.
    * @return a <code>Nova</code> of the correct structure to be embedded in an
    * SQL NCLIENT_CMD.
    */
   private Nova createTextNova(String data) {
      assert data != null : "data must not be null!";
      
      Nova textNova = new Nova(ToolConstants.TOOL_EXEC_REQ_TEXT_NOVA);
      // Empty text novas are never built by constructCmd, because both callers first check that
      // the length is above zero.
      textNova.setProperty(ToolConstants.TOOL_EXEC_REQ_TEXT_VALUE_PROP, data);

      return textNova;
   }


   /**
    * Create a <code>Nova</code> containing the Serials list.
    *
    * @param data a <code>String</code> of the list of ampersand-spearated Serial values.
    * @return a <code>Nova</code> of the correct structure to be embedded in an
    * SQL NCLIENT_CMD.
    */
   private Nova createSerialsNova(String data) {
      Nova serialsNova = new Nova(ToolConstants.TOOL_EXEC_REQ_SERIALS_NOVA);
      serialsNova.setProperty(ToolConstants.TOOL_EXEC_REQ_SERIALS_LIST_PROP, data);

      return serialsNova;
   }


   /**
    * Create the SQL NOVA_CMD structure.
    *
    * @param sqlNova the <code>Nova</code> of a single Serial element of SQL NCLIENT_CMD.
    * @param serial a <code>String</code> of the current Serial value.
    * @return a <code>Nova</code> of the correct structure to be embedded in an
    * SQL NCLIENT_CMD.
    */
   private Nova createRowExecNova(Nova sqlNova, String serial) {
      assert sqlNova != null && serial != null : "sqlNova and serial must not be null!";

      Nova rowNova = new Nova(ToolConstants.TOOL_EXEC_REQ_ROW_NOVA);
      // The serial is stored both as this property and inside any serials nova taken from the
      // structure.
      rowNova.setProperty(ToolConstants.TOOL_EXEC_REQ_ROW_SERIAL_PROP, serial);
      rowNova.addNova(sqlNova);

      return rowNova;
   }


   /**
    * Get the the next part of the SQL command.
    *
    * @param nova a <code>Nova</code> of the current portion of the SQL.
    * @param currSerial a <code>String</code> of the current Serial value.
    * @return a <code>String</code> containing the next part of the SQL
    * command.
    *
    * @throws NoSuchItemException
    */
   private String getCmdPart(Nova nova, String currSerial) throws NoSuchItemException {
      String novaType = nova.getType();
      // Node types other than text, variable, field or prompt add an empty string, so they vanish
      // from the command silently.
      String paramStr = "";

      if (novaType.equals(ToolConstants.TEXT_PARAM_NOVA))
         paramStr = getText(nova);
      else if (novaType.equals(ToolConstants.VAR_PARAM_NOVA))
         paramStr = getVar(nova);
      else if (novaType.equals(ToolConstants.FIELD_PARAM_NOVA))
         paramStr = getField(nova, currSerial, true);
      else if (novaType.equals(ToolConstants.PROMPT_PARAM_NOVA))
         paramStr = getPrompt(nova);

      assert paramStr != null : "paramStr must not be null!";
      return paramStr;
   }
   
   
   /**
    * Get the properties belonging to this tool.
    *
    * @return a <code>Map</code> of the properties of this tool.
    */
   protected Map getPropsMap() {
      return _propsMap;
   }
}
