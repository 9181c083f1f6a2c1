/*
 * Checks fields of a tool definition and returns a ValidationResult with a message key and
 * optional arguments, or ValidationResult.NO_ERROR. Existence checks query the
 * ServerToolStoreManager singleton. The group and class checks compare input against current lists
 * fetched from ToolEditorDataManager on every call. The SQL check runs WaveToolTokeniser over the
 * text. No state is kept between calls.
 */
package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.ncw.utility.NameValueStringPair;
import com.velvedex.wave.tools.TokenMgrError;
import com.velvedex.wave.tools.ToolCorruptException;
import com.velvedex.wave.tools.WaveToolTokeniser;
import com.velvedex.wave.utility.Utility;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Handles validation of tool data
 */
public class ToolValidator {
    /**
     * Validate whether the given tool is a duplicate
     * @param toolName the tool to check
     * @return the result of validation
     */
    public ValidationResult checkDuplicateTool(String toolName) {
        // This is the inverse of checkToolExists: it fails when the name is already in the tool
        // store.
        if (ServerToolStoreManager.getInstance().toolExists(toolName)) {
            return new ValidationResult("error.tool.duplicate", null);
        } else {
            return ValidationResult.NO_ERROR;
        }
    }

    public ValidationResult checkToolExists(String toolName) {
    	if (!ServerToolStoreManager.getInstance().toolExists(toolName)) {
            return new ValidationResult("error.tool.notexist", null);
    	} else {
            return ValidationResult.NO_ERROR;
    	}
	}

	public ValidationResult checkToolName(String toolName) {
        if (Utility.isEmpty(toolName)) {
            return new ValidationResult("error.toolname.empty", null);
        } else if (!Utility.validateNameString(toolName)) {
        	return new ValidationResult("error.toolname.invalidchar", null);
        } else {
            return ValidationResult.NO_ERROR;
        }
    }

    public ValidationResult checkGroups(Collection groups) {
        // Fetched fresh on every call so that group changes are seen. The list is copied into a
        // HashSet so each lookup below is a hash probe rather than a list scan.
        List currentGroups = ToolEditorDataManager.getInstance().getAllGroups();
        Collection currentGroupsColl = new HashSet(currentGroups.size());
        for (Iterator currGroupsIt = currentGroups.iterator(); currGroupsIt.hasNext();) {
        	currentGroupsColl.add(currGroupsIt.next());
        }

        StringBuffer invalidGroups = new StringBuffer();
        // Every element must be a String, or the cast throws ClassCastException. Every unknown
        // group is collected, not just the first, and a repeated unknown group is listed twice.
        for(Iterator groupsIt = groups.iterator(); groupsIt.hasNext();) {
        	String group = (String) groupsIt.next();

        	if (!currentGroupsColl.contains(group)) {
        		invalidGroups.append(group).append(", ");
        	}
        }

        if (invalidGroups.length() > 0) {
            // Trims the trailing separator: with unknown groups "a" and "b" the buffer is "a, b, "
            // and the argument becomes "a, b". An empty input collection always passes.
            return new ValidationResult("error.groups.invalid",
            		new String[] { invalidGroups.substring(0, invalidGroups.length() - 2) });
        } else {
        	return ValidationResult.NO_ERROR;
        }
    }

    public ValidationResult checkClasses(Collection classes) {
    	List currentClasses = ToolEditorDataManager.getInstance().getAllClasses();

    	Collection currentClassesColl = new HashSet(currentClasses.size());
        for (Iterator currClassesIt = currentClasses.iterator(); currClassesIt.hasNext();) {
        	// The set holds each conversion's value string, not its name, so submitted classes
        	// must be values such as "3".
        	currentClassesColl.add((((NameValueStringPair) currClassesIt.next()).getValue()));
        }

        StringBuffer invalidClasses = new StringBuffer();
        for(Iterator classesIt = classes.iterator(); classesIt.hasNext();) {
        	String clazz = (String) classesIt.next();
			if (!currentClassesColl.contains(clazz)) {
				invalidClasses.append(clazz).append(", ");
			}
        }

        if (invalidClasses.length() > 0) {
            // Built the same way as the groups message: every unknown class is listed and the
            // final ", " is removed.
            return new ValidationResult("error.classes.invalid",
                    new String[] { invalidClasses.substring(0, invalidClasses.length() - 2) });
        } else {
        	return ValidationResult.NO_ERROR;
        }
    }

    public ValidationResult checkSqlCmd(String sqlCmd) {
        if (Utility.isEmpty(sqlCmd)) {
            return new ValidationResult("error.sqlcmd.empty", null);
        }
        // Try to parse the SQL command string
        try {
            // Only whether tokenising succeeds matters; the tokenised result is discarded. Both
            // failure types below map to the same invalid key, and the detail goes only to the
            // level-1 debug log. Other exceptions propagate to the caller.
            WaveToolTokeniser parser = new WaveToolTokeniser(sqlCmd);
            parser.getTokenisedSql();

        } catch(TokenMgrError tme) {
            Utility.debug(1, "ToolValidator.checkSqlCmd() TokenMgrError: " + tme.getMessage());
            return new ValidationResult("error.sqlcmd.invalid", null);
        } catch (ToolCorruptException tce) {
            Utility.debug(1, "ToolValidator.checkSqlCmd() ToolCorruptException: " + tce.getMessage());
            return new ValidationResult("error.sqlcmd.invalid", null);
        }
        return ValidationResult.NO_ERROR;
    }

    public ValidationResult checkJournalEntry(String jrnlEntry) {
        // Only null is rejected, so an empty string passes here, unlike the text checks that use
        // Utility.isEmpty.
        if (jrnlEntry == null) {
            return new ValidationResult("error.journalentry.empty", null);
        } else {
            return ValidationResult.NO_ERROR;
        }
    }

    public ValidationResult checkCgiUrl(String cgiUrl) {
        if (Utility.isEmpty(cgiUrl)) {
            return new ValidationResult("error.cgiurl.empty", null);
        } else {
            return ValidationResult.NO_ERROR;
        }    }

    public ValidationResult checkExecCmd(String execCmd) {
        if (Utility.isEmpty(execCmd)) {
            return new ValidationResult("error.execcmd.empty", null);
        } else {
            return ValidationResult.NO_ERROR;
        }
    }

    /**
     * Checks whether the given script is empty or not.
     *
     * @param script the script to be checked.
     */
    public ValidationResult checkScriptCmd (String script)
    {
        if (Utility.isEmpty(script)) {
            return new ValidationResult("error.scriptcmd.empty", null);
        } else {
            return ValidationResult.NO_ERROR;
        }
    }

}
