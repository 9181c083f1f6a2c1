/*
 * Reads a tool component's comma-separated "acl" property into the set of access groups chosen on
 * the tool definition. buildDefinition first checks that the component has an "acl" value at all,
 * then splits it and collects each group name.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

import java.util.Collection;
import java.util.HashSet;

class PiranhaAccessDefinitionBuilder implements DisplayDefinitionBuilder,
        PiranhaToolConstants {

    public void buildDefinition(Nova toolComp, ToolDefinition toolDef)
            throws ToolEditorException {
        if (!isValidToolNova(toolComp)) {
            throw new ToolEditorException("Invalid Tool Nova:\n" + toolComp);
        }

        String aclStr = null;
        try {
            aclStr = (String) toolComp.getProperty("acl");
        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }

        // Empty entries are skipped and duplicates collapse in the set, so "a,,b,a" yields {a, b};
        // a "*" anywhere drops the groups gathered so far and ends the scan.
        String[] acls = aclStr.split(",");
        Collection groups = new HashSet();
        for (int i = 0; i < acls.length; i++) {
            String acl = acls[i];
            if ("".equals(acl)) {
                // ignore
            } else if ("*".equals(acl)) {
                groups = new HashSet(); // an empty set indicates all selected
                break;
            } else {
                groups.add(acl);
            }
        }

        toolDef.setAccessGroupsSelected(groups);
    }

    /**
     * Valid only when the component is non-null and has an "acl" property set.
     */
    private boolean isValidToolNova(Nova toolNova) {
        if (toolNova == null) {
            return false;
        } else {
            Object accessStr = toolNova.getProperty("acl", null);
            return (accessStr == null) ? false : true;
        }
    }
}
