/*
 * Serves the applet's tool manager requests through a lazily created singleton. processTransaction
 * checks the target, then walks the request's child actions in order and appends one answer for
 * each. Menu actions are answered from the menu store, with each of the user's menus copied and
 * its sub menus expanded in place by expandMenu. Tool actions are answered from the tool store,
 * and mayRun filters them by the tool's group criteria against the user's groups. Both describe
 * methods set result=ok even when some entries were skipped and only logged.
 */
package com.velvedex.ncw.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.acl.NCWGroupManager;
import com.velvedex.ncw.tooleditor.admin.ToolUtilities;
import com.velvedex.ncw.tools.menu.NCWMenu;
import com.velvedex.ncw.tools.menu.ServerMenuStoreManager;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.utility.LogFile;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Answers the applet's tool manager requests (target "toolManager"):
 * menuRequest{describeUsersMenus} with menuResponse(result=ok){describeUsersMenus{menu...}},
 * and toolRequest{describe(name)...} with toolResponse(result=ok){tool...}.
 */
public class NCWToolManager
{
    private static NCWToolManager _INSTANCE = null;

    /**
     * Synchronized, so two first calls running at once still create a single instance.
     */
    public static synchronized NCWToolManager getInstance()
    {
        if (_INSTANCE == null)
        {
            _INSTANCE = new NCWToolManager();
        }
        return _INSTANCE;
    }

    private NCWToolManager()
    {
    }

    /**
     * @return a "response" Nova with one entry per action of the request
     */
    public Nova processTransaction(Nova request)
    {
        Nova response = new Nova(NCWTCommConst.RESPONSE);

        // A request for any other target gets only the error result and its comment, and none of
        // its actions are looked at.
        if (!NCWTCommConst.VALUE_TARGET_TOOL_MANAGER.equals(request
                .getAttributeValueByName(NCWTCommConst.PARAM_TARGET)))
        {
            response.setProperty(NCWTCommConst.PARAM_RESULT,
                    NCWTCommConst.VALUE_RESULT_ERR_INCORRECT_TARGET);
            response.setProperty(NCWTCommConst.PARAM_RESULT_COMMENT, "Request was "
                    + request.getAttributeValueByName(NCWTCommConst.PARAM_TARGET)
                    + " was not " + NCWTCommConst.VALUE_TARGET_TOOL_MANAGER);
            return response;
        }

        // The servlet sets this attribute from the session just before calling, so the name is the
        // logged-in user.
        String username = (String) request.getAttributeValueByName(NCWTCommConst.PARAM_USER);
        Enumeration actions = request.getNova();
        while (actions.hasMoreElements())
        {
            Nova action = (Nova) actions.nextElement();
            if (NCWTCommConst.REQUEST_MENU.equals(action.getType()))
            {
                response.addNova(describeMenus(action, username));
            }
            else if ("toolRequest".equals(action.getType()))
            {
                response.addNova(describeTools(action, username));
            }
            else
            {
                // An unknown action still gets an entry, so the response has one child per action,
                // in request order.
                response.addNova(new Nova(NCWTCommConst.RESPONSE_UNKNOWN));
            }
        }
        return response;
    }

    private Nova describeMenus(Nova menuRequest, String username)
    {
        Nova menuResponse = new Nova(NCWTCommConst.RESPONSE_MENU);
        ServerMenuStoreManager menuStore = ServerMenuStoreManager.getInstance();

        Enumeration operations = menuRequest.getNova();
        while (operations.hasMoreElements())
        {
            Nova operation = (Nova) operations.nextElement();
            // Each operation is answered with a node of its own type. Any operation other than
            // describeUsersMenus gets that node empty.
            Nova menus = new Nova(operation.getType());
            if ("describeUsersMenus".equals(operation.getType()))
            {
                Iterator names = menuStore.getUserMenuNames(username).iterator();
                while (names.hasNext())
                {
                    String name = (String) names.next();
                    NCWMenu menu = menuStore.getMenu(name);
                    if (menu != null)
                    {
                        // Each top menu starts with a new, empty enclosing set, so cycle tracking
                        // never carries over from one menu to the next.
                        menus.addNova(expandMenu(menu.toNova(), new HashSet()));
                    }
                    else
                    {
                        // A name the user is given but the store lacks is logged and skipped, and
                        // the other menus are still returned.
                        LogFile.println("WARNING NCWToolManager.describeMenus() Unknown menu " + name);
                    }
                }
            }
            menuResponse.addNova(menus);
        }
        // Set after the loop, so the result is ok even when menus were skipped.
        menuResponse.setProperty(NCWTCommConst.PARAM_RESULT, NCWTCommConst.VALUE_RESULT_OK);
        return menuResponse;
    }

