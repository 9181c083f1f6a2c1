package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

/**
 * Builds the access component from the selected classes and groups (the page posts every option
 * of the selected lists in the SelHilited arrays):
 * <pre>
 * access--+--osfield---criterion(name="Class")--value(value)...
 *         \--security--criterion(name="Group")--value(value)...
 * </pre>
 * Both criteria are always written, so AccessDefinitionBuilder can read the tool back.
 */
class AccessCompBuilder implements ComponentBuilder, AccessCriteriaConstants {

    public void buildComponent(ToolDefinition toolDef, Nova saveTool) {
        Nova accessNova = new Nova(ACCESS_NODE);
        // Appended after what saveTool already holds. A second call adds a second access node, and
        // both are read back.
        accessNova.addNova(buildCriteria(OSFIELD_NODE, CRITERION_CLASS_VALUE, toolDef.getAccessClassesSelHilited()));
        accessNova.addNova(buildCriteria(SECURITY_NODE, CRITERION_GROUP_VALUE, toolDef.getAccessGroupsSelHilited()));
        saveTool.addNova(accessNova);
    }

    private Nova buildCriteria(String type, String name, String[] values) {
        Nova criteria = new Nova(type);
        Nova criterion = new Nova(CRITERION_NODE);
        criterion.setProperty(CRITERION_NAME_PROP, name);
        // Null values give a criterion with no values. No Group values means mayRun lets every
        // user run the tool.
        for (int i = 0; values != null && i < values.length; i++) {
            Nova value = new Nova(VALUE_NODE);
            value.setProperty(VALUE_VALUE_PROP, values[i]);
            criterion.addNova(value);
        }
        criteria.addNova(criterion);
        return criteria;
    }
}
