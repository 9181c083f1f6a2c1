package com.velvedex.ncw.tooleditor.admin.builder;

/**
 * Identity token for a display builder's compatibility mode; compared by reference.
 */
public class BuilderCompatibilityMode {
}
