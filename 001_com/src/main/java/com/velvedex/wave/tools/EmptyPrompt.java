/*
 * Builds the tool-definition text for a prompt that produces no menu of its own. The three menu
 * generators return empty strings. The first constructor builds the tool entry once, from the tool
 * name. getEmptyTool passes processQueryEntry a two-item row and an empty data source name.
 * processQueryEntry writes a tool(name=...,label=...,useJournal=...) header, the target URL, any
 * tool parameters and closing braces, adding menu content for tools other than type 4. A null
 * buffer, row or request, or a row whose length is not two, raises ToolCorruptException.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Prompt for a static choice tool: it does not generate a menu itself,
 * because the user takes control of the menu.
 *
 */
class EmptyPrompt extends ToolPrompt
{

  /**
   * _name must be set before getEmptyTool, which reads it into the row.
   */
  EmptyPrompt (String toolName, PromptMenuRequest request) throws ToolCorruptException
  {
    super();
    _name = toolName;
    _menu = getEmptyTool(request);
  }

  EmptyPrompt ()
  {
  }

  /**
   * SQL, fixed choices and variables all yield empty text for this prompt.
   */
  protected Object generateMenuFromSql (String sqlStatement,
                                        PromptMenuRequest request,
                                        String dataSourceName)
          throws ToolCorruptException
  {
    return "";
  }

  protected Object generateMenuChoice (Nova toolNova, PromptMenuRequest request, String defaultChoice, String dataSourceName) throws ToolCorruptException
  {
    return "";
  }

  protected Object generateMenuVariable(Nova toolNova, PromptMenuRequest request, String name, int varNo, String dataSourceName) throws ToolCorruptException {
    return "";
  }

  /**
   * Both row slots hold _name; processQueryEntry reads only the first, as the label.
   */
  protected Object getEmptyTool (PromptMenuRequest request) throws ToolCorruptException
  {
    StringBuffer buffer = new StringBuffer();
    String[] resultSet = new String[2];
    resultSet[0] = _name;
    resultSet[1] = _name;

    processQueryEntry(buffer, resultSet, request, "");
    return buffer.toString();
  }

  protected void processQueryEntry (StringBuffer buffer, String[] results,
                                    PromptMenuRequest request,
                                    String dataSourceName)
          throws ToolCorruptException
  {
    if (buffer != null && results != null && request != null)
    {
      String name = request.getToolName();
      String type = request.getRequestMethod();
      // The boolean is written as the literal text true or false.
      String useJournal = request.getUseJournal()?"true":
                          "false";

      if (results.length == 2)
      {
        // name comes from the request and the label from results[0]. For tool 'Ping' with label
        // 'Ping' and no journal, the text so far is
        // tool(name="Ping",label="Ping",useJournal="false with no closing quote, and
        // appendTargetUrl writes straight after it.
        buffer.append("tool(name=\"").append(name).append("\",label=\"");
        buffer.append(results[0]);
        buffer.append("\",useJournal=\"").append(useJournal);
        String targetUrl = null;
        appendTargetUrl(request, buffer, dataSourceName);

        if (request.getToolParamsSize() != 0)
        {
          buffer.append(","); //if there is no target view, we still have to add a comma

          request.printToolParams(buffer, false);
        }

        // Type 4 closes with ')' and a '}' line. Other types close the call, then either wrap
        // non-empty menu content in its own braces, for example ')\n{\nX\n}\n}\n' for content
        // 'X\n', or emit a lone '}'.
        if ( request.getToolType() == 4 )
        {
            buffer.append(")\n}\n");   // end of tool...not menu script
        }
            else
            {
                buffer.append(")\n");
                if ( (request.getMenuContent(dataSourceName) != null) &&
                     (request.getMenuContent(dataSourceName).length() != 0))
                {
                    buffer.append("{\n");
                    buffer.append(request.getMenuContent(dataSourceName));
                    buffer.append("}\n}\n");
                }
                else
                {
                    buffer.append("}\n");
                }
            }
      }
        else
            throw new ToolCorruptException();
    }
    else
      throw new ToolCorruptException();
  }
}
