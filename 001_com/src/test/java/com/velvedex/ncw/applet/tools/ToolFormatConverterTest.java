/*
 * Builds tool definitions as Nova trees and passes them to ToolFormatConverter.convertTool. nova()
 * sets properties from name and value pairs, and tool() wraps one part in a tool named t1. The
 * first test then runs the resulting CGI tool's parameter replacement and command construction
 * against one selected row. The second test only checks which tool class the script part becomes.
 */
package com.velvedex.ncw.applet.tools;

import static org.junit.Assert.assertEquals;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.ael.TableModel;
import com.velvedex.ncw.applet.tools.parameter.ParamValues;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/**
 * Tool definitions as the tool manager sends them, turned into tools by the applet's
 * ToolFormatConverter (run with assertions on, as Surefire does).
 */
public class ToolFormatConverterTest
{
    private static Nova nova(String type, String... props)
    {
        Nova nova = new Nova(type);
        // props alternates names and values, so it needs an even length: an odd count makes
        // props[i + 1] run past the end.
        for (int i = 0; i < props.length; i += 2)
        {
            nova.setProperty(props[i], props[i + 1]);
        }
        return nova;
    }

    private static Nova tool(Nova part)
    {
        Nova tool = nova("tool", "name", "t1");
        tool.addNova(part);
        return tool;
    }

    @Test
    public void cgiToolWithoutQueryOpensItsUrl() throws Exception
    {
        Nova cgi = nova("cgiurl", "target", "_blank", "windowforeach", "false", "foreach", "true", "method", "GET");
        Nova url = nova("url");
        url.addNova(nova("text", "data", "http://host/cgi-bin/x.cgi"));
        cgi.addNova(url);
        CompoundTool compound = new ToolFormatConverter().convertTool(tool(cgi));

        CgiUrlTool cgiTool = (CgiUrlTool) compound.getTools().iterator().next();
        final Nova rows = new Nova("rows");
        rows.addNova(nova("row", "Serial", "7"));
        ToolData toolData = new ToolData();
        // The table model supplies one selected row, with Serial 7, for the foreach CGI tool to
        // run over, and answers -1 for every field type lookup.
        toolData.setTableModel(new TableModel()
        {
            public Nova getSelectedRows()
            {
                return rows;
            }

            public int getFieldType(String dataSource, String fieldName)
            {
                return -1;
            }
        });
        cgiTool.setToolData(toolData);
        // Empty ParamValues for variable, field and prompt give replaceParams nothing to
        // substitute. The URL has no query, so constructCmd yields one command: the bare URL.
        Map params = new HashMap();
        params.put("variable", new ParamValues());
        params.put("field", new ParamValues());
        params.put("prompt", new ParamValues());
        cgiTool.replaceParams(params);
        assertEquals("[http://host/cgi-bin/x.cgi]", new ArrayList(cgiTool.constructCmd()).toString());
    }

    @Test
    public void scriptToolWithAppletParameterIsConverted() throws Exception
    {
        Nova script = nova("script", "foreach", "false", "language", "JavaScript");
        script.addNova(nova("text", "data", "alert('"));
        // The applet parameter sits between two text parts, so the script is a mix of text and
        // appletparam children.
        script.addNova(nova("appletparam", "name", "EntityName"));
        script.addNova(nova("text", "data", "')"));
        CompoundTool compound = new ToolFormatConverter().convertTool(tool(script));
        assertEquals(ScriptTool.class, compound.getTools().iterator().next().getClass());
    }
}
