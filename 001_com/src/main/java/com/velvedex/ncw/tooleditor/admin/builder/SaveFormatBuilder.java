package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Interface encapsulating methods for saving the toolDefinition to the save
 * format.
 */
public interface SaveFormatBuilder {

    /**
     * getSaveTool() returns the tool in the save format. This is a NOVA object
     */
    public Nova getSaveTool();

    /**
     * Saves the access controls specificed in the tool definition.
     */
    public void buildAccess();

    /**
     * Saves the AEL commands specified in the tool definition.
     */
    public void buildCommand();

    /**
     * Saves the CGI/URL specification in the tool definition, to the save
     * format object.
     */
    public void buildCGI();

    /**
     * Saves the SQL commands specificed in the tool definition.
     */
    public void buildSQL();

    /**
     * Saves the journal commands specified in the tool definition.
     */
    public void buildJournal();

    /**
     * Saves the script specified in the tool definition.
     */
    public void buildScript();

}
