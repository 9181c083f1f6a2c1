/*
 * Drives a TaskBuilder through its three steps in a fixed order and returns the element it built.
 */
package com.velvedex.ncw.migrator.mohican.helper;

import java.util.Map;

public class TaskDirector {

    public TaskElement createTask(TaskBuilder builder, Map props,
            TaskElement[] subElements) {
        builder.buildProperties(props);
        builder.buildTaskElements(subElements);
        return builder.getTask();
    }
}
