package com.velvedex.ncw.tooleditor.admin.builder;

/**
 * Identity token for the kinds of builders the factories make; compared by reference.
 */
class BuilderType {
}