    /**
     * Copies a stored menu, putting the stored definition of each sub menu in place of the
     * menu(name) item that names it (the applet reads sub menus in place). A sub menu that
     * contains itself, or is not stored, is left as the item. The store keeps menu labels
     * URL-encoded; the copies carry them decoded, as the applet shows them. A label that
     * does not decode (one stored as given, e.g. through WAAPI) goes as it is stored.
     */
    private Nova expandMenu(Nova menu, Set enclosing)
    {
        Nova copy = new Nova(menu.getType());
        Enumeration properties = menu.getPropertyNames();
        while (properties.hasMoreElements())
        {
            String property = (String) properties.nextElement();
            Object value = menu.getAttributeValueByName(property);
            try
            {
                // Only the label property is decoded. For example, a stored label "Run%20Tool" is
                // sent as "Run Tool", and a "+" also decodes to a space.
                copy.setProperty(property, NCWTCommConst.PARAM_LABEL.equals(property)
                        ? URLDecoder.decode((String) value, StandardCharsets.UTF_8) : value);
            }
            catch (IllegalArgumentException notEncoded)
            {
                // URLDecoder throws this for a malformed escape, for example a label such as
                // "100%" that was never encoded.
                copy.setProperty(property, value);
            }
        }
        String name = (String) menu.getAttributeValueByName(NCWTCommConst.PARAM_NAME);
        // The name is added before the children are visited and removed after them, so the set
        // holds only the chain of menus being expanded. A menu may appear in several sibling
        // branches. Only a menu nested inside itself stops: if A contains B and B contains A, the
        // A inside B stays a plain item.
        enclosing.add(name);
        for (int i = 0; i < menu.getNovaCount(); i++)
        {
            Nova item = menu.getNovaAt(i);
            String itemName = (String) item.getAttributeValueByName(NCWTCommConst.PARAM_NAME);
            NCWMenu subMenu = null;
            if ("menu".equals(item.getType()) && !enclosing.contains(itemName))
            {
                subMenu = ServerMenuStoreManager.getInstance().getMenu(itemName);
            }
            // Items that are not menus, menus already on the chain and menus missing from the
            // store are added as the item itself. Only stored sub menus are expanded.
            copy.addNova(subMenu == null ? item : expandMenu(subMenu.toNova(), enclosing));
        }
        // Removing the name lets later siblings expand this same menu again.
        enclosing.remove(name);
        return copy;
    }

    private Nova describeTools(Nova toolRequest, String username)
    {
        Nova toolResponse = new Nova("toolResponse");
        ServerToolStoreManager toolStore = ServerToolStoreManager.getInstance();

        Enumeration operations = toolRequest.getNova();
        while (operations.hasMoreElements())
        {
            Nova operation = (Nova) operations.nextElement();
            String name = (String) operation.getAttributeValueByName(NCWTCommConst.PARAM_NAME);
            // An operation without a name skips the store lookup and falls through to the warning.
            NCWTool tool = name == null ? null : toolStore.getTool(name);
            // An unknown tool, an operation other than describe, and a tool the user may not run
            // are all only logged. The response therefore lists just the tools this user may run.
            if ("describe".equals(operation.getType()) && tool != null && mayRun(tool, username))
            {
                toolResponse.addNova(tool.getDefinition());
            }
            else
            {
                LogFile.println("WARNING NCWToolManager.describeTools() Unable to describe tool " + name);
            }
        }
        toolResponse.setProperty(NCWTCommConst.PARAM_RESULT, NCWTCommConst.VALUE_RESULT_OK);
        return toolResponse;
    }

    /**
     * A tool that names groups (access/security/criterion(name=Group)) may be run by their
     * members only; the applet disables the tools it is not given.
     */
    private boolean mayRun(NCWTool tool, String username)
    {
        // getGroups builds a new list on every call, so the retainAll below changes that list only
        // and never the stored definition.
        Collection groups = ToolUtilities.getInstance().getGroups(tool.getDefinition());
        if (groups.isEmpty())
        {
            return true;
        }
        // This keeps only the groups the user belongs to. For example, tool groups [ops, admin]
        // and user groups [admin] leave [admin], so the tool may run. Values are matched with
        // equals.
        groups.retainAll(Arrays.asList(NCWGroupManager.getUserGroups(username)));
        return !groups.isEmpty();
    }
}
