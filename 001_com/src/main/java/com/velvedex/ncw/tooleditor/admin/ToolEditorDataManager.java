package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.tooleditor.admin.builder.CherokeeDisplayFormatBuilder;
import com.velvedex.ncw.tooleditor.admin.builder.CherokeeSaveFormatBuilder;
import com.velvedex.ncw.tooleditor.admin.builder.DisplayFormatBuilder;
import com.velvedex.ncw.tooleditor.admin.builder.DisplayFormatConverter;
import com.velvedex.ncw.tooleditor.admin.builder.SaveFormatBuilder;
import com.velvedex.ncw.tooleditor.admin.builder.SaveFormatConverter;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.ncw.utility.NameValueStringPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton facade over the tool store and the datasource and security fetchers; subclasses can
 * supply other collaborators through the protected create methods.
 */
public class ToolEditorDataManager {
    private static ToolEditorDataManager _instance;
    private ServerToolStoreManager _toolStoreMgr;
    private DatasourceDataFetcher _dsFetcher;
    private SecurityDataFetcher _securityFetcher;

    /**
     * Runs the overridable factory methods, so an override runs before subclass fields are set.
     */
    private ToolEditorDataManager() {
        _toolStoreMgr = createToolStoreManager();
        _dsFetcher = createDSDataFetcher();
        _securityFetcher = createSecurityDataFetcher();
    }

    /**
     * Get the singleton instance of this class
     * @return the instance of this class
     */
    public static synchronized ToolEditorDataManager getInstance() {
        if (_instance == null) {
            _instance = new ToolEditorDataManager();
        }
        return _instance;
    }

    /**
     * Get the list of Nova tool names
     * @return the list of Nova tool names
     */
    public List getToolNames() {
        return _toolStoreMgr.getToolNames();
    }

    /**
     * Get a given tool
     * @param toolName the tool name
     * @return the tool definition object
     */
    public ToolDefinition getTool(String toolName) throws ToolEditorException {
        // Get Nova tool from server store
        NCWTool tool = _toolStoreMgr.getTool(toolName);
        if (tool == null) {
            throw new ToolEditorException("Cannot find tool: " + toolName);
        }

        // Convert Nova tool into tool definition object in display format
        DisplayFormatBuilder builder = new CherokeeDisplayFormatBuilder(tool.getDefinition());
        // The builder collects results while the converter walks the definition, so the definition
        // is read from the builder only after convert returns.
        DisplayFormatConverter converter = new DisplayFormatConverter(builder);
        converter.convert(tool.getDefinition());

        // Now get converted tool data and return
        ToolDefinition toolDef = builder.getToolDefinition();
        return toolDef;
    }

    /**
     * Save a given tool
     * @param toolDefinition the Nova tool data
     */
    public void saveTool(ToolDefinition toolDefinition) throws ToolEditorException {
        // Conversion errors pass through unchanged; only store errors are wrapped in
        // ToolEditorException.
        NCWTool ncwTool = convertToSaveFormat(toolDefinition);
        try {
			_toolStoreMgr.addTool(ncwTool);
		} catch (Exception e) {
			throw new ToolEditorException(e);
		}
    }

    /**
     * Converts the given tool definition into its Nova NCWTool representation
     * @param toolDefinition the tool definition
     * @return the NCW representation of the tool
     */
    private NCWTool convertToSaveFormat(ToolDefinition toolDefinition) throws ToolEditorException {
        // We'll take a generic definition object and convert it into a Nova tool definition
        SaveFormatBuilder builder = new CherokeeSaveFormatBuilder(toolDefinition);
        SaveFormatConverter converter = new SaveFormatConverter(builder);
        converter.convert(toolDefinition);

        Nova tool = builder.getSaveTool();
        return new NCWTool(tool);
    }

    /**
     * Delete the named tool
     * @param toolName the tool name
     */
    public void deleteTool(String toolName) throws ToolEditorException {
        // Checks against the full list of names before removal so that an unknown name gives a
        // clear error.
        List tools = getToolNames();
        if (!tools.contains(toolName)) {
            throw new ToolEditorException("Tool does not exist: " + toolName);
        }

        try {
			_toolStoreMgr.removeTool(toolName);
		} catch (Exception e) {
			throw new ToolEditorException(e);
		}
    }


    /**
     * Rename a tool
     * @param toolDefinition the tool with its new name
     */
    public void renameTool(ToolDefinition toolDefinition) throws ToolEditorException {
        // A rename needs the original name; null or empty stops here before the store is touched.
        String origName = toolDefinition.getNameFieldOrig();

        if (origName == null || "".equals(origName)) {
            throw new ToolEditorException("Cannot find original Tool name");
        }
        if (!_toolStoreMgr.toolExists(origName)) {
            throw new ToolEditorException("Tool does not exist: " + origName);
        }

        try {
        	_toolStoreMgr.renameTool(convertToSaveFormat(toolDefinition), origName);
        } catch(Exception e) {
        	throw new ToolEditorException(e);
        }
    }

    public List getAllGroups() {
        return _securityFetcher.getAllGroups();
    }

    /**
     * Turns each class conversion into a name/value pair whose value is the numeric class as a
     * string, e.g. value 12 becomes "12"; ToolValidator.checkClasses matches against these values.
     */
    public List getAllClasses() {
        List conversions = _dsFetcher.getClassConversions();

        List convNameValues = new ArrayList(conversions.size());
        for (int i = 0; i < conversions.size(); i++) {
            NCWConversion conv = (NCWConversion) conversions.get(i);
            NameValueStringPair nameValue = new NameValueStringPair(conv.getConversion(), Integer.toString(conv.getValue()));
            convNameValues.add(nameValue);
        }
        return convNameValues;
    }

    public List getAllFields() {
        return _dsFetcher.getAllFields();
    }

    protected ServerToolStoreManager createToolStoreManager() {
		return ServerToolStoreManager.getInstance();
	}

	protected DatasourceDataFetcher createDSDataFetcher() {
		return new DatasourceDataFetcher();
	}

	protected SecurityDataFetcher createSecurityDataFetcher() {
		return new SecurityDataFetcher();
	}
}
