package com.velvedex.ncw.tooleditor.admin.builder;

/**
 * Names of the access component of a tool:
 * access / osfield / criterion(name="Class") / value(value) and
 * access / security / criterion(name="Group") / value(value).
 */
public interface AccessCriteriaConstants {

    /**
     * ToolUtilities reads these same names as literals, so a change here must be made there too or
     * saved access reads back empty.
     */
    public static final String ACCESS_NODE = "access";

    public static final String OSFIELD_NODE = "osfield";

    public static final String SECURITY_NODE = "security";

    public static final String CRITERION_NODE = "criterion";

    public static final String CRITERION_NAME_PROP = "name";

    public static final String CRITERION_CLASS_VALUE = "Class";

    public static final String CRITERION_GROUP_VALUE = "Group";

    public static final String VALUE_NODE = "value";

    public static final String VALUE_VALUE_PROP = "value";
}
