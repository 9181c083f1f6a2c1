package com.velvedex.ncw.applet.tools;

import com.velvedex.ncw.applet.tools.parameter.Parameter;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The default implementation of a CompoundTool.
 * <p />
 * @see CompoundTool
 */
public class CompoundToolImpl implements CompoundTool {

    /** The tool's name. */
    private String _name;

    /** This Collection of Tool objects  contained in this
     *  CompoundTool. */
    private Collection _tools;

    /**
     * Stays null until setAccessCriteria is called; lookups then give empty results.
     */
    private AccessCriteria _criteria;

    /**
     * Set when any JournalTool is added and never cleared, since this class never removes tools.
     */
    private boolean _hasJournal = false;

    /**
     * Constructor.
     *
     * @param name  The name to give to this CompoundTool.
     */
    public CompoundToolImpl(String name) {

        _name = name;
        _tools = new ArrayList();
    }

    /**
     * Returns the name of this CompoundTool.
     *
     * @return The name String for this CompoundTool.
     */
    public String getName() {

        return _name;
    }

    /**
     * Adds a Tool object to this CompoundTool.
     *
     * @param tool The Tool object to add to this CompoundTool.
     * @return <code>true</code> if the Tool was added ok, otherwise
     *  <code>false</code> is returned.
     */
    public boolean putTool(Tool tool) {

        if (tool instanceof JournalTool)
            _hasJournal = true;

        // Duplicates are allowed and insertion order is kept.
        return _tools.add(tool);
    }

    /**
     * Returns the Tool objects of which this CompoundTool object is
     * composed.
     *
     * @return A Collection of Tool objects of which this
     *  CompoundTool consists.
     */
    public Collection getTools() {

        // The internal list itself is returned, so changes made by callers change this tool.
        return _tools;
    }

