/*
 * Takes batches of serialized tool definitions, parses each one into a Nova tree with the shared
 * parser, normalizes its acl, target and text properties, serializes it again with a
 * WAVEDataStorer, then adds it to or removes it from the ToolTable. Tool existence is checked
 * through ServerToolStoreManager, and acl names are checked against the groups that ACLManager
 * currently reports. Each public method collects failures as "\nCannot <op> tool <name> -
 * <reason>" lines in a StringBuffer. When any failure occurs, the method logs them and prefixes
 * "Error". The deprecation warning is always appended, so the returned text is never empty.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

/**
 * This class provides backwards compatibility with the older WAAPI methods
 * used to handle manipulation of tools.
 */
@Deprecated
public class ToolWAAPICompatibilityHandler {

    /**
     * Receives every addition, deletion and restoration made by this handler, while the existence
     * checks in isToolExists and getToolDescription query ServerToolStoreManager instead.
     */
    private ToolTable _toolTable = null;

    /**
     * Source of the currently defined group names, read again on each aclExists call so groups
     * added after construction are seen.
     */
    private ACLManager _acl = null;

    /**
     * One parser instance is reused for every entry of every call on this handler.
     */
    private WAVEDataParser _wdp = new WAVEDataParser();

    @Deprecated
    public ToolWAAPICompatibilityHandler() {
        _toolTable = new ToolTable();
        _acl = ACLManager.getInstance();
    }

