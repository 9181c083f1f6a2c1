/*
 * Reads a tool Nova of the old format into its parts. The constructor checks the name, then walks
 * the child Novas once, keeping the sql, journal and execute components, collecting command
 * components and keeping the raw prompt Novas. Whichever typed child comes last sets the tool
 * type, so a tool with an sql child followed by a command child is TYPE_COMMAND. The getters only
 * hand out what the constructor gathered, except acl and method, which are read from the tool Nova
 * on each call.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool in the old (deprecated WAAPI "tools(") format:
 * tool(name,acl[,method,target]){sql(text,foreach[,url]) [journal(text,foreach)] prompt(name){sql(text)}...},
 * tool(...){execute(url,text,target,foreach,windowforeach)} or
 * tool(...){command(platform,enabled,foreach,path,text)...}.
 */
public class ToolDescription
{
    /** Tool types, as ToolMigrationWorker.migrate dispatches them. */
    public static final int TYPE_SQL = 0;
    public static final int TYPE_CGI = 2;
    public static final int TYPE_COMMAND = 4;

    private Nova _tool;
    private String _name;
    /**
     * Stays -1 until an sql, execute or command child is seen; the constructor rejects a tool that
     * leaves it at -1.
     */
    private int _toolType = -1;
    private ToolDescriptionComponent _sql;
    private ToolDescriptionComponent _journal;
    private ToolDescriptionComponent _cgi;
    private List _commands = new ArrayList();
    private List _prompts = new ArrayList();

    /**
     * @throws ToolCorruptException when the tool has no name or no sql, execute or command part
     */
    public ToolDescription(Nova tool) throws ToolCorruptException
    {
        _tool = tool;
        // A missing or empty name attribute fails at once, before any child is read.
        _name = (String) tool.getAttributeValueByName("name");
        if (_name == null || _name.length() == 0)
        {
            throw new ToolCorruptException("Tool has no name");
        }
        // Children of any other type fall through the chain and are skipped silently.
        for (int i = 0; i < tool.getNovaCount(); i++)
        {
            Nova child = tool.getNovaAt(i);
            String type = child.getType();
            if ("sql".equals(type))
            {
                _sql = new ToolDescriptionComponent(child);
                _toolType = TYPE_SQL;
            }
            else if ("journal".equals(type))
            {
                _journal = new ToolDescriptionComponent(child);
            }
            else if ("execute".equals(type))
            {
                _cgi = new ToolDescriptionComponent(child);
                _toolType = TYPE_CGI;
            }
            else if ("command".equals(type))
            {
                _commands.add(new ToolDescriptionComponent(child));
                _toolType = TYPE_COMMAND;
            }
            else if ("prompt".equals(type))
            {
                // Prompts stay raw Novas; getPromptAt hands them back as they are.
                _prompts.add(child);
            }
        }
        if (_toolType == -1)
        {
            throw new ToolCorruptException("Tool " + _name + " has no sql, execute or command part");
        }
    }

    public String getName()
    {
        return _name;
    }

    public int getToolType()
    {
        return _toolType;
    }

    public ToolDescriptionComponent getSqlComponent()
    {
        return _sql;
    }

    /**
     * @return the journal part of an SQL tool, or null
     */
    public ToolDescriptionComponent getJournalComponent()
    {
        return _journal;
    }

    public ToolDescriptionComponent getCGIComponent()
    {
        return _cgi;
    }

    public ToolDescriptionComponent[] getCommandComponents()
    {
        // Returns a fresh array in document order, which is empty when there are no commands.
        return (ToolDescriptionComponent[]) _commands.toArray(new ToolDescriptionComponent[_commands.size()]);
    }

    public int getPromptCount()
    {
        return _prompts.size();
    }

    public Nova getPromptAt(int index)
    {
        return (Nova) _prompts.get(index);
    }

    public String getAclsString()
    {
        // Defaults to "*" when the tool has no acl property.
        return (String) _tool.getProperty("acl", "*");
    }

    public String getMethodString()
    {
        return (String) _tool.getProperty("method", "GET");
    }
}
