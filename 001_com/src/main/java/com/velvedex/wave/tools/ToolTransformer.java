/*
 * Builds an old-format tool Nova from a stored tool's definition. Each sql, journal, cgiurl or
 * cmdline child is converted by a matching New2Old transformer, and other children are dropped.
 * The transformers share one TransformerExtData, which gathers the method, target and prompt names
 * while they run, so those values are set on the old tool only after every component is done.
 * Prompts named there are looked up in the prompt store and added when their old form has
 * children. ToolDescription then reads the result and throws ToolCorruptException when no sql,
 * execute or command part came out.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.prompt.NCWPrompt;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManager;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.wave.utility.LogFile;

import java.util.Iterator;

/**
 * Turns a stored tool (new format) back into a description of the old format,
 * so that ToolMigrationWorker can store it again.
 */
public class ToolTransformer
{
    public ToolDescription transformNCWTool(NCWTool tool) throws ToolCorruptException
    {
        Nova newTool = tool.getDefinition();
        TransformerExtData extData = new TransformerExtData();

        Nova oldTool = new Nova("tool");
        oldTool.setProperty("name", newTool.getAttributeValueByName("name"));
        // The acl falls back to "*", the same default that ToolDescription.getAclsString uses.
        oldTool.setProperty("acl", newTool.getProperty("acl", "*"));

        for (int i = 0; i < newTool.getNovaCount(); i++)
        {
            Nova component = newTool.getNovaAt(i);
            New2OldTransformer transformer = getTransformer(component.getType());
            if (transformer == null)
            {
                // access and script parts have no old form
                continue;
            }
            Nova oldComponent = transformer.transformComponent(component, extData);
            // A command_wrapper is unwrapped and its children are added one by one, so a single
            // cmdline part can yield several command children.
            if ("command_wrapper".equals(oldComponent.getType()))
            {
                for (int j = 0; j < oldComponent.getNovaCount(); j++)
                {
                    oldTool.addNova(oldComponent.getNovaAt(j));
                }
            }
            else
            {
                oldTool.addNova(oldComponent);
            }
        }

        if (extData.getProperty("method") != null)
        {
            oldTool.setProperty("method", extData.getProperty("method"));
        }
        if (extData.getProperty("target") != null)
        {
            oldTool.setProperty("target", extData.getProperty("target"));
        }

        // prompts with an old (sql) form go with the tool; the others stay in the prompt store
        Iterator promptNames = extData.getPromptNames().iterator();
        while (promptNames.hasNext())
        {
            String promptName = (String) promptNames.next();
            // An unknown prompt only logs a warning and is skipped; the tool is still built.
            NCWPrompt prompt = ServerPromptStoreManager.getInstance().getPrompt(promptName);
            if (prompt == null)
            {
                LogFile.println("WARNING ToolTransformer.transformNCWTool() Unknown prompt " + promptName);
                continue;
            }
            Nova oldPrompt = new New2OldPromptTransformer().transformComponent(prompt.getDefinition(), extData);
            if (oldPrompt.getNovaCount() > 0)
            {
                oldTool.addNova(oldPrompt);
            }
        }

        return new ToolDescription(oldTool);
    }

    /**
     * Returns a new transformer on each call, or null for component types with no old form.
     */
    private New2OldTransformer getTransformer(String componentType)
    {
        if ("sql".equals(componentType))
        {
            return new New2OldSqlTransformer();
        }
        else if ("journal".equals(componentType))
        {
            return new New2OldJournalTransformer();
        }
        else if ("cgiurl".equals(componentType))
        {
            return new New2OldCgiTransformer();
        }
        else if ("cmdline".equals(componentType))
        {
            return new New2OldCmdlineTransformer();
        }
        return null;
    }
}