    // -------------------------- create tool ---------------------
    /**
     * createTool
     * @deprecated See the administration guide for its replacement.
     */
    @Deprecated
    public String createTool(Vector tooldata) 
    {
	// The count logged here is the number of entries submitted, not the number that succeed.
	Utility.debug(2, "ToolWAAPICompatibilityHandler.createTool() Creating Tool(s): " + tooldata.size());

        WAVEDataStorer ws = new WAVEDataStorer();
        Nova nova = null;
        String data = null;
        String toolName = "";
        String acls = "";
        String target = "";
        String toolType = "";
        StringBuffer sb = new StringBuffer();

        // Only ToolCorruptException and IOException are caught per entry, so any other failure
        // (parse error, missing property, non-String entry) lands in the outer catches and ends
        // the loop, leaving later entries unprocessed.
        try {
            for (int j = 0; j < tooldata.size(); j++) {

                try {
                    // Each element must be a String, otherwise the ClassCastException is caught by
                    // the outer Exception handler and stops the batch.
                    data = (String) tooldata.get(j);
                    nova = _wdp.parseString(data);
                    // need to set the nova type to "tool"
                    nova.setType("tool");
		    Utility.debug(5,"ToolWAAPICompatibilityHandler:createTool: Getting tool name.");
                    toolName = (String) nova.getProperty("name");
                    Utility.debug(5,"ToolWAAPICompatibilityHandler:createTool: Tool name is: " + toolName);
                    // Read before any checks, so a definition without an acl property stops the
                    // batch through the outer NoSuchItemException catch.
                    acls = (String) nova.getProperty("acl");

                    // Work around tools with spaces in the acl.
                    if (acls.indexOf(32) != -1) {
                        // Trims the parts of the comma list that contain a space and writes the
                        // result back, so the stored definition and the aclExists check see the
                        // same list.
                        acls = removeSpace(acls);
                        nova.setProperty("acl", acls);
                    }

                    // Works out the tool type and based on this does a
                    // specfic check on the target property.
                    toolType = nova.getNovaAt(0).getType();

                    // Only tools whose first child has type "execute" have their target resolved.
                    // Command and other tool types keep whatever target they carry.
                    if ("execute".equals(toolType)) {
                        target = (String) nova.getProperty("target");

                        try {
                            // checkTarget signals a missing or blank target with
                            // NoSuchItemException. Catching it here and continuing skips just this
                            // tool, whereas the outer catch of the same type would end the batch.
                            nova = checkTarget(nova, target);
                        } catch (NoSuchItemException ne) {
                            sb.append("\nCannot create tool " + toolName + " - " + ne.getMessage());
                            continue;
                        }
                    }

                    // The tree is serialized before the duplicate and acl checks, and this string
                    // is what gets stored.
                    data = ws.storeString(nova);

                    // Work around tools with spaces in the text.
                    if ("execute".equals(toolType) || "command".equals(toolType)) {

                        // When the serialized form contains ", $", the tree is serialized again
                        // after rmSpaceInText trims the first child's text entries, so the stored
                        // string is the trimmed one.
                        if (data.indexOf(", $") != -1) {
                            data = ws.storeString(rmSpaceInText(nova));
                        }
                    }

                    // A tool that already exists is reported and never overwritten here. Replacing
                    // it is the job of modifyTool or createOrReplaceTool.
                    if (isToolExists(toolName)) {

                        sb.append("\nCannot create tool " + toolName + " - already exists");
                    } else {
                        // The tool is only added if the acls are valid
                        if (aclExists(acls)) {
                            // Reached only when the name is new and every listed group exists or
                            // is "*".
                            _toolTable.addTool(data, false);
                        } else {
                            sb.append("\nCannot create tool " + toolName + " - group " + acls + " not valid");
                        }
                    }
                } catch (ToolCorruptException te) {
                    sb.append("\nCannot create tool " + toolName + " - " + te.getMessage());
                } catch (IOException te) {
                    sb.append("\nCannot create tool " + toolName + " - " + te.getMessage());
                }
            }
        } catch (NoSuchItemException ne) {
            sb.append("\nCannot create tool " + toolName + " - " + ne.getMessage());
        } catch (com.velvedex.ncoweb.nova.ParseException pe) {
            sb.append("\nCannot create tool " + toolName + " - " + pe.getMessage());
        } catch (Exception e) {
            sb.append("\nCannot create tool " + toolName + " - " + e.getMessage());
        }

        // For example, one failed entry yields "Error\nCannot create tool x - already exists"
        // followed by the line separator and the warning.
        if (sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb.insert(0, "Error");
        } else {
	    Utility.debug(2, "ToolWAAPICompatibilityHandler.createTool() Created Tool(s): " + tooldata.size());
	}
	
	// A line separator is added only when there are errors, so a fully successful call returns
	// just the warning sentence.
	if (sb.length() > 0)
	{
	    sb.append(System.getProperty("line.separator"));
	}
	
	// Appended in every case, including success, so callers cannot treat a non-empty result as
	// failure on its own.
	sb.append("WARNING: This method of tool creation has been deprecated. " +
		"See the administration guide for its replacement.");
        return sb.toString();
    }

