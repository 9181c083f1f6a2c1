/*
 * Sends the client a serialized Nova describing severity colours for every data source whose
 * isInAvailable is true. processRequest builds a transaction holding one "colours" operation, and
 * writeColorNovas adds a "datasourcecolors" child to it for each data source. getColorNova turns
 * each configured colour into an "entry" holding acknowledged and unacknowledged RGB values, and
 * doGet writes the whole tree with Java serialization. Failures are contained at two levels: a
 * failing data source is skipped in processRequest and a failing colour entry is skipped in
 * writeColorNovas, so the reply still carries everything else.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWColor;
import com.velvedex.ncw.datasource.config.NCWColors;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.awt.Color;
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

public class Colours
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
        Nova transaction = processRequest();
        try
        {
            OutputStream os = resp.getOutputStream();
            if (os == null)
            {
                Utility.debug(0, "Colours.doGet() outputstream is null!");
                return;
            }

            // Serialization is the same as in writeObjectToClient. Exceptions are logged, with the
            // stack trace printed only when debug is on, and the client then gets no complete
            // object.
            ObjectOutputStream obos = new ObjectOutputStream(new BufferedOutputStream(os));

            // Write the object to be serialized
            obos.writeObject(transaction);
            obos.flush();
            obos.close();
        }
        catch (IllegalStateException e)
        {
            if (Utility.debug())
            {
                Utility.printStackTrace(e);
            }
            Utility.debug(
                1, "Colours.doGet() caught IllegalStateException " +e.getMessage());

        }
        catch (Throwable t)
        {
            if (Utility.debug())
            {
                Utility.printStackTrace(t);
            }
            Utility.debug(
                1, "Colours.doGet() caught Throwable "+t.getMessage());
        }
    }


    private Nova processRequest()
        throws IOException
    {
        Nova transaction = new Nova("transaction");
        Nova operation = new Nova("operation");
        operation.setProperty("type", "colours");
        transaction.addNova(operation);

        Map dataSources = NCWDataSourceFactory.getInstance().getDataSources();
        Collection values = dataSources.values();
        // Children appear in the iteration order of the factory's Map.
        for (Iterator i = values.iterator(); i.hasNext(); )
        {
            // The try covers both next() and the build, so a data source that throws, for example
            // because its config is not an NCWOSConfig, is logged and the loop moves on to the
            // next.
            try
            {
                NCWDataSource dataSource = (NCWDataSource) i.next();
                if (dataSource.isInAvailable())
                {
                    writeColorNovas(dataSource, operation);
                }
            }
            catch (Exception ex)
            {
                if (Utility.debug())
                {
                    Utility.printStackTrace(ex);
                }
                LogFile.println(
                    "Colors.processRequest() caught exception " + ex.getMessage());
            }
        }
        return transaction;
    }

    private void writeColorNovas(NCWDataSource dataSource, Nova parent)
    {
        NCWColors colors = ( (NCWOSConfig) dataSource.getDataSourceConfig()).
            getColors();
        Map colorVals = colors.getColors();

        // A data source with no colours adds no node at all rather than an empty datasourcecolors
        // element.
        if (colorVals.size() == 0)
        {
            return;
        }

        Nova dataSourceNova = new Nova("datasourcecolors");
        dataSourceNova.setProperty("datasource", dataSource.getName());

        Collection values = colorVals.values();
        for (Iterator i = values.iterator(); i.hasNext(); )
        {
            NCWColor color = (NCWColor) i.next();
            // A null colour, or one whose acknowledged or unacknowledged Color is missing, throws
            // from getColorNova and is only noted at debug level 1; the other entries are still
            // added.
            try
            {
                Nova colorNova = getColorNova(color);
                if (colorNova != null)
                {
                    dataSourceNova.addNova(colorNova);
                }
            }
            catch (Exception e)
            {
                Utility.debug(1, "Colours.writeColorNova() caught exception processing color entry");
            }
        }
        // The node is attached only after its entries are built, so an exception earlier in this
        // method leaves parent unchanged.
        parent.addNova(dataSourceNova);
    }

    /**
     * Every entry is titled "Severity" and its value is the colour's numeric value. Each Color
     * channel runs from 0 to 255, so an acknowledged new Color(255,0,0) gives AckedRed 255,
     * AckedGreen 0 and AckedBlue 0.
     */
    private Nova getColorNova(NCWColor color)
            throws NullPointerException
    {
        if (color == null)
        {
            throw new NullPointerException();
        }

        Nova colorNova = new Nova("entry");
        colorNova.setProperty("title", "Severity");

        Color ackedColor = color.getAcknowledgedColor();
        Color unAckedColor = color.getUnacknowledgedColor();
        colorNova.setProperty("value", new Integer(color.getNumericValue()));
        colorNova.setProperty("AckedRed", new Integer(ackedColor.getRed()));
        colorNova.setProperty("AckedGreen", new Integer(ackedColor.getGreen()));
        colorNova.setProperty("AckedBlue", new Integer(ackedColor.getBlue()));
        colorNova.setProperty("UnackedRed", new Integer(unAckedColor.getRed()));
        colorNova.setProperty("UnackedGreen",
                              new Integer(unAckedColor.getGreen()));
        colorNova.setProperty("UnackedBlue",
                              new Integer(unAckedColor.getBlue()));
        return colorNova;
    }

}
