/*
 * Names the usertask element and holds its attribute keys and action values;
 * UserTaskPropTranslator fills ACCOUNTUSERNAME, ACCOUNTPASSWORD, FNAME, LNAME, USEEXTAUTHSOURCE
 * and ACTIVE from a user's properties.
 */
package com.velvedex.ncw.migrator.mohican.helper;

public class UserTaskBuilder extends AbstractTaskBuilder {

    public static final String ACTION = "action";

    public static final String ACTION_CREATE_VALUE = "create";

    public static final String ACTION_DELETE_VALUE = "delete";

    public static final String ACTION_MODIFY_VALUE = "modify";

    public static final String ACCOUNTUSERNAME = "accountusername";

    public static final String ACCOUNTPASSWORD = "accountpassword";

    public static final String FNAME = "firstname";

    public static final String LNAME = "lastname";

    public static final String MODEL = "model";

    public static final String USEEXTAUTHSOURCE = "useextauthsource";

    public static final String ACTIVE = "active";

    public static final String TASK_NAME = "usertask";

    public static final String CLASSNAME = "com.velvedex.ncgf.security.anttask.UserAntTask";

    protected String getTaskName() {
        return TASK_NAME;
    }

    /**
     * Empty, so this subclass adds no checks of its own.
     */
    protected void validate() {
        // intentionally empty
    }
}