    // -------------------------modify-tool-------------------------
    /**
     * modifyTool: modify tools
     * @deprecated See the administration guide for its replacement.
     */
    @Deprecated
    public String modifyTool(Vector tooldata) 
    {
	Utility.debug(2, "ToolWAAPICompatibilityHandler.modifyTool() Modifying Tool(s): " + tooldata.size());

	WAVEDataStorer ws = new WAVEDataStorer();
        Nova nova = null;
        String data = null;
        String toolName = "";
        String acls = "";
        String target = "";
        StringBuffer sb = new StringBuffer();
        String toolType = "";

        try {
            for (int j = 0; j < tooldata.size(); j++) {

                try {
                    data = (String) tooldata.get(j);
                    nova = _wdp.parseString(data);
                    // need to set the nova type to "tool"
                    nova.setType("tool");
                    toolName = (String) nova.getProperty("name");

                    // Existence is checked before the acl is read, so a missing tool is reported
                    // without needing a valid acl property.
                    if (!isToolExists(toolName)) {
                        sb.append("\nCannot modify tool " + toolName + " - does not exist");
                    } else {
                        acls = (String) nova.getProperty("acl");

                        // Work around tools with spaces in the acl.
                        if (acls.indexOf(32) != -1) {
                            acls = removeSpace(acls);
                            nova.setProperty("acl", acls);
                        }

                        // Works out the tool type and based on this does a
                        // specfic check on the target property.
                        toolType = nova.getNovaAt(0).getType();

                        // Same target handling as createTool, except the target property is read
                        // inside the try, so a missing top-level target skips only this tool.
                        if ("execute".equals(toolType)) {

                            try {
                                target = (String) nova.getProperty("target");
                                nova = checkTarget(nova, target);
                            } catch (NoSuchItemException ne) {
                                sb.append("\nCannot modify tool " + toolName + " - " + ne.getMessage());
                                continue;
                            }
                        }

                        // Serialized with the normalized acl and resolved target. The ", $" check
                        // below may replace it with a text-trimmed version.
                        data = ws.storeString(nova);

                        // Work around tools with spaces in the text.
                        if ("execute".equals(toolType) || "command".equals(toolType)) {

                            if (data.indexOf(", $") != -1) {
                                data = ws.storeString(rmSpaceInText(nova));
                            }
                        }
                        // in modify, the tool is only updated if the acls are
                        // valid
                        if (aclExists(acls)) {
                            // The modified definition is stored with the same addTool call that
                            // createTool uses. A rejected acl leaves the existing tool untouched.
                            _toolTable.addTool(data, false);
                        } else {
                            sb.append("\nCannot modify tool " + toolName + " - group " + acls + " not valid");
                        }
                    }
                } catch (ToolCorruptException te) {
                    sb.append("\nCannot modify tool " + toolName + " - " + te.getMessage());
                } catch (IOException te) {
                    sb.append("\nCannot modify tool " + toolName + " - " + te.getMessage());
                }
            }
        } catch (NoSuchItemException ne) {
            sb.append("\nCannot modify tool " + toolName + " - " + ne.getMessage());
        } catch (com.velvedex.ncoweb.nova.ParseException pe) {
            sb.append("\nCannot modify tool " + toolName + " - " + pe.getMessage());
        } catch (Exception e) {
            sb.append("\nCannot modify tool " + toolName + " - " + e.getMessage());
        }

        // Same error aggregation and result format as createTool.
        if (sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb.insert(0, "Error");
        } else {
	    Utility.debug(2, "ToolWAAPICompatibilityHandler.modifyTool() Modified Tool(s): " + tooldata.size());
	}
	
	if (sb.length() > 0)
	{
	    sb.append(System.getProperty("line.separator"));
	}
	
	sb.append("WARNING: This method of tool modification has been deprecated. " +
		"See the administration guide for its replacement.");
	
        return sb.toString();
    }

    // -----------------------------delete-tool--------------------------
    /**
     * @deprecated See the administration guide for its replacement.
     */
    @Deprecated
    public String deleteTool(Vector tooldata) 
    {
	// Only the name property of each entry is used. The rest of the definition is parsed but
	// ignored.
	Utility.debug(2, "ToolWAAPICompatibilityHandler.deleteTool() Deleting Tool(s): " + tooldata.size());

        Nova nova = null;
        String data = null;
        String toolName = "";
        StringBuffer sb = new StringBuffer();

        try 
	{
            // There is no per-entry try here, so a parse error or missing name stops the remaining
            // deletions. Exceptions other than the two caught below propagate to the caller.
            for (int j = 0; j < tooldata.size(); j++) 
	    {
                data = (String) tooldata.get(j);
                nova = _wdp.parseString(data);
                toolName = (String) nova.getProperty("name");
		Utility.debug(5,"ToolWAAPICompatibilityHandler:deleteTool: Tool name is: " + toolName);

                if (isToolExists(toolName)) 
		{
                    // Deletion is attempted only for names that ServerToolStoreManager reports as
                    // existing. Unknown names are reported as failures instead.
                    _toolTable.doDeleteTool(toolName);
                } 
		else 
		{
                    sb.append("\nCannot delete tool " + toolName + " - does not exist");
                }
            }
        } 
	catch (NoSuchItemException ne) 
	{
            sb.append("\nCannot delete tool " + toolName + " - " + ne.getMessage());
        } 
	catch (com.velvedex.ncoweb.nova.ParseException pe) 
	{
            sb.append("\nCannot delete tool " + toolName + " - " + pe.getMessage());
        }

        // Same error aggregation and result format as the other operations.
        if (sb.length() != 0) 
	{
            LogFile.println("WAAPI: " + sb.toString());
            sb.insert(0, "Error");
        } 
	else 
	{
	    Utility.debug(2, "ToolWAAPICompatibilityHandler.deleteTool() Deleted Tool(s): " + tooldata.size());
	}

	if (sb.length() > 0)
	{
	    sb.append(System.getProperty("line.separator"));
	}
	
	sb.append("WARNING: This method of tool deletion has been deprecated. " +
		"See the administration guide for its replacement.");
	
        return sb.toString();
    }

