/*
 * A lazily created shared factory that maps seven BuilderType tokens to new
 * DisplayDefinitionBuilder instances. The tokens are separate objects compared by reference, so
 * the order of the checks in createBuilder does not change the result. Any other value, including
 * null, throws IllegalArgumentException.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

class DisplayDefinitionBuilderFactory {

    public static final BuilderType ACCESS_DEF_BUILDER = new BuilderType();
    public static final BuilderType SQL_DEF_BUILDER = new BuilderType();
    public static final BuilderType JOURNAL_DEF_BUILDER = new BuilderType();
    public static final BuilderType CGI_DEF_BUILDER = new BuilderType();
    public static final BuilderType COMMAND_DEF_BUILDER = new BuilderType();
    public static final BuilderType SCRIPT_DEF_BUILDER = new BuilderType();
    /**
     * Selects PiranhaAccessDefinitionBuilder, which is a separate token from ACCESS_DEF_BUILDER
     * even though both concern access.
     */
    public static final BuilderType PIRANHA_ACCESS_DEF_BUILDER = new BuilderType();

    private static DisplayDefinitionBuilderFactory _instance = null;
    
    private DisplayDefinitionBuilderFactory() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two factories.
     */
    static synchronized DisplayDefinitionBuilderFactory getInstance() { 
        if (_instance == null) {
            _instance = new DisplayDefinitionBuilderFactory();
        }
        return _instance;
    } // END getInstance()

    /**
     * Each call creates a new builder, so no definition state carries over between tools.
     */
    DisplayDefinitionBuilder createBuilder(
            BuilderType type) {
        if (ACCESS_DEF_BUILDER == type) {
            return new AccessDefinitionBuilder();
        } else if (SQL_DEF_BUILDER == type) {
            return new SQLDefinitionBuilder();
        } else if (JOURNAL_DEF_BUILDER == type) {
            return new JournalDefinitionBuilder();
        } else if (CGI_DEF_BUILDER == type) {
            return new CGIDefinitionBuilder();
        } else if (COMMAND_DEF_BUILDER == type) {
            return new CommandDefinitionBuilder();
        } else if (PIRANHA_ACCESS_DEF_BUILDER == type) {
            return new PiranhaAccessDefinitionBuilder();
        } else if (SCRIPT_DEF_BUILDER == type) {
            return new ScriptDefinitionBuilder();
        } else {
            // Reached for null or for any BuilderType object that is not one of the seven
            // constants above.
            throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
    } // END createBuilder()        
} // END class DisplayDefinitionBuilderFactory
