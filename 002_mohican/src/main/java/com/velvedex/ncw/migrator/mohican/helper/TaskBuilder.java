/*
 * TaskDirector calls buildProperties, then buildTaskElements, then getTask to get the finished
 * element.
 */
package com.velvedex.ncw.migrator.mohican.helper;

import java.util.Map;

public interface TaskBuilder {

    public void buildProperties(Map props);

    public void buildTaskElements(TaskElement[] subElements);

    public TaskElement getTask();
}
