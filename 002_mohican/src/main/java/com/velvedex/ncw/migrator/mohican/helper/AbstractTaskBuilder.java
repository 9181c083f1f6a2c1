package com.velvedex.ncw.migrator.mohican.helper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides partial implementation of TaskBuilder.
 */
public abstract class AbstractTaskBuilder implements TaskBuilder {

   //Generic property names
   public static final String USERNAME = "username";
   public static final String PASSWORD = "password";
   public static final String SERVER = "server";
   public static final String VERBOSE = "verbose";
   //Property names for TmasAnt tasks
   public static final String PROP_USERNAME = USERNAME;
   public static final String PROP_PASSWORD = PASSWORD;
   public static final String PROP_SERVER = SERVER;

   private TaskElement _taskElem;

   /**
    * Implementation of the method in the TaskBuilder interface.
    * The current implementation expects the properties to be <code>String</code>.
    * Before this method can be called, the <code>getTaskElement</code> method
    * has to be implemented in each of its subclasses as well.
    */
   public void buildProperties(Map taskProps) {
      // The element is created lazily on first use. Properties and sub-elements therefore
      // accumulate on the same element until getTask hands it off.
      TaskElement taskElem = getTaskElement();

      Set entrySet = taskProps.entrySet();
      Iterator entryIt = entrySet.iterator();
      while (entryIt.hasNext()) {
         Map.Entry propEntry = (Map.Entry) entryIt.next();
         // Every key and value must be a String, or the cast throws ClassCastException. Entries
         // applied before the failing one stay set on the element.
         taskElem.setProperty((String) propEntry.getKey(), (String) propEntry.getValue());
      }
   }

   /**
    * Implementation of the method in the TaskBuilder interface.
    * This method will set the specified elements as the sub-elements of the main
    * task element.
    */
   public void buildTaskElements(TaskElement[] elements) {
      TaskElement taskElem = getTaskElement();
      // These go onto the same element that buildProperties fills, whichever of the two is called
      // first.
      taskElem.setSubElements(elements);
   }

   /**
    * Implementation of the method in the TaskBuilder interface.
    * This method will reset the <code>_taskElem</code> before returning the
    * current task element.
    */
   public TaskElement getTask() {
      // If validate throws, _taskElem is not cleared, so the partly built element stays in place
      // for the next build call.
      validate();

      TaskElement rtnTaskElement = _taskElem;
      // Clearing hands the element off, so the next build call starts a fresh element. This is
      // what lets one builder be reused for a sequence of tasks.
      _taskElem = null;
      return rtnTaskElement;
   }

   /**
    * Return an instance of the TaskElement object. This has been implemented
    * in the abstract class because the current concrete classes do not require
    * different implementations of TaskElement objects.
    */
   protected TaskElement getTaskElement() {
      if (_taskElem == null) {
         _taskElem = new TaskElement(getTaskName());
      }
      return _taskElem;
   }

   /**
    * This method should throw an exception if the task element is not ready.
    * For example, if the required task properties have not been set.
    */
   protected abstract void validate();


   /**
    * For subclasses to implement with the task name. This method will be used
    * by the <code>getTaskElement</code> method to return the TaskElement.
    */
   protected abstract String getTaskName();

}
