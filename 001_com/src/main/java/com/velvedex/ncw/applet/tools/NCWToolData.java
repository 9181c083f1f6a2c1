package com.velvedex.ncw.applet.tools;

import com.velvedex.ncw.applet.ael.TableModel;

import java.applet.Applet;
import java.util.List;
import java.util.Locale;

/**
 * Defines an interface to be implemented by classes
 * wishing to pass in data (variable specifically...) to tool parameters.
 * <p>
 * If an instance of this interface is to have multiple threads accessing
 * it whilst tools are executing then the implementors of this interface
 * are responsible for making this thread safe.
 *
 */
public interface NCWToolData
{

    /**
     * Sets the prompt data to be added to any prompted Tool of
     * which this NCWToolData is passed to.
     *
     * @param promptLabel The prompt label.
     * @param promptValue The prompt value.
     */
    public void setPromptData(String promptLabel, String promptValue);

    /**
     * Returns the standard unique IW variable name of the prompt
     * label.
     */
    public String getPromptLabel();

    /**
     * Returns the prompt value to be used.
     */
    public String getPromptValue();

    /**
     * Seta the TableModel of which this NCWToolData is to refer to.
     *
     * @param model The TableModel of which this NCWToolData is to refer to.
     * @see TableModel
     */
    public void setTableModel(TableModel model);

    /**
     * Returns the TableModel of which this NCWToolData is to refer
     * to.
     *
     * @return The TableModel of which this NCWToolData is to refer
     *  to.
     * @see TableModel
     */
    public TableModel getTableModel();

    /**
     * Seta the DataSource string which this NCWToolData is to be
     * associated with.
     *
     * @param dataSource The String identifier for the data source of
     *  which this NCWToolData is to refer to.
     */
    public void setDataSource(String dataSource);

    /**
     * Returns the String identifier for the data source of which
     * this NCWToolData is to refer to.
     *
     * @return The String identifier for the data source of which
     *  this NCWToolData is to refer to.
     */
    public String getDataSource();

    /**
     * Seta the Applet in which this NCWToolData was launched.
     *
     * @param applet The Applet in which this NCWToolData was
     *  launched.
     * @see Applet
     */
    public void setAelApplet(Applet applet);

    /**
     * Returns the Applet in which this NCWToolData was launched.
     *
     * @return The Applet in which this NCWToolData was launched.
     * @see Applet
     */
    public Applet getAelApplet();

    /**
     * Returns the Locale which can be interrogated to find Locale
     * specific information, etc. basically where to get the Locale
     * from when providing localized information.
     *
     * @return The Locale to get Locale information from.
     */
    public Locale getAelLocale();
    
    /**
     * The bean provides the action listener so that a tool can be extended.
     *
     * @param listeners the list of action listeners listeners
     */
    public void setActionListeners (List listeners);
    /**
     * The bean provides the action listener so that a tool can be extended.
     *
     * @return the list of action listeners.
     */
    public List getActionListeners ();
    /**
     * The bean provides the message listener so that a tool can be extended.
     *
     * @param listeners the list of message listeners
     */
    public void setMessageListeners(List listeners);
    /**
     * The bean provides the message listener so that a tool can be extended.
     * 
     * @return list the list of message listeners
     */
    public List getMessageListeners ();
    
}
