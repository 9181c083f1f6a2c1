/*
 * Declares how an ordered list of prompt templates is shown for a tool and how the entered values
 * are returned as PromptValues keyed by string.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.NCWToolData;

import java.util.List;
import java.util.Map;

public interface PromptLayout {
    public void displayPrompts(List<PromptTemplate> orderedPromptTemplates,
                               NCWToolData toolData);
    public Map<String, PromptValue> getValues();
}