    /**
     * Create or replace a Tool. If the tool already exists on the system, it
     * is replaced.
     * 
     * @deprecated See the administration guide for its replacement.
     */
    @Deprecated
    public String createOrReplaceTool(Vector tooldata) 
    {
	// Order per entry: validate name, normalize and check acl, resolve target, serialize, delete
	// any existing tool, add the new one. The acl is checked before the old tool is removed, so an
	// invalid group never deletes anything.
	Utility.debug(2, "ToolWAAPICompatibilityHandler.createOrReplaceTool() Creating or replacing Tool(s): " + tooldata.size());

        WAVEDataStorer ws = new WAVEDataStorer();
        Nova nova = null;
        String data = null;
        String toolName = "";
        String acls = "";
        String target = "";
        String toolType = "";
        ToolDescription oldToolDescription = null;
        StringBuffer sb = new StringBuffer();

        try 
	{
            for (int j = 0; j < tooldata.size(); j++) 
	    {
                try 
		{
                    // Reset each iteration so that a failure on this entry never restores the
                    // previous entry's tool description.
                    oldToolDescription = null;
                    data = (String) tooldata.get(j);
                    nova = _wdp.parseString(data);
                    // need to set the nova type to "tool"
                    nova.setType("tool");

		    Utility.debug(5,"ToolWAAPICompatibilityHandler:createOrReplaceTool: Getting tool name.");
                    toolName = (String) nova.getProperty("name");
		    Utility.debug(5,"ToolWAAPICompatibilityHandler:createOrReplaceTool: Tool name is: " + toolName);

                    // Only this operation validates the name with Utility.validateNameString.
                    // createTool and modifyTool store names without this check.
                    if (!Utility.validateNameString(toolName)) 
		    {
                        sb.append("\nCannot createOrReplace tool " + toolName + " - tool name is invalid");
			
                    } 
		    else 
		    {
                        acls = (String) nova.getProperty("acl");

                        // Work around tools with spaces in the acl.
                        if (acls.indexOf(32) != -1) {
                            acls = removeSpace(acls);
                            nova.setProperty("acl", acls);
                        }

			// As in the create and modify methods, spaces are removed before the acl list is
			// validated.
			if (!aclExists(acls)) 
			{
                            sb.append("\nCannot createOrReplace tool " + toolName + " - group " + acls + " not valid");
                        } 
			else 
			{
                            // If the tool is valid, do something with it.
                            // Works out the tool type and based on this does a
                            // specfic check on the target property.
                            toolType = nova.getNovaAt(0).getType();

                            if ("execute".equals(toolType)) 
			    {
                                target = (String) nova.getProperty("target");

                                try 
				{
                                    nova = checkTarget(nova, target);
                                } 
				catch (NoSuchItemException ne) 
				{
                                    sb.append("\nCannot createOrReplace tool " + toolName + " - " + ne.getMessage());
                                    // Skipping here happens before the old tool is deleted, so no
                                    // restoration is needed.
                                    continue;
                                }
                            }

                            // Serialization and the ", $" text trimming happen before the existing
                            // tool is removed, so those steps cannot leave the tool missing.
                            data = ws.storeString(nova);

                            // Work around tools with spaces in the text.
                            if ("execute".equals(toolType) || "command".equals(toolType)) 
			    {
                                if (data.indexOf(", $") != -1) 
				{
                                    data = ws.storeString(rmSpaceInText(nova));
                                }
                            }

                            // Keep the definition of the tool to be replaced
                            // so it can be restored on failure
                            if (isToolExists(toolName)) 
			    {
                                // The old definition is captured before deletion.
                                // getToolDescription returns null if the transformation fails.
                                oldToolDescription = getToolDescription(toolName);
                                // The old tool is deleted first and the new definition added
                                // afterwards, so a failing addTool would leave no tool unless it
                                // is restored.
                                _toolTable.doDeleteTool(toolName);
                            }

                            // Shared by both paths: a new tool is added directly, and a
                            // replacement is added after its predecessor's deletion.
                            _toolTable.addTool(data, false);
                        }
                    }

                    // If the tool is added, no need to restore. In all other
                    // cases the old tool will require restoration after
                    // error-ing.
                } 
		catch (ToolCorruptException te) 
		{
                    sb.append("\nCannot createOrReplace tool " + toolName + " - " + te.getMessage());
                    // oldToolDescription is still null when no previous tool had been deleted for
                    // this entry.
                    restoreTool(toolName, oldToolDescription);
                } 
		catch (IOException te) 
		{
                    sb.append("\nCannot createOrReplace tool " + toolName + " - " + te.getMessage());
                    restoreTool(toolName, oldToolDescription);
                }
            }
        } 
	catch (NoSuchItemException ne) 
	{
            sb.append("\nCannot createOrReplace tool " + toolName + " - " + ne.getMessage());
        } 
	catch (com.velvedex.ncoweb.nova.ParseException pe) 
	{
            sb.append("\nCannot createOrReplace tool " + toolName + " - " + pe.getMessage());
        } 
	catch (Exception e) 
	{
            sb.append("\nCannot createOrReplace tool " + toolName + " - " + e.getMessage());
        }

        // Same error aggregation and result format as the other operations.
        if (sb.length() != 0) 
	{
            LogFile.println("WAAPI: " + sb.toString());
            sb.insert(0, "Error");
        } 
	else 
	{
	    Utility.debug(2, "ToolWAAPICompatibilityHandler.createOrReplaceTool() Created or replaced Tool(s): " + tooldata.size());
	}

	if (sb.length() > 0)
	{
	    sb.append(System.getProperty("line.separator"));
	}
	sb.append("WARNING: This method of tool creation/modification has been deprecated. " +
		"See the administration guide for its replacement.");
	
        return sb.toString();
    }

