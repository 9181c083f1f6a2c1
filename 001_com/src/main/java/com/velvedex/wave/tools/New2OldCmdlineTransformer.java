package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class New2OldCmdlineTransformer extends AbstractNew2OldTransformer
{
	public Nova transformComponent(Nova newComponent,
	                               TransformerExtData extData)
	{
		assert newComponent != null : "Null newComponent";
		assert extData != null : "Null extData";

		setExtData(extData);

		// Each child command becomes one "command" Nova under this wrapper, in the same order as
		// the source.
		Nova oldCmdlineWrapper = new Nova("command_wrapper");

		try
		{
			// The old format expects a flat Nova space. So for each child
			// command,
			// create a new Nova in the old format and flatten.
			for (int i = 0; i < newComponent.getChildrenCount(); i++)
			{
				// Create a new Nova in the old format.
				Nova cmdNova = newComponent.getNovaAt(i);
				Nova oldCmdNova = new Nova("command");
				oldCmdNova.setProperty("platform", cmdNova
						.getProperty("platform"));
				oldCmdNova.setProperty("enabled", cmdNova
						.getProperty("enabled"));
				oldCmdNova.setProperty("foreach", cmdNova
						.getProperty("foreach"));
				oldCmdNova.setProperty("type", "command");

				// Flatten the command Nova. Assume only one child structure.
				assert cmdNova.getChildrenCount() == 1 : "More/less than one child Nova";
				// Guards against a command with no path Nova when assertions are disabled. That
				// command is then added with no path or text.
				if (cmdNova.getChildrenCount() > 0)
				{
					Nova pathNova = cmdNova.getNovaAt(0);
					flattenPathNova(pathNova, oldCmdNova);
				}

				oldCmdlineWrapper.addNova(oldCmdNova);
			}
		}
		catch (NoSuchItemException nsie)
		{
			LogFile
			        .println("ERROR New2OldCmdlineTransformer.transformComponent() "
			                         + "Unable to convert Command Line component: "
			                         + nsie);
		}
		return oldCmdlineWrapper;
	}

	/**
	 * Flattens the "path" structure Nova of the new-style command line command
	 * into the old-style, transferring what is needed along the way. Assigns
	 * path to the "path" property on the command Nova and the enumeration of
	 * fields as a comma-separated list to "text" property of the command Nova.
	 * @param pathNova
	 *            path structure Nova of the new-style command line component
	 * @param oldCmdNova
	 *            old-style command line Nova
	 * @throws NoSuchItemException
	 *             if odd stuff happens
	 */
	private void flattenPathNova(Nova pathNova, Nova oldCmdNova)
			throws NoSuchItemException
	{
		// Flatten out the "path" structure into the format that the old-style
		// command line code expects.
		oldCmdNova.setProperty("path", flattenStructure(pathNova, true));

		// Finally extract out the field names from any child field Nova. Sort
		// the
		// names first and concatenate into the text field as a comma-separated
		// list.
		Set fields = new TreeSet();
		for (int i = 0; i < pathNova.getChildrenCount(); i++)
		{
			Nova paramNova = pathNova.getNovaAt(i);
			if ("field".equals(paramNova.getType()))
			{
				fields.add(paramNova.getProperty("name"));
			}
		}

		// Generate the text string from the collected fields.
		StringBuffer textBuffer = new StringBuffer();
		for (Iterator fieldsIt = fields.iterator(); fieldsIt.hasNext();)
		{
			textBuffer.append(",").append("$selected_rows.").append(
			        fieldsIt.next());
		}

		// Set the text field.
		String textStr = textBuffer.length() > 0 ? textBuffer.substring(1) : "";
		oldCmdNova.setProperty("text", textStr);
	}
}
