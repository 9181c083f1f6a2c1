/*
 * Gives the name "group" to the element that AbstractTaskBuilder creates on first use, so
 * properties and sub-elements set through this builder land on a group element. With no checks in
 * validate, getTask returns whatever was built and clears the builder.
 */
package com.velvedex.ncw.migrator.mohican.helper;

/**
 * Implementation of the TaskBuilder for the
 * &lt;group&gt; sub-element task.
 */
public class GroupSubelementBuilder extends AbstractTaskBuilder {

   /**
    * Values accepted under the action property key.
    */
   public static final String ACTION_PROP = "action";
   public static final String ACTION_ADD_VALUE = "add";
   public static final String ACTION_DELETE_VALUE = "delete";

   public static final String NAME_PROP = "name";
   public static final String DESKTOP_GROUP_NAME = "Desktop";

   public static final String ELEMENT_NAME = "group";

   public static final String CLASSNAME =
        "com.velvedex.ncgf.security.anttask.NestedGroup";

   protected String getTaskName() {
      return ELEMENT_NAME;
   }

   /**
    * No validation is performed.
    */
   protected void validate() {

   }

}
