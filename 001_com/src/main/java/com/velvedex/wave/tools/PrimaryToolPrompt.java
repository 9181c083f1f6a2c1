package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.OS;
import com.velvedex.wave.utility.OSFactory;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

class PrimaryToolPrompt extends ToolPrompt
{
	/**
	 * Constructor.
	 * @param toolNova
	 *            the top-level object for the tool.
	 * @param request
	 *            the request object associated with this ToolPrompt
	 * @throws ToolCorruptException
	 *             corrupt tool exception
	 */
	PrimaryToolPrompt(Nova toolNova, PromptMenuRequest request)
			throws ToolCorruptException
	{
		super(toolNova, request);
	}


	/**
	 * Generate a list holding the prompt entry for a variable prompt, using the
	 * label of the tool from the Tool-config (hence, toolNova).
	 * @param toolNova
	 *            the top-level object for the tool.
	 * @param request
	 *            the request object associated with this ToolPrompt
	 * @param defaultChoice
	 *            default choice for the menu(s)
	 * @param type
	 *            type of the menu
	 * @param dataSourceName
	 *            name of OS DataSource
	 * @return list of prompt entries
	 * @throws ToolCorruptException
	 *             if odd stuff happens
	 */
	@Override
	protected Object generateMenuVariable(Nova toolNova,
	                                      PromptMenuRequest request,
	                                      String defaultChoice,
	                                      int type,
	                                      String dataSourceName)
			throws ToolCorruptException
	{
		List entries = new ArrayList();
		String name = null;
		String label = null;
		String targetUrl = null;
		StringBuffer buffer = new StringBuffer();
		PromptEntry newEntry = null;
		// Closes the two braces opened by the tool header and the prompt body below.
		String tailString = "}\n}\n";

		String requestMethod = null;
		String useJournal = request.getUseJournal() ? "true" : "false";

		try
		{
			// The <l:prompt/> tag indicates a brand new prompt. Create new
			// prompt
			// header.
			name = request.getToolName();
			label = request.getToolLabel();

			requestMethod = request.getRequestMethod();

			// The tool header uses the name and label from the request. The values read from
			// toolNova later replace both variables, but only the label is used, for the param.
			buffer.append("tool(name=\"").append(name).append("\",label=\"");
			buffer.append(label);
			buffer.append("\",useJournal=\"").append(useJournal);

			// Extract the tool name and label from the tool Nova. The label is
			// used for the prompt parameter below.
			name = (String)toolNova.getProperty("name");
			label = (String)toolNova.getProperty("label");

			// Append the target URL.
			appendTargetUrl(request, buffer, dataSourceName);

			// Add additional tool parameters if necessary.
			if (request.getToolParamsSize() != 0)
			{
				buffer.append(",");
				request.printToolParams(buffer, false);
			}

			// Add the primary prompt menu onto the buffer. This menu has the
			// same
			// name attribute as the tool parameter.
			buffer.append(")\n{\n");
			buffer.append("param(name=\"$prompt.").append(
			        request.getAssignName());
			buffer.append("\",label=\"").append(label);
			// The type is an index into _NOVA_TYPES, so it must be a valid index; an out-of-range
			// value causes a ToolCorruptException.
			buffer.append("\",type=\"").append(_NOVA_TYPES[type]);

			// Assign the default choice if there is one.
			if (defaultChoice != null)
			{
				// This produces default="<choice>". The choice is inserted without escaping, so a
				// value containing a quote changes the generated text.
				buffer.append("\",").append("default").append("=\"");
				buffer.append(defaultChoice);
			}
			buffer.append("\")\n");

			// Process the contents of the structure Nova and assign it to the
			// Prompt.
			buffer.append(request.getMenuContent(dataSourceName));

			// Add the generated params and terminators to the entry.
			newEntry = new PromptEntry(buffer.toString(), tailString);
			entries.add(newEntry);
			return entries;
		}
		catch (Exception Ex)
		{
			throw new ToolCorruptException();
		}
	}


