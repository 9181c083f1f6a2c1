/*
 * Holds the editable state of one tool as bean-style getters and setters, grouped by section:
 * journal, SQL commands, name and type, CGI, per-platform exec commands, script, access classes
 * and access groups. Several sections pair their text with an ExecForEach flag. The list sections
 * each keep an available collection and a selected collection, plus a Hilited array for each.
 * ToolEditorDataManager returns instances of this from getTool and takes them back in saveTool and
 * renameTool, converting them to and from the stored tool form.
 */
package com.velvedex.ncw.tooleditor.admin;

import java.util.Collection;

/**
 * Data holder for Nova tool definition
 */
public interface ToolDefinition {

	/* Journal section */
	public abstract String getJrnlEntry();

	/**
	 * ToolValidator.checkJournalEntry rejects only null, so an empty entry passes that check.
	 */
	public abstract void setJrnlEntry(String entry);

	public abstract boolean isJrnlExecForEach();

	public abstract void setJrnlExecForEach(boolean forEach);

	/* SQL command section */
	public abstract String getSqlCommands();

	/**
	 * ToolValidator.checkSqlCmd needs non-empty text that WaveToolTokeniser can tokenise.
	 */
	public abstract void setSqlCommands(String cmds);

	public abstract boolean isSqlExecForEach();

	public abstract void setSqlExecForEach(boolean forEach);

	/* Main tool definition */
	public abstract String getNameField();

	public abstract void setNameField(String name);

	/**
	 * The original name of this tool if the name is being changed
	 */
	public abstract String getNameFieldOrig();

	/**
	 * ToolEditorDataManager.renameTool throws when this is null, empty or not an existing tool
	 * name, so it must be set before renaming.
	 */
	public abstract void setNameFieldOrig(String name);

	public abstract String getTypeField();

	public abstract void setTypeField(String typeField);

	/**
	 * The collections here are raw, so the element type is not fixed by this interface.
	 */
	public abstract Collection getToolTypes();

	public abstract void setToolTypes(Collection types);

	/* CGI Section */
	public abstract String getCgiUrl();

	/**
	 * ToolValidator.checkCgiUrl rejects an empty URL.
	 */
	public abstract void setCgiUrl(String url);

	public abstract Collection getCgiFieldsAvail();

	public abstract void setCgiFieldsAvail(Collection fields);

	public abstract String[] getCgiFieldsAvailHilited();

	public abstract void setCgiFieldsAvailHilited(String[] fields);

	public abstract Collection getCgiFieldsSelected();

	public abstract void setCgiFieldsSelected(Collection fields);

	public abstract String[] getCgiFieldsSelHilited();

	public abstract void setCgiFieldsSelHilited(String[] fields);

	public abstract String getCgiMethod();

	public abstract void setCgiMethod(String method);

	public abstract String getCgiOpen();

	public abstract void setCgiOpen(String open);

	public abstract String getCgiSpecWinName();

	public abstract void setCgiSpecWinName(String name);

	public abstract boolean isCgiExecForEach();

	public abstract void setCgiExecForEach(boolean forEach);

	public abstract boolean isCgiWinForEach();

	public abstract void setCgiWinForEach(boolean forEach);

	/* Exec command section */
	public abstract String getCmdAixCmd();

	/**
	 * Each platform has its own command string and its own boolean Plaf flag, set independently of
	 * each other.
	 */
	public abstract void setCmdAixCmd(String cmd);

	public abstract boolean isCmdAixPlaf();

	public abstract void setCmdAixPlaf(boolean plaf);

	public abstract String getCmdHpuxCmd();

	public abstract void setCmdHpuxCmd(String cmd);

	public abstract boolean isCmdHpuxPlaf();

	public abstract void setCmdHpuxPlaf(boolean plaf);

	public abstract String getCmdLinCmd();

	public abstract void setCmdLinCmd(String cmd);

	public abstract boolean isCmdLinPlaf();

	public abstract void setCmdLinPlaf(boolean plaf);

	public abstract String getCmdSolCmd();

	public abstract void setCmdSolCmd(String cmd);

	public abstract boolean isCmdSolPlaf();

	public abstract void setCmdSolPlaf(boolean plaf);

	public abstract String getCmdWinCmd();

	public abstract void setCmdWinCmd(String cmd);

	public abstract boolean isCmdWinPlaf();

	public abstract void setCmdWinPlaf(boolean plaf);

	public abstract boolean isCmdExecForEach();

	public abstract void setCmdExecForEach(boolean forEach);

	/* Script */
	public abstract String getScriptCommands();

	/**
	 * ToolValidator.checkScriptCmd rejects empty script text.
	 */
	public abstract void setScriptCommands(String cmds);

	public abstract String getScriptLanguage();

	public abstract void setScriptLanguage(String language);

	public abstract boolean isScriptExecForEach();

	public abstract void setScriptExecForEach(boolean forEach);

	public abstract Collection getAccessClassesAvail();

	public abstract void setAccessClassesAvail(Collection classes);

	public abstract String[] getAccessClassesAvailHilited();

	public abstract void setAccessClassesAvailHilited(String[] hilited);

	public abstract Collection getAccessClassesSelected();

	/**
	 * ToolValidator.checkClasses expects String elements and compares them with conversion values,
	 * not names. For example, a conversion whose value is 3 is matched by "3".
	 */
	public abstract void setAccessClassesSelected(Collection classes);

	public abstract String[] getAccessClassesSelHilited();

	public abstract void setAccessClassesSelHilited(String[] hilited);

	/* Access Section */
	public abstract Collection getAccessGroupsAvail();

	public abstract void setAccessGroupsAvailHilited(String[] groupsAvailHilited);

	public abstract String[] getAccessGroupsAvailHilited();

	public abstract void setAccessGroupsAvail(Collection groups);

	public abstract Collection getAccessGroupsSelected();

	/**
	 * ToolValidator.checkGroups expects String elements equal to entries returned by
	 * NCWGroupManager.getGroups.
	 */
	public abstract void setAccessGroupsSelected(Collection groupsSelected);

	public abstract String[] getAccessGroupsSelHilited();

	public abstract void setAccessGroupsSelHilited(String[] selHilited);

}
