/*
 * Holds the task name "role" and the attribute keys and role values that
 * UserGroupRoleTasksGenerator uses when it builds nested role elements.
 */
package com.velvedex.ncw.migrator.mohican.helper;

public class RoleSubelementBuilder extends AbstractTaskBuilder {

    public static final String ACTION_PROP = "action";

    public static final String ACTION_ADD_VALUE = "add";

    public static final String ACTION_DELETE_VALUE = "delete";

    public static final String NAME_PROP = "name";

    public static final String USER_ROLE = "user";

    public static final String NCW_USER_ROLE = "ncw_user";

    public static final String ELEMENT_NAME = "role";

    public static final String CLASSNAME = "com.velvedex.ncgf.security.anttask.NestedRole";

    protected String getTaskName() {
        return ELEMENT_NAME;
    }

    /**
     * Empty, so this subclass adds no checks of its own.
     */
    protected void validate() {
        // intentionally empty
    }
}
