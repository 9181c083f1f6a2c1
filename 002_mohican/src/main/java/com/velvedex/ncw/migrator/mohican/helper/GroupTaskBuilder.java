/*
 * Gives the name "grouptask" to the element that AbstractTaskBuilder creates on first use. Because
 * validate accepts anything, each getTask returns the built element and clears the builder for the
 * next group.
 */
package com.velvedex.ncw.migrator.mohican.helper;

/**
 * Implementation of the TaskBuilder for the
 * &lt;grouptask&gt; task.
 */
public class GroupTaskBuilder extends AbstractTaskBuilder {

   public static final String ACTION = "action";
   public static final String ACTION_CREATE_VALUE = "create";
   public static final String ACTION_DELETE_VALUE = "delete";

   /**
    * AclsMigrationHelper sets this key once per group file, reusing its other prefilled keys.
    */
   public static final String GROUPNAME = "groupname";
   public static final String ACTIVE = "active";

   public static final String TASK_NAME = "grouptask";

   public static final String CLASSNAME =
        "com.velvedex.ncgf.security.anttask.GroupAntTask";


   protected String getTaskName() {
      return TASK_NAME;
   }

   /**
    * No validation is performed.
    */
   protected void validate() {

   }

}