    /**
     * In cases where an exception arises during the _toolTable.addTool() in an
     * operation, it is only applicable to replace the tool when it existed
     * previously.
     */
    private void restoreTool(String name, ToolDescription description) {
        // Puts the saved description back under its name through doAddTool, which takes a
        // ToolDescription instead of the serialized string that addTool takes.
        _toolTable.doAddTool(name, description);
    }

    /**
     * Retrieves the ToolDescripion for toolName.
     * 
     * @throws NoSuchToolException
     *             if no name is given or no such tool is defined
     */
    private ToolDescription getToolDescription(String toolName) throws NoSuchToolException {
        
        // Null and empty names are rejected before any lookup in the tool store.
        if(toolName == null || toolName.length() == 0){
            throw new NoSuchToolException("No Name Specified");
        }
        
        // The stored tool is read from ServerToolStoreManager, the same store that isToolExists
        // queries.
        NCWTool tool = ServerToolStoreManager.getInstance().getTool(toolName);
        
        // A name that passed isToolExists can still end up here if the tool disappears between the
        // two calls.
        if(tool == null){
            throw new NoSuchToolException("No Tool Definition found");
        }
        
        ToolDescription description = null;
        ToolTransformer _toolTransformer = new ToolTransformer();
        
        try {
            // Any transformation failure is only printed, so the method returns null instead of
            // throwing.
            description = _toolTransformer.transformNCWTool(tool);
        } catch(Exception e){
            Utility.printStackTrace(e);
        }
        return description;
    }