	/**
	 * Generate list of prompt entries based on the choice NOVAs from the
	 * Tool-config (hence, toolNova). The choices are processed in the order
	 * they are presented in the Tool-config.
	 * @param toolNova
	 *            the top-level object for the tool.
	 * @param request
	 *            the request object associated with this ToolPrompt
	 * @param defaultChoice
	 *            default choice for the menu(s)
	 * @param dataSourceName
	 *            name of OS DataSource
	 * @return list of prompt entries
	 * @throws ToolCorruptException
	 *             if odd stuff happens
	 */
	@Override
	protected Object generateMenuChoice(Nova toolNova,
	                                    PromptMenuRequest request,
	                                    String defaultChoice,
	                                    String dataSourceName)
			throws ToolCorruptException
	{
		List entries = new ArrayList();
		Enumeration children = toolNova.getNova();
		// One array is reused for every child. The child's name is both the label and the assigned
		// value, and the array is read before the next loop.
		String[] labels = new String[2];
		String label = null;
		Nova child = null;

		try
		{
			while (children.hasMoreElements())
			{
				child = (Nova)children.nextElement();
				label = (String)child.getProperty("name");
				labels[0] = label;
				labels[1] = label;
				processQueryEntry(entries, labels, request, dataSourceName);
			}
			return entries;
		}
		catch (Exception Ex)
		{
			Utility.printStackTrace(Ex);
			throw new ToolCorruptException();
		}
	}


	/**
	 * Generate the tool prompts based on the results of the SQL query. Each row
	 * of the query represents a new tool menu header combined with the given
	 * tool menu content. The label and value are taken from each row of the
	 * SQL query results.
	 * @param sqlStatement
	 *            the SQL query used to generate the prompts
	 * @param request
	 *            Prompt request instance
	 * @param dataSourceName
	 *            name of OS datasource to execute the SQL statement
	 * @return a List containing one prompt entry for each row of the query
	 *         results
	 * @throws ToolCorruptException
	 *             if the query returns no results
	 */
	@Override
	protected Object generateMenuFromSql(String sqlStatement,
	                                     PromptMenuRequest request,
	                                     String dataSourceName)
			throws ToolCorruptException, Exception
	{
		Vector queryResult = null;
		Enumeration results = null;
		List entries = new ArrayList();
		String[] result = null;

		// Perform the query to get the results to process.
		OS osConn = OSFactory.getInstance().getOS(dataSourceName);
		// The data source must be known to OSFactory. A null result means the query failed, while
		// an empty Vector simply gives an empty list.
		queryResult = osConn.doQuery(sqlStatement);

		// If the results hasn't been initialised, something went wrong with the
		// query.
		if (queryResult == null)
		{
			throw new ToolCorruptException();
		}
		results = queryResult.elements();

		// Process each row of the query results.
		while (results.hasMoreElements())
		{
			// Each row must be a String array with at least two columns: label first, value
			// second.
			processQueryEntry(entries, (String[])results.nextElement(), request,
			                  dataSourceName);
		}
		return entries;
	}


	/**
	 * Builds a prompt entry from a label/value pair and adds it to the list.
	 * @param entries
	 *            List of prompt entries
	 * @param results
	 *            label (first element) and value (second element)
	 * @param request
	 *            Prompt request
	 * @param dataSourceName
	 *            name of OS datasource
	 * @throws ToolCorruptException
	 *             if odd stuff happens
	 */
	protected void processQueryEntry(List entries,
	                                 String[] results,
	                                 PromptMenuRequest request,
	                                 String dataSourceName)
			throws ToolCorruptException
	{
		StringBuffer buffer = new StringBuffer();
		PromptEntry newEntry = null;
		String tailString = "}\n}\n";

		String name = request.getToolName();
		String targetUrl = null;
		String requestMethod = request.getRequestMethod();
		String useJournal = request.getUseJournal() ? "true" : "false";

		// The <l:prompt/> tag indicates a brand new prompt. Create new prompt
		// header. The label for the new prompt is taken from the first
		// element of the results.
		buffer.append("tool(name=\"").append(name).append("\",label=\"");
		buffer.append(results[0]).append("\",useJournal=\"").append(
		        useJournal);

		appendTargetUrl(request, buffer, dataSourceName);

		// Add additional tool parameters if necessary.
		if (request.getToolParamsSize() != 0)
		{
			buffer.append(",");
			request.printToolParams(buffer, false);
		}

		// Add the primary prompt menu onto the buffer. This menu has the same
		// name attribute as the tool parameter.
		buffer.append(")\n{\n");
		// Uses assign rather than param, so each entry presets the prompt value instead of asking
		// for it.
		buffer.append("assign(name=\"$prompt.").append(request.getAssignName());
		buffer.append("\",value=\"").append(results[1]).append("\")\n");

		// Process the contents of the structure Nova and assign it to the
		// Prompt.
		buffer.append(request.getMenuContent(dataSourceName));

		// Add the generated params and terminators to the entry.
		newEntry = new PromptEntry(buffer.toString(), tailString);
		entries.add(newEntry);
	}
}
