package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.CompoundTool;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;

import java.util.Collection;

/**
 * The interface to a client-side tool store that clients can use to access tool
 * information.
 */
public interface ClientToolStore {

    /**
     * Gets a tool with the specified name for the specified data source.
     *
     * @param toolName The name of the tool to retrieve.
     * @param dataSource The data source corresponding to the tool.
     *
     * @return The <tt>CompoundTool</tt> corresponding to <tt>toolName</tt> and
     *      <tt>dataSource</tt>.
     *
     * @throws ToolNotFoundException If the tool could not be found in the store.
     */
    public CompoundTool getTool(String toolName, String dataSource)
            throws ToolNotFoundException;

    /**
     * Clears all stored tools in the tool store.
     */
    public void clearTools();

    /**
     * Stores the client tools contained in the specified toolResp which
     * pertain to the specified dataSource.
     *
     * @param toolResp The response containing the tools to store in the store.
     * @param dataSource The server name and AEL source name (surrounded by
     *      round brackets) that these tools are associated with.
     *
     * @throws CannotStoreToolException If the tools could not be stored.
     */
    public void storeTools(Nova toolResp, String dataSource)
            throws CannotStoreToolException;

    /**
     * Synchronises the tool store with all the latest tools for the specified
     * tools.
     *
     * @param toolNames The names of the tools to resync.
     * @param commsMgr The communications manager for this client.
     * @param dataSource The data source to use to communicate with the server.
     */
    public void resync(Collection<String> toolNames,
            ToolCommsManager commsMgr, String dataSource);
    
    /**
     * Returns a collection of all the prompts used by all the tools under the
     * specified data source.
     * 
     * @param dataSource 
     *      The data source for which all the tools' prompts need to be returned.
     * @return 
     *      A <tt>Collection</tt> of unique prompts names used by all the tools
     *      under the specified data source.
     */
    public Collection<String> getPrompts(String dataSource);
    
    /**
     * This method returns a collection of prompt names that the specified tool
     * uses.
     * 
     * @param datasource
     *      The datasource for the tool to get the prompts for.
     * @param toolName
     *      The tool to get the prompts for.
     * @return 
     *      A <code>Collection</code> of prompts that the specified tool uses.
     */
    public Collection<String> getPromptNames(String datasource, String toolName);
}