    private String removeSpace(String input) {
        // Splits the comma list, trims each part that contains a space (char 32), and rejoins the
        // parts with commas. For example, if the parts are "admin" and " ops ", the result is
        // "admin,ops".
        final String[] parts = Utility.listToStrings(input, ",");
        final StringBuffer s = new StringBuffer();

        for (int j = 0; j < parts.length; j++) {

            if (parts[j].indexOf(32) != -1) {
                parts[j] = parts[j].trim();
            }

            s.append(parts[j] + ",");
        }

        // Every part is followed by a comma, so cutting the last character removes the trailing
        // one.
        return (s.toString().substring(0, s.length() - 1));
    }

    /**
     * Removes spaces around the entries of the "text" property of the first
     * execute or command child.
     * 
     * @param nova
     * @return nova
     */
    private Nova rmSpaceInText(final Nova nova) throws NoSuchItemException {
        // Only the first child is examined. The callers use the same child, via getNovaAt(0), to
        // decide the tool type.
        final Enumeration children = nova.getNova();

        if (children.hasMoreElements()) {
            String type;
            String text;

            final Nova exe = (Nova) children.nextElement();
            type = exe.getType();

            // Other child types are left untouched, and the tree is returned either way so the
            // caller can serialize it directly.
            if (type.equals("execute") || type.equals("command")) {
                text = (String) exe.getProperty("text");
                text = removeSpace(text);
                exe.setProperty("text", text);
            }
        }

        return nova;
    }

    /**
     * @return a nova with a processed target
     */
    private Nova checkTarget(final Nova nova, String target) throws NoSuchItemException {
        // The first child is expected to be the execute node whose type the callers checked.
        final Enumeration children = nova.getNova();
        final Nova exe = (Nova) children.nextElement();

        // The exact value "New_Window" is translated to "_blank" on the child, and the child is
        // stored back at index 0.
        if (target.equals("New_Window")) {
            target = "_blank";
            exe.setProperty("target", target);
            nova.setNovaAt(0, exe);
        }
        else {
            String text = "";

            try {
                // Otherwise the child's own target property decides the result. A missing property
                // is rethrown with a uniform message.
                text = (String) exe.getProperty("target");
            } catch (NoSuchItemException ne) {
                throw new NoSuchItemException("No target for specific window.");
            }

            // A target that is empty or whitespace-only is rejected the same way, and callers skip
            // the tool on this exception.
            if (text.trim().equals("")) {
                throw new NoSuchItemException("No target for specific window.");
            }

            target = text;
        }

        // The top-level target is overwritten with the resolved value, so the child and the tool
        // end up with the same target.
        nova.setProperty("target", target);

        return nova;
    }

    private boolean isToolExists(String toolName) {
        // Looks the name up in the server tool store, not in _toolTable.
        return ServerToolStoreManager.getInstance().toolExists(toolName);
    }

    private boolean aclExists(String acls) {

	// A set of the current group names is built on every call, so each lookup in the loop below
	// does not scan the whole array.
	String[] currentAcls = _acl.getAcls();
	Collection currentAclsColl = new HashSet(currentAcls.length);
	
	for (int i = 0; i < currentAcls.length; i++)
	{
	    currentAclsColl.add(currentAcls[i]);
	}
	
        // Every listed name must be a current group or "*". For example, with groups {admin, ops},
        // "admin,*" passes, while "admin,guest" fails at "guest".
        String[] aclsToCheck = Utility.listToStrings(acls, ",");

        for (int i = 0; i < aclsToCheck.length; i++) {
	    // "*" is always accepted
	    if (!currentAclsColl.contains(aclsToCheck[i]) && 
		    !"*".equals(aclsToCheck[i])) {
		// Returns at the first unknown group, so the error message reports the whole list rather
		// than the group that failed.
		return false;
	    } 
        } 
	
	return true;
    }
    
}
