/*
 * Turns a compound tool Nova into a CompoundTool: the Nova's "name" property names the compound
 * tool, each child of type "access" becomes its access criteria, and every other child is
 * converted by a converter chosen from the child's type and added as a tool. An unknown child type
 * aborts the whole conversion with BadToolTypeException.
 */
package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.utility.ClientLogger;

public class ToolFormatConverter {

    /////////////////////////////////////////////////////////////////
    /////////////////         PUBLIC METHODS        /////////////////
    /////////////////////////////////////////////////////////////////


    public CompoundTool convertTool(Nova cmpdToolNova) throws BadToolTypeException, ToolCorruptException{
        assert cmpdToolNova != null : "cmpdToolNova must not be null!";

        CompoundTool cmpdTool = null;
        try{
            cmpdTool = createCmpdTool(cmpdToolNova);
            // Children are handled in their Nova order. Exceptions from choosing a converter or
            // from converting pass out unchanged, so no partly built tool is returned.
            for(int i = 0; i < cmpdToolNova.getNovaCount(); i++){
                Nova toolNova = cmpdToolNova.getNovaAt(i);
                if("access".equals(toolNova.getType())){
                    cmpdTool.setAccessCriteria(new AccessCriteria(toolNova));
                }else{
                    ToolConverter toolConverter = createToolConverter(toolNova);
                    Tool tool = toolConverter.convertTool(toolNova);
                    boolean putSuccess = cmpdTool.putTool(tool);
                    // putTool is expected to accept every converted tool; the result is checked
                    // only when assertions are enabled.
                    assert putSuccess : "putTool must return true!";
                } // end else
            } // end for
        }catch(BadToolTypeException btte){
            throw btte;
        }catch(ToolCorruptException tce){
            throw tce;
        } // end catch

        return cmpdTool;
    } // end convertTool()


    /////////////////////////////////////////////////////////////////
    /////////////////       PROTECTED METHODS       /////////////////
    /////////////////////////////////////////////////////////////////

    protected CompoundTool createCmpdTool(Nova cmpdToolNova) {
        assert cmpdToolNova != null : "cmpdToolNova must not be null!";

        CompoundTool cmpdTool = null;
        try {
            // The name is read as a String; when the Nova has no "name", the NoSuchItemException
            // is logged and null is returned instead of a compound tool.
            cmpdTool = new CompoundToolImpl((String) cmpdToolNova.getProperty("name"));
        } catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);
        } // end catch

        return cmpdTool;
    } // end createCmpdTool()


    /////////////////////////////////////////////////////////////////
    /////////////////        PRIVATE METHODS        /////////////////
    /////////////////////////////////////////////////////////////////


    private ToolConverter createToolConverter(Nova toolNova) throws BadToolTypeException{
        assert toolNova != null : "toolNova must not be null!";

        ToolConverter toolConverter = null;

        // The match is exact and case-sensitive against "sql", "journal", "cgiurl", "cmdline" and
        // "script". For example, "SQL" throws BadToolTypeException with the message "Invalid tool
        // type: SQL". Each child gets a new converter.
        String toolType = toolNova.getType();
        if(toolType.equals("sql")) {
            toolConverter = new SqlToolConverter();
        }else if(toolType.equals("journal")){
            toolConverter = new JournalToolConverter();
        }else if(toolType.equals("cgiurl")){
            toolConverter = new CgiUrlToolConverter();
        }else if(toolType.equals("cmdline")){
            toolConverter = new CmdLineToolConverter();
        }else if(toolType.equals("script")){
            toolConverter = new ScriptToolConverter();
        }else{
            throw new BadToolTypeException("Invalid tool type: " + toolType);
        }// end else

        return toolConverter;
    } // end createToolConverter()

} // end Class ToolFormatConverter