    /**
     * Returns the enabled setting for this CompoundTool, or
     * <code>false</code> if there are no Tool objects assigned to
     * this CompoundTool.
     *
     * A CompoundTool is enabled if its contained Tool objects are enabled.
     * If a CompoundTool is to contain multiple Tools then these must each
     * have matching enabled values.
     *
     * @return The enabled setting for this CompundTool, or
     *  <code>false</code> if there are no Tool objects assigned to
     *  this CompoundTool.
     */
    public boolean isEnabled() {

        // Only the first tool is consulted, so for tools enabled then disabled the result is true;
        // the rest are expected to match.
        if (_tools == null) {
            return false;
        }
        Iterator toolsIt = _tools.iterator();
        if (toolsIt.hasNext()) {
            return ((Tool) toolsIt.next()).isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Returns a Collection of attribute names from the specified
     * access criterion object of type <code>type</code> and with name
     * <code>attName</code>. An empty collection is returned if the
     * tool has no access criteria object with the given name or with
     * the given type.
     *
     * This delegates to the AcessCriteria object maintained by this
     * CompundTool.
     *
     * @param type The type of access criteria object to get, e.g.,
     *  <code>include</code> or <code>prevent</code>..
     * @param attName The name of the Access Criteria object to get,
     *  e.g., <code>Severity</code>.
     * @return A Collection of attribute names to test this
     *  CriterionObject with, or an empty Collection if no such
     *  Criteria object existed.
     * @see AccessCriteria
     */
    public Collection getAccessCriterion(String type, String attName) {

        if (_criteria != null) {
            return _criteria.getAccessCriterion(type, attName);
        } else {
            ClientLogger.log(2,
                             "Access criteria not set for Tool: " + _name);
            // A fresh empty list each time, so callers may modify it freely.
            return new ArrayList();
        }
    }

    /**
     * Passes the supplied AccessCriteria object to the AccessCriteria
     * object maintained by this CompundTool.
     *
     * @param criteria The AccessCriteria object to set on this
     *  CompundTool.
     */
    public void setAccessCriteria(AccessCriteria criteria) {

        _criteria = criteria;
    }

    /**
     * Returns whether an AccessCriterion exists on this CompoundTool
     * of the specified type or name.
     *
     * This delegates to the AcessCriteria object maintained by this
     * CompundTool.
     *
     * @param type The type of CritionObject about which to enquire,
     *  e.g., <code>include</code> or <code>prevent</code>.
     * @param name The name of the CriterionObject about which to
     *  enquire, e.g., <code>Severity</code>.
     * @return <code>true</code> if this CompoundTool contains an
     *  AccessCriterion of the specified type and name, otherwise
     *  <code>false</code>.
     * @see AccessCriteria
     */
    public boolean hasAccessCriterion(String type, String name) {

        // Checked here so a missing criteria object answers false without the log line
        // getAccessCriterion writes.
        if (_criteria == null) {
            return false;
        }
        Collection criterionVals = getAccessCriterion(type, name);
        return criterionVals.size() > 0;
    }

    /**
     * Returns a Collection of all the variable parameters available
     * in all the Tools of which this CompoundTool is composed.
     *
     * Parameter objects with the same name and conversion are
     * returned only once. For a tool with XML such as:
     * <pre>
     * &lt;text value =&#034;name : &#034; /&gt;
     * &lt;variable name =&#034;pete&#034; /&gt;
     * &lt;text value =&#034; id : &#034; /&gt;
     * &lt;variable name =&#034;pete&#034; /&gt;
     * </pre>
     * only one of the two variables is returned.
     *
     * @return A Collection of Parameter objects representing the
     *  variables available in all the Tools within this
     *  CompoundTool.
     * @see Parameter
     */
    public Collection getVars() {

        return getParams("variable");
    }

    /**
     * Returns whether the Tool objects with which this CompoundTool
     * is composed contain at least one field parameter.
     *
     * @return <code>true</code> if a Tool object contained within
     *  this CompoundTool instance has a field parameter, otherwise
     *  <code>false</code>.
     */
    public boolean hasFields() {

        Collection fields = getFields();
        return fields != null && fields.size() > 0;
    }

    /**
     * Returns a Collection of all the field parameters available in
     * all the Tools of which this CompoundTool is composed.
     *
     * @return A Collection of Parameter objects representing the
     *  fields available in all the Tools this CompoundTool contains.
     * @see Parameter
     */
    public Collection getFields() {

        return getParams("field");
    }

    /**
     * Returns a Collection of all the prompt parameters available in
     * all the Tools of which this CompoundTool is composed.
     *
     * @return A Collection of Parameter objects representing the
     *  prompts available in all the Tools this CompoundTool contains.
     * @see Parameter
     */
    public Collection getPrompts() {

        return getParams("prompt");
    }

    /**
     * Replaces all of the variable parameters of which thie
     * CompoundTool is composed with standard text and a set value.
     *
     * @param params A map of the parameter name to the value that
     *  will be used in place of the parameter
     * @see Parameter
     */
    public void replaceParams (Map params) {
        // Every tool receives the same map, in the order the tools were added.
        Iterator it = _tools.iterator();
        while (it.hasNext()) {
            Tool tool = (Tool)it.next();
            tool.replaceParams (params);
        }
    }

    /**
     * Returns a Collection of all the parameters of the given type
     * available in all the Tools of which this CompoundTool is
     * composed.
     *
     * @param paramType The type of parameter to get, e.g., variable,
     *  prompt, field.
     * @return A Collection of Parameter objects representing the
     *  parameters of the given type, or an empty Collection if there
     *  are no such parameters...
     * @see Parameter
     */
    private Collection getParams(String paramType) {

        // keyed by name and conversion so duplicate parameters appear once
        Map paramsMap = new HashMap();
        Iterator it = _tools.iterator();
        while (it.hasNext()) {
            Tool tool = (Tool)it.next();
            Collection toolParams = getParamObjs (tool, paramType);
            Iterator paramIt = toolParams.iterator();
            while (paramIt.hasNext()) {
                Parameter param = (Parameter)paramIt.next();
                // The key is the name followed directly by the conversion; a later parameter with
                // the same key replaces the earlier one, so two "pete" variables with equal
                // conversion yield one entry.
                String nameNConv = param.getParamName() + param.getConvert();
                paramsMap.put(nameNConv,param);
            }
        }
        // HashMap values come back in no fixed order, unrelated to tool or parameter order.
        return paramsMap.values();
    }

    /**
     * Gets the tool's parameters of the given type as Parameter objects.
     *
     * @param tool The tool whose parameters will be used.
     * @param paramType The type of parameter to get, e.g., variable,
     *  prompt, field.
     * @see Parameter
     * @return A collection of all of the tool's parameters.
     */
    private Collection getParamObjs (Tool tool, String paramType)
    {
        assert tool != null : "tool must not be null!";
        assert ("variable".equals(paramType) ||
                "field".equals(paramType) ||
                "prompt".equals(paramType)) :
                "Invalid paramType!";

        // Stays an empty list for any other paramType when assertions are disabled.
        Collection toolParams = new ArrayList();
        if ("variable".equals(paramType)) {
            toolParams = tool.getVars();
        } else if ("field".equals(paramType)) {
            toolParams = tool.getFields();
        } else if ("prompt".equals(paramType)) {
            toolParams = tool.getPrompts();
        }

        return toolParams;
    }

    /**
     * Returns <code>true</code> if there are any tools in this CompoundTool
     * that log to custom journals.
     *
     * @return <code>true</code> if there are any tools in this CompoundTool
     * that log to custom journals.
     */
    public boolean hasJournal() {
        return _hasJournal;
    }

}
