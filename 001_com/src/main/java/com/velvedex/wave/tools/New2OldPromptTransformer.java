package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

/**
 * Transformer for converting new prompt to old one. In the new format, the
 * SQL command is the "sqlCommand" property of the prompt's first child Nova.
 * In the old format, the prompt contains a sub-Nova (of type "sql") whose
 * "text" property holds the SQL command.
 */
public class New2OldPromptTransformer implements New2OldTransformer
{
	public Nova transformComponent(Nova newComponent,
	                               TransformerExtData extData)
	{
		assert newComponent != null : "Null newComponent";

		Nova oldPrompt = new Nova("prompt");

		try
		{
			// Carry over properties from the new to old format.
			oldPrompt.setProperty("name", newComponent.getProperty("name"));
			// The old type is always "dynamicchoice", whatever the new type is.
			oldPrompt.setProperty("type", "dynamicchoice");

			// The prompt type determines which format to use. Currently only
			// "choice" is supported.
			String promptType = (String)newComponent.getProperty("type");
			if ("choice".equals(promptType))
			{
				// Only the first child is checked for the SQL details. The null check covers a
				// getNovaAt that returns null.
				Nova promptDetails = newComponent.getNovaAt(0);
				if (promptDetails != null && "sql".equals(promptDetails.getType()))
				{
					// Create the intermediate "sql" Nova and set the text,
					// which should
					// be the raw SQL.
					Nova promptSql = new Nova("sql");
					promptSql.setProperty("text", promptDetails
							.getProperty("sqlCommand"));

					// Attach the SQL Nova directly underneath the prompt Nova.
					oldPrompt.addNova(promptSql);
				}
				else
				{
					// When the details are not valid, the prompt is returned with a name and type
					// but no sql child.
					LogFile
					        .println("WARNING New2OldPromptTransformer.transformComponent() "
					                         + "Invalid prompt details: " + promptDetails);
				}
			}
			else
			{
				LogFile
				        .println("WARNING New2OldPromptTransformer.transformComponent() "
				                         + "Invalid prompt type: " + promptType);
			}
		}
		catch (NoSuchItemException nsie)
		{
			LogFile
			        .println("ERROR New2OldPromptTransformer.transformComponent() "
			                         + "Unable to convert prompt component: " + nsie);
		}
		return oldPrompt;
	}
}
