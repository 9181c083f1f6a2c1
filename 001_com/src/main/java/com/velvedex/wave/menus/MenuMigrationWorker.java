/*
 * Migrates one menu tree into the server menu store by setting acl "*" on the menu and then adding
 * it. Store failures are printed and reported through the monitor but not rethrown. A failure to
 * read the name propagates to the caller.
 */
package com.velvedex.wave.menus;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.menu.ServerMenuStoreManager;
import com.velvedex.wave.utility.Utility;

public class MenuMigrationWorker {

    public void migrate(Nova nova) throws Exception {
        String name = (String) nova.getProperty("name");
        Utility.monitor(1, "Migrating menu " + name + " ...");
        // Only the menu and its direct children get the acl; deeper entries are left as they are.
        nova.setProperty("acl", "*");
        for (int i=0; i<nova.getNovaCount(); i++) {
            Nova child = nova.getNovaAt(i);
            child.setProperty("acl", "*");
        }
        try {
            ServerMenuStoreManager.getInstance().addMenu(nova);
            Utility.monitor(1, "menu " + name + " migrated.");
        } catch (Exception e) {
            Utility.printStackTrace(e);
            Utility.monitor(1, "Caught Exception! Menu " + name + " not migrated!");
        }
    }

}
