/*
 * Caches, per data source, the menu definitions fetched from a server as Nova trees, along with
 * the names of every tool reachable through those menus. resync builds a menuRequest, sends it
 * through the comms manager and unpacks the single reply. It then stores the reply through
 * storeMenus and passes the collected tool names to the tool store singleton for its own resync.
 * storeMenus checks that the root is an ok menuResponse and resets both maps for that data source.
 * It then walks each menu under the first child, keying menus by name and gathering tool names
 * recursively. clearMenus empties both maps together, so they stay in step.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.SingletonManager;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MenuStoreImpl implements MenuStore {

    //Mapping from dataSource to menusMap.
    private Map _dataSourceMenuMaps;

    //Mapping from dataSource to Collection of tools names under menus.
    private Map _dSMenuToolsMap;


    //Public API.
    public MenuStoreImpl() {
        // Both maps use the data source string as key: the first holds a map from menu name to
        // menu Nova, the second a set of tool names collected from those menus.
        _dataSourceMenuMaps = new HashMap();
        _dSMenuToolsMap = new HashMap();
    }

    /**
     * The lookup has two levels: first the data source's menu map, then the menu by name. A
     * missing data source and a missing menu both raise MenuNotFoundException, each with its own
     * message. A menu stored without a name property can only be found under the empty string.
     */
    public Nova getMenu(String menuName, String dataSource)
            throws MenuNotFoundException {
        assert (menuName != null) : "null menuName!";
        assert (dataSource != null) : "null dataSource!";

        ClientLogger.logEntry("MenuStoreImpl",
                              "getMenu",
                              new Object[]{menuName,
                                           dataSource});

        Map menuMap = (Map) _dataSourceMenuMaps.get(dataSource);

        if (menuMap == null) {
            throw new MenuNotFoundException("Cannot find menus for datasource: " +
                                            dataSource);
        }

        Nova menuNova = (Nova) menuMap.get(menuName);

        if (menuNova == null) {
            throw new MenuNotFoundException("Cannot find menu: " + menuName);
        }

        return menuNova;
    }

    /**
     * Drops menus and tool names for every data source at once, so getMenu throws for all of them
     * until storeMenus or resync runs again.
     */
    public void clearMenus() {
        _dataSourceMenuMaps.clear();
        _dSMenuToolsMap.clear();

        ClientLogger.log(3, "MenuStoreImpl", "clearMenus",
                         "Menus cleared.");
    }

    /**
     * Store the menus in the Nova menuContainer, for which the corresponding
     * dataSource is dataSource.
     */
    public void storeMenus(Nova menuContainer, String dataSource)
            throws CannotStoreMenuException
    {
        // Any menus and tool names from an earlier call for the same data source are replaced, not
        // merged. If checkNova throws, neither map has been touched yet.
        assert (menuContainer != null) : "null menuContainer!";
        assert (dataSource != null) : "null dataSource!";

        ClientLogger.logEntry("MenuStoreImpl",
                              "storeMenus",
                              new Object[]{menuContainer.getType(),
                                           dataSource});

        //This xml structure should look like this:
        //<menuResponse>
        //   <describeUsersMenus>  <-- child(0)
        //      <menu>             <-- child(i)

        //Do some checks.
        checkNova("menuResponse", menuContainer);

        //Prepare and store.
        _dataSourceMenuMaps.put(dataSource, new HashMap());
        // The fresh set must be in place before createMenusMap runs, because populateMenuToolsMap
        // looks it up by data source and only logs when it is absent. As a set, it records a tool
        // listed under several menus once.
        _dSMenuToolsMap.put(dataSource, new HashSet());

        // Only the first child, expected to be describeUsersMenus, is read; any later children are
        // ignored.
        Nova describeUsersMenus = menuContainer.getNovaAt(0);
        Map menuMap = createMenusMap(describeUsersMenus, dataSource);

        // Overwrites the empty map put in place above.
        _dataSourceMenuMaps.put(dataSource, menuMap);
    }

    /**
     * Create Map of Nova objects representing each <menu>, keyed by the menu
     * name.
     *
     * @param menusNova - Nova object representing <describeUsersMenus>
     * @param dataSource - associated dataSource.
     */
    private Map createMenusMap(Nova menusNova, String dataSource) {
        assert (menusNova != null) : "null menusNova!";

        Map menusMap = new HashMap();

        // Each direct child is taken as a menu. If two menus share a name, the later one replaces
        // the earlier in the map, while the tools of both stay in the set.
        for (int i = 0; i < menusNova.getNovaCount(); i++) {
            Nova menuNova = menusNova.getNovaAt(i);

            populateMenuToolsMap(menuNova, dataSource);

            menusMap.put(getMenuName(menuNova), menuNova);
        }

        return menusMap;
    }

    /**
     * If storing the reply fails, the exception is logged and the tool store is not contacted.
     */
    public void resync(ToolCommsManager commsMgr, String dataSource) {
        assert (commsMgr != null) : "null commsMgr!";
        assert (dataSource != null) : "null dataSource!";

        ClientLogger.logEntry("MenuStoreImpl",
                              "resync",
                              new Object[]{commsMgr,
                                           dataSource});

        //Send menu requests to server and obtain responses.
        //Send menuRequest for menus associated with user.
        Nova menuReqNova = createMenuReq();

        ClientLogger.log(3, "MenuStoreImpl", "resync",
                         "menuReqNova:\n{0}", new Object[]{menuReqNova});

        Collection menuReqColl = new ArrayList();

        menuReqColl.add(menuReqNova);

        // The request goes out as a one-element collection because sendGeneralReqToServer takes
        // and returns collections.
        Collection menuRespColl =
                commsMgr.sendGeneralReqToServer(menuReqColl, dataSource);
        assert (menuRespColl != null) : "null menuRespColl!";

        // An empty response collection yields a bare Nova rather than null, so storeMenus still
        // receives a non-null container.
        Nova menuRespNova = unpackRespColl(menuRespColl);

        ClientLogger.log(3, "MenuStoreImpl", "resync",
                         "menuRespNova:\n{0}", new Object[]{menuRespNova});

        //Store the menus obtained.
        try {
            storeMenus(menuRespNova, dataSource);
        } catch (CannotStoreMenuException csme) {
            ClientLogger.logException(csme);

            return;
        }

        //Now check the ToolStore and resync if necessary.
        Collection menuToolsColl =
                (Collection) _dSMenuToolsMap.get(dataSource);

        // The tool store is only asked to resync when at least one tool name was found in the
        // stored menus.
        if ((menuToolsColl != null) && (!menuToolsColl.isEmpty())) {
            //The menuToolsColl is not empty, so we need to determine whether
            //or not the ToolStore needs to be resynced.

            //Call the ToolStore to resync with server.
            ClientToolStore toolStore = getToolStore();

            toolStore.resync(menuToolsColl, commsMgr, dataSource);
        }
    }

    /**
     * Looked up from StoreSingletonManager under the key "toolStore" on every call; it is not kept
     * in a field.
     */
    private ClientToolStore getToolStore() {
        //Get the ToolStore from the SingletonManager.
        SingletonManager storeSinglMgr = StoreSingletonManager.getInstance();
        assert (storeSinglMgr != null) : "null storeSinglMgr!";

        ClientToolStore toolStore =
                (ClientToolStore) storeSinglMgr.getSingleton("toolStore");
        assert (toolStore != null) : "null toolStore!";

        return toolStore;
    }

    /**
     * Two checks: the node type must equal expNovaType and its "result" property must be "ok". A
     * missing result defaults to "notOk", so absence also fails. For example, a menuResponse with
     * result "error" throws "Received bad menu request result: error".
     */
    private void checkNova(String expNovaType, Nova nova)
            throws CannotStoreMenuException {
        assert (expNovaType != null) : "null expNovaType!";
        assert (nova != null) : "null nova!";

        String novaType = nova.getType();

        if (!expNovaType.equals(novaType)) {
            throw new CannotStoreMenuException("Incorrect Nova type: " + novaType);
        }

        String respStatus = (String) nova.getProperty("result", "notOk");

        if (!"ok".equals(respStatus)) {
            throw new CannotStoreMenuException("Received bad menu request result: " +
                                               respStatus);
        }
    }

    /**
     * The request tree is fixed and does not depend on the user or the data source.
     */
    private Nova createMenuReq() {
        //<menuRequest>
        //   <describeUsersMenus />
        //</menuRequest>
        Nova reqAllMenusNova = new Nova("describeUsersMenus");
        Nova menuReqNova = new Nova("menuRequest");

        menuReqNova.addNova(reqAllMenusNova);

        return menuReqNova;
    }

    /**
     * Only one response is expected. With none, the problem is logged and a bare Nova is returned
     * instead of null.
     */
    private Nova unpackRespColl(Collection menuRespColl) {
        assert (menuRespColl != null) : "null menuRespColl!";

        Object[] menuRespNovas = menuRespColl.toArray();

        if (menuRespNovas.length < 1) {
            ClientLogger.log(0, "MenuStoreImpl",
                             "unpackRespColl",
                             "Unable to obtain response Nova from Collection.");
            return new Nova();
        } else {
            assert (menuRespNovas.length == 1) :
            "menuRespNovas should contain only one Nova!";
            return (Nova) menuRespNovas[0];
        }
    }

    /**
     * A menu without a "name" property is logged and keyed under the empty string, so several such
     * menus replace each other in the menu map.
     */
    private String getMenuName(Nova menuNova) {
        assert (menuNova != null) : "null menuNova!";

        String menuName = null;

        try {
            menuName = (String) menuNova.getProperty("name");
        } catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);

            menuName = "";
        }

        return menuName;
    }

    private void populateMenuToolsMap(Nova menuNova, String dataSource) {
        assert (menuNova != null) : "null menuNova!";
        assert (dataSource != null) : "null dataSource!";

        Collection menuToolsColl =
                (Collection) _dSMenuToolsMap.get(dataSource);

        if (menuToolsColl != null) {
            populateToolsColl(menuToolsColl, menuNova);

            _dSMenuToolsMap.put(dataSource, menuToolsColl);
        } else {
            ClientLogger.log(0, "MenuStoreImpl",
                             "populateMenuToolsMap",
                             "Unable to obtain menu tools collection");
        }
    }

    /**
     * Walks depth first: "tool" children add their name, nested "menu" children recurse into the
     * same collection, and any other type is logged and skipped. For example, menu{tool a,
     * menu{tool b}, separator} adds a and b and logs separator.
     */
    private void populateToolsColl(Collection menuToolsColl, Nova menuNova) {
        assert (menuToolsColl != null) : "null menuToolsColl!";
        assert (menuNova != null) : "null menuNova!";

        for (int i = 0; i < menuNova.getNovaCount(); i++) {
            Nova subNova = menuNova.getNovaAt(i);

            if (subNova.getType().equals("tool")) {
                String toolName = null;

                try {
                    toolName = (String) subNova.getProperty("name");
                } catch (NoSuchItemException nsie) {
                    ClientLogger.logException(nsie);

                    // A tool with no name ends the walk of this menu level, so its later siblings
                    // are not collected; enclosing levels carry on with their own remaining
                    // children.
                    return;
                }

                if (toolName != null) {
                    menuToolsColl.add(toolName);
                }
            }
            else if (subNova.getType().equals("menu")) {
                populateToolsColl(menuToolsColl, subNova);
            } else {
                ClientLogger.log(2, "MenuStoreImpl",
                                 "populateToolsColl",
                                 "Obtained unexpected Nova: " +
                                 subNova.getType());
            }
        }
    }

    /**
     * Returns the stored set itself for the data source, or null if nothing has been stored for
     * it.
     */
    protected Collection getMenuToolsColl(String dataSource) {
        return (Collection) _dSMenuToolsMap.get(dataSource);
    }
}
