package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.NPathAttribute;
import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaNavigator;
import com.velvedex.ncw.applet.tools.BadToolTypeException;
import com.velvedex.ncw.applet.tools.CompoundTool;
import com.velvedex.ncw.applet.tools.ToolCorruptException;
import com.velvedex.ncw.applet.tools.ToolFormatConverter;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Basic implementation of the <code>ClientToolStore</code> interface. This
 * implementation contains a two-levelled nested HashMap for efficiently
 * locating Tool Nova objects.
 */
public class ClientToolStoreImpl implements ClientToolStore {
    
    /** Maps data sources to maps of related tools. 
     * (ie 1st key = data source, 2nd key = tool name, value = tool Nova) */
    private Map<String, Map<String, Nova>> _dataSourceToolMaps;
    
    /** Maps data sources to maps of related tool names, and their collections
     * of prompts. (ie 1st key = data source, 2nd key = tool name, 
     * value = Collection of prompts). */
    private Map<String, Map<String, Collection<String>>> _dSToolPromptsMap;
    
    /**
     * Both maps are keyed first by data source and are cleared or replaced together.
     */
    public ClientToolStoreImpl() {
        _dataSourceToolMaps = new HashMap<String, Map<String, Nova>>();
        _dSToolPromptsMap = new HashMap<String, Map<String, Collection<String>>>();
    }

    /**
     * Gets the tool associated with the specified tool name and data source.
     * 
     * @param toolName
     *            The name of the tool. Cannot be <tt>null</tt>.
     * @param dataSource
     *            The name of the data source. Cannot be <tt>null</tt>.
     * 
     * @return The Tool with <tt>toolName</tt> and <tt>dataSource</tt>.
     * 
     * @throws ToolNotFoundException
     *             If the tool could not be found.
     */
    public CompoundTool getTool(String toolName, String dataSource)
        throws ToolNotFoundException {
        assert (toolName != null) : "null toolName!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ClientToolStoreImpl", "getTool",
                new Object[] {toolName, dataSource});

