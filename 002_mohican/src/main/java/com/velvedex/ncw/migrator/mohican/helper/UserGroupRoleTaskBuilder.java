/*
 * Names the usergrouproletask element and holds its ACCOUNTUSERNAME key plus the nested group and
 * role element names and class names; UserGroupRoleTasksGenerator sets ACCOUNTUSERNAME for each
 * user.
 */
package com.velvedex.ncw.migrator.mohican.helper;

public class UserGroupRoleTaskBuilder extends AbstractTaskBuilder {

    public static final String ACCOUNTUSERNAME = "accountusername";

    public static final String TASK_NAME = "usergrouproletask";

    public static final String CLASSNAME = "com.velvedex.ncgf.security.anttask.UserGroupRoleAntTask";

    public static final String NESTED_GROUP_TASK_NAME = "group";

    public static final String NESTED_GROUP_CLASSNAME = "com.velvedex.ncgf.security.anttask.NestedGroup";

    public static final String NESTED_ROLE_TASK_NAME = "role";

    public static final String NESTED_ROLE_CLASSNAME = "com.velvedex.ncgf.security.anttask.NestedRole";

    protected String getTaskName() {
        return TASK_NAME;
    }

    /**
     * Empty, so no checks are added.
     */
    protected void validate() {
        // intentionally empty
    }
}
