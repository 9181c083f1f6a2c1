package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Map;

/**
  * This class defines a Tool that consists of a list of text and
  * tool parameters whose output is shown to the user by adding it to
  * the text of a journal in the ObjectServer.
  *
  * This type of Tool is considered to be synchronous in nature, since
  * the result is part of the normal UI operation.
  */
class JournalTool extends AbstractTool
     implements SynchronousTool {

    /**
     * Constructor for JournalTool.
     *
     * @param propsMap A Map of simple properties related to this JournalTool object.
     * @param varsMap  A Map of parameter objects representing the variable parameters.
     * @param fieldsMap  A Map of parameter objects representing the field parameters.
     * @param promptsMap  A Map of parameter objects representing the prompt parameters.
     */
    JournalTool(Map propsMap,
         Map varsMap,
         Map fieldsMap,
         Map promptsMap) {

         // all these maps must be non-null
         assert (propsMap != null &&
                 varsMap != null &&
                 fieldsMap != null &&
                 promptsMap != null) :
                 "Constructor parameters must not be null!";

         // "foreach", "url" and "structure" are read later; "structure" must hold the Nova that
         // constructCmd walks.
         assert(propsMap.containsKey("foreach") &&
                     propsMap.containsKey("url") &&
                     propsMap.containsKey("structure") ) :
                     "Missing property(s) in JournalTool!";

         _propsMap = propsMap;
         _varsMap = varsMap;
         _fieldsMap = fieldsMap;
         _promptsMap = promptsMap;
    }

    /**
     * Returns a Map of Nova objects each of which contains a command
     * string constructed from the static text and the parameter
     * substitutions defined for this Tool object.
     * <p />
     * Parameter substitution is achieved by substituting the
     * selected ObjectServer attribute name elements for their
     * current value in that row.
     * <p />
     * The Nova objects returned are of the following form:
     * <pre>
     * &lt;row serial=&#034;...&#034;&gt;
     *     &lt;journal&gt;
     *         &lt;text value=&#034;...&#034; /&gt;
     *     &lt;/journal&gt;
     * &lt;/row&gt;
     * </pre>
     *
     * @return A Map of serial to Nova objects each of the above type
     *  representing the journal entry command strings to insert into
     *  the XML document of this Tool.
     */
    public Map partialExecute() {
        // Runs on the caller's thread and only builds row Novas; nothing is sent from here.
        Map rowsMap = constructCmd();
        assert(rowsMap!=null);
        return rowsMap;
    }

    /**
     * Not supported; this tool should only be used through
     * partialExecute.
     *
     */
    public void execute() {
        // Both execute and run throw, so this tool cannot be started on a thread like the
        // asynchronous tools.
        throw new RuntimeException ("JournalTool::execute - you shouldn't be calling this method!");
    }

    /** For AbstractTool. */
    public void run() {
        throw new RuntimeException ("JournalTool::execute - you shouldn't be calling this method!");
    }

    /** For AbstractTool */
    protected Map constructCmd()
    {
        // The result is keyed by serial, so a repeated serial keeps only its last row Nova.
        Nova structNova = (Nova) _propsMap.get("structure");
        assert structNova != null : "structNova must not be null!";
        Map cmdMap = new HashMap();
        String serials[] = getSerials();

        try
        {
            // every serial represents an ObjectServer row whose text in all attributes must be extracted
            for (int i = 0; i < serials.length; i++)
            {
                String serial = serials[i];
                StringBuffer cmdStr =  new StringBuffer();
                // iterate through all the Nova object within structNova
                for (int j=0; j<structNova.getNovaCount(); j++)
                {
                    Nova nova = structNova.getNovaAt(j);
                    cmdStr.append(getCmdPart(nova, serial));
                }

                Nova rowNova = createRowExecNova(cmdStr.toString(), serial);
                cmdMap.put(serial,rowNova);
            }
        }
        catch (NoSuchItemException nsie)
        {
            // A missing item stops the remaining serials; the rows built so far are still
            // returned.
            Utility.printStackTrace(nsie);
        }
        return cmdMap;
    }

    /**
     * Creates the class specific portion of a <row> Nova.
     *
     * @param cmdStr The command to make a journal entry with.
     * @param serial Used to determine the alerts.status that needs to
     *  be updates.
     * @return The full <row> Nova object.
     */
    private Nova createRowExecNova(String cmdStr, String serial) {
        assert (cmdStr != null &&
                serial != null) :
                "cmdStr and serial must not be null!";

        // For serial S and text T this builds a row with serial S holding a journal holding a text
        // with value T.
        Nova rowNova = new Nova("row");

        rowNova.setProperty("serial",serial);

        Nova journalNova = new Nova("journal");

        Nova textNova = new Nova("text");

        textNova.setProperty("value",cmdStr);

        journalNova.addNova(textNova);

        rowNova.addNova(journalNova);

        return rowNova;
    }


    private String getCmdPart(Nova nova, String currSerial) throws NoSuchItemException
    {
        // the type of nova should be text, variable, field or prompt
        String novaType = nova.getType();
        String paramStr = "";
        if (novaType.equals("text"))
            paramStr = getText(nova);
        else if (novaType.equals("variable"))
            paramStr = getVar(nova);
        else if (novaType.equals("field"))
            paramStr = getField(nova, currSerial, true);
        else if (novaType.equals("prompt"))
            paramStr = getPrompt(nova);

        // Unknown types give "", so this fails only if one of the getters returns null.
        assert paramStr != null : "paramStr must not be null!";

        return paramStr;
    }

     protected Map getPropsMap()
     {
         return _propsMap;
     }

   }
