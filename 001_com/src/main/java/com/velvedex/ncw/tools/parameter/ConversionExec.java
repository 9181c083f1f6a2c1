/*
 * Answers a conversion request for one field. It also holds two package-level steps that
 * AllConversionsExec reuses: getConfig resolves the data source's configuration, or marks the
 * response invalidDatasource and returns null. addConversion fills a node with one value/label
 * item per conversion of a field. The name is checked before the data source, so a request missing
 * both gets badrequest.
 */
package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConvertOn;
import com.velvedex.ncw.datasource.config.NCWOSConfig;

import java.util.Iterator;

/**
 * Answers a conversion(name) request with the value to label conversions of
 * the named field: conversion(name,result=ok){item(value,label)...}.
 */
public class ConversionExec
    implements ParameterExec
{
    public Nova getParameterValues(Nova options)
    {
        Nova response = new Nova("conversion");

        String fieldName = (String) options.getAttributeValueByName("name");
        String dsName = (String) options.getAttributeValueByName("datasource");

        if (fieldName == null)
        {
            response.setProperty("result", "badrequest");
            response.setProperty("resultcomment", "Conversion name not specified in request");
            return response;
        }

        // getConfig has already set the error result when it returns null, so nothing more is
        // written here.
        NCWOSConfig config = getConfig(dsName, response);
        if (config != null)
        {
            addConversion(response, config, fieldName);
        }
        return response;
    }

    /**
     * Returns the configuration of the named data source, or null after setting
     * the invalidDatasource result on the response.
     */
    static NCWOSConfig getConfig(String dsName, Nova response)
    {
        if (dsName == null)
        {
            response.setProperty("result", "invalidDatasource");
            response.setProperty("resultcomment", "Unable to determin datasource identity");
            return null;
        }
        try
        {
            NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(dsName);
            return (NCWOSConfig) ds.getDataSourceConfig();
        }
        catch (NCWDataSourceException dse)
        {
            // Only NCWDataSourceException is caught. It is reported as a data source that does not
            // exist.
            response.setProperty("result", "invalidDatasource");
            response.setProperty("resultcomment", "Datasource " + dsName + " does not exist");
            return null;
        }
    }

    /**
     * Fills the conversion Nova with one item per converted value of the field.
     */
    static void addConversion(Nova conversion, NCWOSConfig config, String fieldName)
    {
        // An NCWConvertOn with only the field set selects the conversions of that field.
        NCWConvertOn convertOn = new NCWConvertOn();
        convertOn.setField(fieldName);

        // The name is set first and result=ok last, after all items. A field with no conversions
        // still gets ok and no items.
        conversion.setProperty("name", fieldName);
        Iterator conversions = config.getConversions().getConversions(convertOn).iterator();
        while (conversions.hasNext())
        {
            NCWConversion conv = (NCWConversion) conversions.next();
            Nova item = new Nova("item");
            // The value is sent in its String.valueOf form. For example, a value of 3 goes out as
            // "3".
            item.setProperty("value", String.valueOf(conv.getValue()));
            item.setProperty("label", conv.getConversion());
            conversion.addNova(item);
        }
        conversion.setProperty("result", "ok");
    }
}
