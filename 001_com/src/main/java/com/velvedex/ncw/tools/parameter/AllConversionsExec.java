/*
 * Answers with the conversions of every converted field of a data source. It collects the field
 * name of each conversion key, then has ConversionExec.addConversion fill one conversion node per
 * field. When getConfig fails, the response carries only the invalidDatasource result it set.
 */
package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWOSConfig;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Answers an allConversions request with the conversions of every converted
 * field: allConversions(result=ok){conversion(name,result=ok){item(value,label)...}...}.
 */
public class AllConversionsExec
    implements ParameterExec
{
    public Nova getParameterValues(Nova options)
    {
        Nova response = new Nova("allConversions");

        String dsName = (String) options.getAttributeValueByName("datasource");
        NCWOSConfig config = ConversionExec.getConfig(dsName, response);
        if (config != null)
        {
            // A TreeSet makes each field appear once even when several keys name it, and it sends
            // the conversions sorted by field name.
            Set fieldNames = new TreeSet();
            Iterator keys = config.getConversions().getConversions().keySet().iterator();
            while (keys.hasNext())
            {
                NCWConversionKey key = (NCWConversionKey) keys.next();
                // Null keys are skipped and never reach getField.
                if (key != null)
                {
                    fieldNames.add(key.getField());
                }
            }

            Iterator names = fieldNames.iterator();
            while (names.hasNext())
            {
                Nova conversion = new Nova("conversion");
                ConversionExec.addConversion(conversion, config, (String) names.next());
                response.addNova(conversion);
            }
            // Set only on the success path, so result=ok means every field was added.
            response.setProperty("result", "ok");
        }
        return response;
    }
}
