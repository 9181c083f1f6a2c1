/*
 * Sends the client a serialized Nova of the value conversions configured on each data source whose
 * isInAvailable is true. doGet builds a transaction with one "conversions" operation and calls
 * writeDataSourceConversions for every data source to add a "datasourceconversions" child. That
 * method calls getConversionNova for each key/conversion pair to make an "entry". The finished
 * tree is written with Java serialization, and failures are logged rather than reported to the
 * client. Errors are caught only per data source, so one failing pair drops that source's whole
 * node.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Conversions
    extends AelServlet
{
    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        // Cache headers are set before any of the body is written.
        setNoCache(resp);
        Nova transaction = new Nova("transaction");
        Nova operation = new Nova("operation");
        operation.setProperty("type", "conversions");
        transaction.addNova(operation);

        Map dataSources = NCWDataSourceFactory.getInstance().getDataSources();
        Collection values = dataSources.values();
        for (Iterator i = values.iterator(); i.hasNext(); )
        {
            // Covers the cast and the whole build for one data source, so any exception, including
            // a ClassCastException when the config is not an NCWOSConfig, skips that source and
            // the loop continues.
            try
            {
                NCWDataSource dataSource = (NCWDataSource) i.next();
                writeDataSourceConversions(dataSource, operation);
            }
            catch (Exception ex)
            {
                if (Utility.debug())
                {
                    Utility.printStackTrace(ex);
                }
                LogFile.println(
                        "Conversions.processRequest() caught exception " +
                        ex.getMessage());
            }
        }

        try
        {
            OutputStream os = resp.getOutputStream();
            // A null stream is only logged at debug level 1, and the response is then left empty.
            if (os != null)
            {
                // Same serialization as writeObjectToClient; closing the object stream also closes
                // the response stream.
                ObjectOutputStream obos = new ObjectOutputStream(new BufferedOutputStream(os));

                // Write the object to be serialized
                obos.writeObject(transaction);
                obos.flush();
                obos.close();
            }
            else
            {
                Utility.debug(
                        1, "Conversions.processRequest() outputstream is null!");
            }
        }
        catch (IllegalStateException e)
        {
            if (Utility.debug())
            {
                Utility.printStackTrace(e);
            }
            LogFile.println(
                    "Conversions.processRequest() caught IllegalStateException " +
                    e.getMessage());
        }
        catch (Throwable t)
        {
            if (Utility.debug())
            {
                Utility.printStackTrace(t);
            }
            LogFile.println(
                    "Conversions.processRequest() caught Throwable " +
                    t.getMessage());
        }
    }

    /**
     * Write out associations between conversionKeys and conversions for the
     * passed datasource
     *
     * @param dataSource NCWDataSource
     * @param operation Nova
     */
    protected void writeDataSourceConversions(NCWDataSource dataSource,
            Nova operation)
    {
        // We only want to process in-datasources
        if (!dataSource.isInAvailable())
        {
            return;
        }

        NCWConversions conversions = ( (NCWOSConfig) dataSource.
                getDataSourceConfig()).getConversions();

        Map conversionsMap = conversions.getConversions();
        // An empty conversions map adds no node, so the client never receives an empty
        // datasourceconversions element.
        if (conversionsMap.size() == 0)
        {
            return;
        }

        Nova dataSourceNova = new Nova("datasourceconversions");
        dataSourceNova.setProperty("datasource", dataSource.getName());

        // Entries follow the iteration order of the map's key set, and each key is looked up once
        // to get its conversion.
        Collection keys = conversionsMap.keySet();
        for (Iterator i = keys.iterator(); i.hasNext(); )
        {
            NCWConversionKey convertKey = (NCWConversionKey) i.next();
            NCWConversion conversionValue = (NCWConversion) conversionsMap.
                    get(convertKey);
            Nova conversionNova = getConversionNova(convertKey, conversionValue);
            if (conversionNova != null)
            {
                dataSourceNova.addNova(conversionNova);
            }
        }
        // The node is attached only after every pair has been built, so a throw from
        // getConversionNova leaves operation unchanged for this source.
        operation.addNova(dataSourceNova);
    }

    /**
     * Get a Nova representing the conversionKey and conversion passed. An empty
     * conversion is replaced by the key's numeric value.
     *
     * @param conversionKey NCWConversionKey
     * @param conversion NCWConversion
     * @return Nova
     */
    protected Nova getConversionNova(NCWConversionKey conversionKey,
                                     NCWConversion conversion)
    {
        String colname = conversionKey.getField();
        int value = conversionKey.getValue();
        String conversionValue = conversion.getConversion();
        // Example: a key with field "Severity" and value 3 and an empty conversion gives colname
        // "Severity", value 3 and conversion "3"; a non-empty conversion such as "Minor" is passed
        // through unchanged. A null conversion text throws here on length().
        if (conversionValue.length() == 0)
        {
            conversionValue = value + "";
        }

        Nova cn = new Nova("entry");
        cn.setProperty("colname", colname);
        cn.setProperty("value", new Integer(value));
        cn.setProperty("conversion", conversionValue);
        return cn;
    }
}
