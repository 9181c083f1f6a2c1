/*
 * A lazily created shared factory that maps six BuilderType tokens to new component builders. Each
 * token is a separate object and is compared by reference, so only these exact constants select a
 * builder. Any other value, including null, throws IllegalArgumentException.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

class ComponentBuilderFactory {

    public static final BuilderType ACCESS_COMP_BUILDER = new BuilderType();
    
    public static final BuilderType SQL_COMP_BUILDER = new BuilderType();
    
    public static final BuilderType JOURNAL_COMP_BUILDER = new BuilderType();
    
    public static final BuilderType CGI_COMP_BUILDER = new BuilderType();
    
    public static final BuilderType COMMAND_COMP_BUILDER = new BuilderType();

    public static final BuilderType SCRIPT_COMP_BUILDER = new BuilderType();

    private static ComponentBuilderFactory _instance = null;
    
    private ComponentBuilderFactory() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two factories; every later call
     * returns the same object.
     */
    static synchronized ComponentBuilderFactory getInstance() { 
        if (_instance == null) {
            _instance = new ComponentBuilderFactory();
        }
        return _instance;
    } // END getInstance()

    /**
     * Creates a new builder on each call, so callers never share a builder's state through the
     * factory.
     */
    ComponentBuilder createBuilder(
            BuilderType type) {
        if (ACCESS_COMP_BUILDER == type) {
            return new AccessCompBuilder();
        } else if (SQL_COMP_BUILDER == type) {
            return new SQLCompBuilder();
        } else if (JOURNAL_COMP_BUILDER == type) {
            return new JournalCompBuilder();
        } else if (CGI_COMP_BUILDER == type) {
            return new CGICompBuilder();
         } else if (COMMAND_COMP_BUILDER == type) {
            return new CommandCompBuilder();
        } else if (SCRIPT_COMP_BUILDER == type) {
            return new ScriptCompBuilder();
        } else {
            // Reached for null or for any BuilderType object that is not one of the six constants
            // above.
            throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
    } // END createBuilder()        
} // END class ComponentBuilderFactory