        Map<String, Nova> toolMap = _dataSourceToolMaps.get(dataSource);
        if (toolMap == null) {
            throw new ToolNotFoundException(
                    "Cannot find tools for datasource: " + dataSource);
        } else {
            // A tool name stored with no tool of that name yields this error, separate from an
            // unknown data source.
            Nova toolNova = toolMap.get(toolName);
            if (toolNova == null) {
                throw new ToolNotFoundException("Cannot find tool: "
                    + toolName);
            } else {
                CompoundTool cmpdTool = null;
                try {
                    // A new converter is built per call, so each lookup returns a fresh
                    // CompoundTool from the stored Nova.
                    cmpdTool = createToolFormatConverter().convertTool(toolNova);
                } catch (BadToolTypeException btte) {
                    ClientLogger.logException(btte);
                } catch (ToolCorruptException tce) {
                    ClientLogger.logException(tce);
                }
                // Conversion failures are only logged above; they reach the caller as
                // ToolNotFoundException.
                if (cmpdTool == null) {
                    throw new ToolNotFoundException(
                            "Cannot obtain compound tool: " + toolName);
                }
                return cmpdTool;
            }
        }
    }

    /**
     * This method clears all the tools that have been stored in this tool
     * store.
     */
    public void clearTools() {
        _dataSourceToolMaps.clear();
        _dSToolPromptsMap.clear();
        ClientLogger.log(3, "ClientToolStoreImpl",
                "clearTools", "Tools cleared.");
    }

    /**
     * This method replaces all stored tools and prompt names for the specified
     * data source with the tools contained in the specified tool response.
     * 
     * @param toolContainer
     *            The toolResponse <tt>Nova</tt> from the server containing
     *            Tool nodes.
     * @param dataSource
     *            The data source that the tools belong to.
     */
    public void storeTools(Nova toolContainer, String dataSource)
            throws CannotStoreToolException {
        assert (toolContainer != null) : "null toolContainer!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ClientToolStoreImpl", "storeTools",
                new Object[] {toolContainer.getType(), dataSource});

        // Validation happens before anything is removed, so a bad response leaves the old tools
        // for this data source intact.
        checkNova("toolResponse", toolContainer);
        
        // remove existing data for this data source.
        _dataSourceToolMaps.remove(dataSource);
        // Prompt data must be dropped too, because createToolMap rebuilds it tool by tool for this
        // data source.
        _dSToolPromptsMap.remove(dataSource);

        Map<String, Nova> toolMap = createToolMap(toolContainer, dataSource);
        _dataSourceToolMaps.put(dataSource, toolMap);
    }

    /**
     * This method puts all the tools in the specified <tt>toolContainer</tt>
     * into the tool map and returns it.
     * 
     * @param toolContainer
     *            The <tt>Nova</tt> object that contains tool nodes.
     * @param dataSource
     *            The data source that each tool belongs to.
     * 
     * @return A tool map for tools under the specified <tt>dataSource</tt>.
     */
    private Map<String, Nova> createToolMap(Nova toolContainer, String dataSource) {
        assert (toolContainer != null) : "null toolContainer!";
        assert (dataSource != null) : "null dataSource!";
        Map<String, Nova> toolNovaMap = new HashMap<String, Nova>();
        Nova toolNova = null;
        String toolName = null;
        // Prompts are recorded before the name check, but populateToolPromptsMap skips nameless
        // tools itself, so both maps hold the same tools.
        for (int i = 0; i < toolContainer.getNovaCount(); ++i) {
            toolNova = toolContainer.getNovaAt(i);
            
            // record the prompts used by this tool
            populateToolPromptsMap(toolNova, dataSource);
            
            toolName = getToolName(toolNova);
            if (toolName == null || "".equals(toolName)) {
                ClientLogger.log(0,
                        "ClientToolStoreImpl", "createToolMap",
                        "Unable to obtain tool name for tool Nova:\n{0}",
                        new Object[] {toolNova});
            } else {
                // A duplicate tool name overwrites the earlier tool; the last one in the response
                // wins.
                toolNovaMap.put(toolName, toolNova);
            }
        }
        return toolNovaMap;
    }

    /**
     * This method synchronises the tool store with all the latest tools for
     * the specified tools.
     * 
     * @param toolNamesColl
     *            A collection of the names of the tools to resync.
     * @param commsMgr
     *            The communications manager for this client.
     * @param dataSource
     *            The data source to query.
     */
    public void resync(Collection<String> toolNamesColl,
            ToolCommsManager commsMgr, String dataSource) {
        assert (toolNamesColl != null) : "null toolNamesColl!";
        assert (commsMgr != null) : "null commsMgr!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ClientToolStoreImpl", "resync",
                new Object[] {toolNamesColl, commsMgr, dataSource});

        // construct a toolRequest Nova with the specified tool names and
        // send it via the tool communications manager.
        Nova toolReqNova = createToolReq(toolNamesColl);
        ClientLogger.log(3, "ClientToolsStoreImpl", "resync",
                "toolReqNova:\n{0}", new Object[] {toolReqNova});
        Collection<Nova> toolReqColl = new ArrayList<Nova>();
        toolReqColl.add(toolReqNova);
        Collection<Nova> toolRespColl = commsMgr.sendGeneralReqToServer(
                toolReqColl, dataSource);
        assert (toolRespColl != null) : "null toolRespColl!";
        Nova toolRespNova = unpackRespColl(toolRespColl);
        // An empty server response is only logged and the store is left unchanged.
        if (toolRespNova == null) {
            ClientLogger.log(0, "ClientToolStoreImpl",
                    "resync", "Cannot find Tool response in toolRespColl.");
            return;
        }

        ClientLogger.log(3, "ClientToolStoreImpl", "resyc",
                "toolRespNova:\n{0}", new Object[] {toolRespNova});

        // store resync data in the store
        try {
            // Replaces every tool for the data source, not only the resynced names, so tools left
            // out of the response are dropped.
            storeTools(toolRespNova, dataSource);
        } catch (CannotStoreToolException cste) {
            ClientLogger.logException(cste);
        }
    }

    /**
     * Create a <tt>ToolFormatConverter</tt>. This method is separated out so
     * that it can be overridden by subclasses.
     * 
     * @return A <tt>ToolFormatConverter</tt> instance.
     */
    protected ToolFormatConverter createToolFormatConverter() {
        return new ToolFormatConverter();
    }

    /**
     * Gets all the prompt names used by all the tools under in the specified
     * data source.
     * 
     * @param dataSource The data source for which to retrieve all tool prompts.
     *      Cannot be <tt>null</tt>.
     * 
     * @return A <tt>Set</tt> of prompt names. Each prompt is unique. Will be
     *      empty not <tt>null</tt> if no prompts are found.
     */
    public Collection<String> getPrompts(String dataSource) {
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ClientToolStoreImpl", "getPrompts",
                new Object[] {dataSource});

        // A set, so a prompt used by several tools appears once.
        Collection<String> promptsColl = new HashSet<String>();
        Map<String, Collection<String>> toolPromptsMap =
            _dSToolPromptsMap.get(dataSource);
        if (toolPromptsMap == null) {
            ClientLogger.log(2, "ClientToolStoreImpl",
                    "getPrompts", "Null toolPromptsMap, possible incorrect "
                    + "datasource: " + dataSource);
            return new HashSet<String>();
        }
        // for each prompt collection, add all prompt names to promptsColl
        for (String toolName : toolPromptsMap.keySet()) {
            Collection<String> promptNames = toolPromptsMap.get(toolName);
            if (promptNames == null) {
                promptNames = new HashSet<String>();
            }
            promptsColl.addAll(promptNames);
        }
        return promptsColl;
    }

    /**
     * This method checks the correctness of the response <tt>Nova</tt> type and
     * the occurance of the <tt>result</tt> property.
     * 
     * @param expNovaType
     *            The expected type that <tt>nova</tt> should be.
     * @param nova
     *            The <tt>Nova</tt> to check.
     * 
     * @throws CannotStoreToolException
     *             If the <tt>nova</tt>'s type does not match
     *             <tt>expNovaType</tt>
     *             or the <tt>result</tt> property does not have a value of
     *             <tt>ok</tt>.
     */
    private void checkNova(String expNovaType, Nova nova)
            throws CannotStoreToolException {
        assert (expNovaType != null) : "null expNovaType!";
        assert (nova != null) : "null nova!";

        String novaType = nova.getType();
        if (!expNovaType.equals(novaType)) {
            throw new CannotStoreToolException("Incorrect Nova type: "
                    + novaType);
        } else {
            // check occurance of result property
            String respStatus = (String) nova.getProperty("result", "notOk");
            // A missing result property defaults to "notOk" and is therefore rejected.
            if (!"ok".equals(respStatus)) {
                throw new CannotStoreToolException(
                        "Received bad tool request result: " + respStatus);
            }
        }
    }

    /**
     * Creates a toolRequest Nova with the specified tool names.
     * 
     * @param toolNamesColl
     *            A <tt>Collection</tt> of tool names to use for the creation
     *            of the toolRequest <tt>Nova</tt>.
     * 
     * @return The toolRequest <tt>Nova</tt>.
     */
    private Nova createToolReq(Collection<String> toolNamesColl) {
        assert (toolNamesColl != null) : "null toolNamesColl!";
        Nova toolReqNova = new Nova("toolRequest"),
                describeNova = null;
        for (String toolName : toolNamesColl) {
            describeNova = new Nova("describe");
            describeNova.setProperty("name", toolName);
            toolReqNova.addNova(describeNova);
        }

        return toolReqNova;
    }

    /**
     * Gets the value of the tool <tt>name</tt> attribute from the specified
     * <tt>Nova</tt>.
     * 
     * @param toolNova
     *            The <tt>Nova</tt> to extract the tool name from.
     * @return The tool name. (empty string if tool name could not be found).
     */
    private String getToolName(Nova toolNova) {
        assert (toolNova != null) : "null toolNova!";

        String toolName = null;
        try {
            // A tool with no name property yields an empty string, which callers treat as "no
            // name".
            toolName = (String) toolNova.getProperty("name");
        } catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);
            toolName = "";
        }
        return toolName;
    }

    /**
     * This method checks the response Collection from the communication
     * manager's <tt>sendGeneralReqToServer</tt> method, extracts and returns
     * the tool response <tt>Nova</tt> from it.
     * 
     * @param toolRespColl
     *            The <tt>Collection</tt> to get the tool response
     *            <tt>Nova</tt>
     *            from.
     * 
     * @return The tool response <tt>Nova</tt>. <tt>null</tt> if
     *         <tt>toolRespColl</tt> is empty.
     * 
     * @see ToolCommsManager#sendGeneralReqToServer
     */
    private Nova unpackRespColl(Collection<Nova> toolRespColl) {
        assert (toolRespColl != null) : "null toolRespColl!";

        int respCollSize = toolRespColl.size();

        // check collection size
        assert (respCollSize == 1) : "toolRespNovas should contain "
                + "only one Nova!";

        if (respCollSize < 1) {
            return null;
        } else {
            return toolRespColl.iterator().next();
        }
    }

    /**
     * Extracts the prompt names from the specified tool Nova and places them
     * in what will be the return value for the <tt>getPrompts</tt> method.
     * For every new tool encountered, a new entry in a double-nested Map is
     * created.
     * 
     * @param toolNova
     *            The <tt>Nova</tt> to extract the tool name and prompt names
     *            from.
     * @param dataSource
     *            The name of the data source that the tool relates to.
     */
    private void populateToolPromptsMap(Nova toolNova, String dataSource) {
        assert (toolNova != null) : "null toolNova!";
        assert (dataSource != null) : "null dataSource!";

        // get or create the tool prompts map for this data source
        Map<String, Collection<String>> toolPromptsMap =
            _dSToolPromptsMap.get(dataSource);
        if (toolPromptsMap == null) {
            toolPromptsMap = new HashMap<String, Collection<String>>();
            _dSToolPromptsMap.put(dataSource, toolPromptsMap);
        }
        String toolName = getToolName(toolNova);
        if (toolName == null || "".equals(toolName)) {
            ClientLogger.log(0, "ClientToolStoreImpl",
                    "populateToolPromptsMap",
                    "Unable to tool name for tool Nova:\n{0}",
                    new Object[] {toolNova});
            return;
        }

        // extract all prompt names from the specified Nova using a suitable
        // XPath expression.
        String promptXPath = "//prompt/@name";
        List<NPathAttribute> promptNamesList =
            extractPromptNames(promptXPath, toolNova);

        // collect the prompt names used by this tool
        NPathAttribute nPathAttrib = null;
        Collection<String> promptNames = new HashSet<String>();
        for (Iterator<NPathAttribute> i = promptNamesList.iterator(); i.hasNext();) {
            // extract prompt names
            nPathAttrib = i.next();
            // Duplicate prompt names within one tool collapse into the set.
            promptNames.add((String) nPathAttrib.getValue());
        }
        toolPromptsMap.put(toolName, promptNames);
        _dSToolPromptsMap.put(dataSource, toolPromptsMap);
    }

    /**
     * Extracts the prompt names from the specified <tt>Nova</tt> using the
     * specified XPath expression.
     * 
     * @param xPath
     *            The XPath expression to retrieve the prompt name attributes
     *            from the <tt>Nova</tt>.
     * @param nova
     *            The <tt>Nova</tt> to get the prompt names from.
     * 
     * @return A list of prompt name attributes (<tt>NPathAttribute</tt>s).
     *         Could return an empty list but not <tt>null</tt>.
     * 
     * @see org.jaxen.XPath
     */
    @SuppressWarnings("unchecked")
    private List<NPathAttribute> extractPromptNames(String xPath, Nova nova) {
        assert (xPath != null) : "null xPath!";
        assert (nova != null) : "null nova!";
        List<NPathAttribute> promptsList = null;
        NovaNavigator navigator = NovaNavigator.getInstance();
        try {
            XPath promptsXPath = navigator.parseXPath(xPath);
            // The cast assumes the expression selects attributes only, as "//prompt/@name" does.
            promptsList = (List<NPathAttribute>) promptsXPath.evaluate(nova);
        } catch (JaxenException je) {
            ClientLogger.logException(je);
        }

        // safety checks
        if (promptsList == null) {
            promptsList = new ArrayList<NPathAttribute>();
        }
        return promptsList;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     *      com.velvedex.ncw.applet.tools.store.ClientToolStore#getPromptNames
     *      (java.lang.String, java.lang.String)
     */
    public Collection<String> getPromptNames(String datasource, String toolName) {
        Map<String, Collection<String>> toolPrompts =
            _dSToolPromptsMap.get(datasource);
        if (toolPrompts == null) {
            return new HashSet<String>();
        }
        Collection<String> promptNames = toolPrompts.get(toolName);
        if (promptNames == null) {
            return new HashSet<String>();
        }
        // Returns the stored collection itself, so callers changing it change the store.
        return promptNames;
    }
}
