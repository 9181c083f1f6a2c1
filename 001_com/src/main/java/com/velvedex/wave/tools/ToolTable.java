package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;

/**
 * The tools of the deprecated "tools(" WAAPI format: each is read as a
 * ToolDescription and migrated into the tool store by ToolMigrationWorker.
 */
public class ToolTable
{
    /**
     * Adds (or replaces) the tool given as old format WAVE text.
     *
     * @param data the tool, e.g. tool(name="x",acl="*"){sql(text="...",foreach="true")}
     * @param notify kept for the old signature; the tool store tells the clients itself
     * @throws ToolCorruptException when the text is no tool
     * @throws IOException when the text cannot be read or the tool cannot be stored
     */
    public void addTool(String data, boolean notify) throws ToolCorruptException, IOException
    {
        Nova tool;
        try
        {
            // Only the parse message survives in the IOException.
            tool = new WAVEDataParser().parseString(data);
        }
        catch (ParseException pe)
        {
            throw new IOException(pe.getMessage());
        }

        // Outside the try, so a missing name or part reaches the caller as ToolCorruptException
        // rather than IOException.
        ToolDescription description = new ToolDescription(tool);
        try
        {
            // Any store failure is logged with its stack trace and rethrown as IOException naming
            // the tool.
            new ToolMigrationWorker().migrate(description);
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            throw new IOException("Unable to store tool " + description.getName() + ": " + e);
        }
    }

    /**
     * Failures are only logged; the caller is not told whether the tool was removed.
     */
    public void doDeleteTool(String toolName)
    {
        try
        {
            ServerToolStoreManager.getInstance().removeTool(toolName);
        }
        catch (Exception e)
        {
            LogFile.println("ERROR ToolTable.doDeleteTool() Unable to delete tool " + toolName + ": " + e);
        }
    }

    /**
     * Stores the described tool again; nothing is done without a description.
     */
    public void doAddTool(String toolName, ToolDescription description)
    {
        if (description == null)
        {
            return;
        }
        try
        {
            // As with delete, a failure is only logged. toolName is used only in the log line.
            new ToolMigrationWorker().migrate(description);
        }
        catch (Exception e)
        {
            LogFile.println("ERROR ToolTable.doAddTool() Unable to restore tool " + toolName + ": " + e);
        }
    }
}
