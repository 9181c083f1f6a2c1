package com.velvedex.ncw.applet.tools;

import com.velvedex.ncw.applet.tools.parameter.ParameterConverter;
import com.velvedex.ncw.applet.tools.store.ClientToolStore;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.tools.store.ToolNotFoundException;
import com.velvedex.ncw.applet.utility.ClientLogger;

/**
 * Class for executing tools. Will be a helper class for the
 * script to call, and also a helper to the tool actions.
 *
 */
public class ToolExecutionManager {
   /**
    * Constructor.
    */
   public ToolExecutionManager() {
   }


   /**
    * Execute a list of tools. This executeTool call should assume that the appropriate rows
    * are selected.
    *
    * @param toolName the <code>String</code> name of the tool to execute.
    * @param toolData the {@link NCWToolData} passed to the tool.
    */
   public void executeTools(String toolName, NCWToolData toolData) {
      assert toolName != null && toolData != null : "toolName and toolData must not be null!";
      
      // The tool store is fetched on each call rather than cached in this instance.
      SingletonManager _storeSinglMgr = StoreSingletonManager.getInstance();
      ClientToolStore toolStore = (ClientToolStore) _storeSinglMgr.getSingleton(ToolConstants.TOOL_STORE_SINGLETON);

      CompoundTool cmpdTool = null;
      try {
         // Tools are looked up by both name and data source, so one tool name can resolve
         // differently per data source.
         cmpdTool = toolStore.getTool(toolName, toolData.getDataSource());
         assert cmpdTool != null : "cmpdTool must not be null!";
      }
      catch (ToolNotFoundException tnfe) {
         ClientLogger.logException(tnfe);
         // A missing tool is only logged; the caller gets no signal that nothing ran.
         return;
      }

      // The cmpdTool has a list of executable tools, so just execute each of them in turn.
      ParameterConverter converter = new ParameterConverter();
      // Parameters are resolved before any tool runs, so cancelling a prompt stops the whole
      // compound tool.
      ToolEvent event = converter.convertParams(cmpdTool, toolData);
      if ((event != null) && (event.getType() == ToolEvent.Type.CANCELLED)) {
         ClientLogger.log(2, "ToolExecutionManager", "executeTools", "Tool execution cancelled");
         return;
      }
      
      ToolExecutor executor = new ToolExecutor();
      // A new executor is made for every call, so no state carries over between executions.
      executor.executeTools(cmpdTool, toolData);
   }
}
