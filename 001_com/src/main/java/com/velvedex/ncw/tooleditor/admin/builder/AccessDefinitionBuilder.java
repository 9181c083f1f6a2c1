/*
 * Fills a ToolDefinition's selected access classes and groups from an "access" Nova node.
 * buildDefinition checks the node, then walks its children in order, sending "osfield" children to
 * processOSField and "security" children to processSecurity; any other type is only logged. Each
 * processor reads only its first child, and if that is a "criterion" with the expected name it
 * gathers the "value" property of every grandchild into a set. Otherwise it stores an empty list.
 * NoSuchItemException from Nova lookups is rethrown wrapped in ToolEditorException.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;
import com.velvedex.wave.utility.LogFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * AccessDefinitionBuilder handles the display of access parameters for a tool.
 * Access includes groups and classes of operators that can see the tool.
 *
 */

public class AccessDefinitionBuilder implements DisplayDefinitionBuilder, AccessCriteriaConstants {


    public AccessDefinitionBuilder() {

    }

    /**
     * access--+--osfield---criterion (name="Class")
     *         \--security--criterion (name="Group")
     *
     *		Unrecognized criteria types are logged and skipped.
     *
     * @throws ToolEditorException if access Nova is invalid
     */
    public void buildDefinition(Nova toolComp, ToolDefinition toolDef) throws ToolEditorException {
        // A null node, a type other than "access" or a node with no children is rejected before
        // any ToolDefinition field is touched.
        if (!isValidAccessComp(toolComp)) {
            throw new ToolEditorException("Invalid Access component Nova:\n" + toolComp);
        }

        try {
            // Each processor replaces the whole collection, so if the same criteria type appears
            // twice, the later child wins.
            for (int i = 0; i < toolComp.getNovaCount(); i++) {
                Nova criteria = toolComp.getNovaAt(i);

                String criteriaType = criteria.getType();
                if ("osfield".equals(criteriaType)) {
                    processOSField(criteria, toolDef);
                } else if ("security".equals(criteriaType)) {
                    processSecurity(criteria, toolDef);
                } else {
                    LogFile.println("WARNING AccessDefinitionBuilder.buildDefinition() Unrecognized access criteria: " + criteriaType);
                }
            } // end for (..
        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }
    }

    /**
     *		Assumption - there is only one type of security criterion.
     */
    private void processSecurity(Nova secCriteria, ToolDefinition toolDef) throws NoSuchItemException {
        if (secCriteria.getNovaCount() < 1) {
            // An empty node clears the selection instead of leaving whatever the ToolDefinition
            // held before.
            toolDef.setAccessGroupsSelected(new ArrayList());
            return;
        }

        // Only the first child is examined; any further criterion children are ignored.
        Nova criterion = secCriteria.getNovaAt(0);
        // maybe do a OO-type check on criterion.getType();
        if (!"criterion".equals(criterion.getType())
                || !"Group".equals(criterion.getProperty("name"))) {
            // A criterion that is not of type "criterion" named "Group" is logged and treated as
            // no groups selected.
            LogFile.println("WARNING AccessDefinitionBuilder.processSecurity() Unrecognized security access criterion:\n" + criterion);
            toolDef.setAccessGroupsSelected(new ArrayList());
            return;
        }

        // HashSet drops duplicates, so two grandchildren both valued "Ops" give one entry, and the
        // stored order is not kept.
        Collection groups = new HashSet();
        for (int i = 0; i < criterion.getNovaCount(); i++) {
            groups.add(criterion.getNovaAt(i).getProperty("value"));
        } // end for (..
        toolDef.setAccessGroupsSelected(groups);
    }

    /**
     *		Assumption - there is only one type of os field criterion.
     */
    private void processOSField(Nova osCriteria, ToolDefinition toolDef) throws NoSuchItemException {
        if (osCriteria.getNovaCount() < 1) {
            // Same rule as the security path: no children means an empty class selection.
            toolDef.setAccessClassesSelected(new ArrayList());
            return;
        }

        Nova criterion = osCriteria.getNovaAt(0);
        if (!"criterion".equals(criterion.getType())
                || !"Class".equals(criterion.getProperty("name"))) {
            LogFile.println("WARNING AccessDefinitionBuilder.processSecurity() Unrecognized osfield access criterion:\n" + criterion);
            toolDef.setAccessClassesSelected(new ArrayList());
            return;
        }

        // The same set-based collection as for groups, here keyed on the "Class" criterion's
        // grandchildren.
        Collection classes = new HashSet();
        for (int i = 0; i < criterion.getNovaCount(); i++) {
            classes.add(criterion.getNovaAt(i).getProperty("value"));
        } // end for (..
        toolDef.setAccessClassesSelected(classes);
    }

    private boolean isValidAccessComp(Nova accessComp) {
        // Guards the type check against a missing access component.
        if (accessComp == null) return false;
        if ("access".equals(accessComp.getType())
                && accessComp.getNovaCount() >= 1) return true;
        return false;
    }
}
