package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;

import java.util.Collection;
import java.util.List;

/**
 * Interface for objects responsible for storage of and access to prompt
 * definitions.
 *
 */
public interface PromptStore {
    /**
     * Returns the server-defined prompt template with the specified name,
     * for the specified datasource.  The prompt template should be complete
     * and immediately useable by prompt objects.
     *
     * @param promptName - name of the prompt template to retrieve.
     * @param dataSource - datasource that stores the template.
     */
    public Prompt getPromptDef(String promptName, String dataSource);

    /**
     * Returns the prompt templates in the collection specified by promptNames,
     * with no client prompt definition being taking into consideration.  This
     * is useful to obtain prompt objects that should only be created once for
     * the duration of the tool execution.  The provided NCWToolData object's
     * parameters are substituted into any of the substitute tokens found in
     * the prompt definition associated with the prompt names in promptNames.
     *
     * The prompt templates in the List returned are ***in the same order as
     * present in the collection promptNames***.  Therefore the client should
     * take care that the provided collection preserves order for this purpose.
     */
    public List<PromptTemplate> getPreparedTemplates(Collection<String> promptNames,
                                                     NCWToolData toolData);

    /**
     * Returns a PromptLayout to be used to display the prompt values
     * and obtain user inputs.  The specific implementation of the
     * PromptLayout is determined and returned by the concrete specialisation
     * of this class.
     */
    public PromptLayout getLayout(String layoutName, NCWToolData toolData);

    /**
     * Drops all cached prompt definitions, so later lookups depend on a resync.
     */
    public void clearMaps();

    /**
     * Refreshes the named prompts for one dataSource through the given comms manager.
     */
    public void resync(Collection<String> promptNames,
                       ToolCommsManager commsMgr,
                       String dataSource);

    /**
     * Reports whether the named prompt is treated as a real-time prompt.
     */
    public boolean isRealTimePrompt(String prompt);
}
