/*
 * Declares one operation that takes a tool definition and a tool Nova; ComponentBuilderFactory
 * creates its implementations.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

public interface ComponentBuilder {
        
    public void buildComponent(
            ToolDefinition toolDef,
            Nova toolNova);
}
