package com.velvedex.ncw.applet.tools;

import java.util.Collection;
import java.util.Map;

/**
 * A named tool made of one or more Tools and the criteria on which it may be run.
 */
public interface CompoundTool
{
    /**
     * getAccessCriterion takes a criteria type and criterion name as in AccessCriteria, e.g.
     * "osfield", "Class".
     */
    public boolean putTool(Tool tool);

    public Collection getTools();

    public boolean isEnabled();

    public Collection getAccessCriterion(String type, String attName);

    public void setAccessCriteria(AccessCriteria criteria);

    public Collection getVars();

    public Collection getFields();

    public Collection getPrompts();

    public void replaceParams(Map params);
}
