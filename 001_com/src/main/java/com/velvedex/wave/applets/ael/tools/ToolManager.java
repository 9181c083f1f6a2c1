package com.velvedex.wave.applets.ael.tools;

import com.klg.jclass.table.JCTable;
import com.velvedex.ncw.applet.ael.NCWMenuItem;
import com.velvedex.ncw.applet.ael.TableModel;
import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.ToolExecutionManager;
import java.applet.Applet;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/**
 * Runs the tool of a clicked tool menu item on the selected events.
 */
public class ToolManager implements ActionListener
{
    private Applet _applet;
    private JCTable _table;
    private TableModel _tableModel;
    private String _dataSource;
    /**
     * The listener lists are kept by reference, not copied, so listeners added to them later are
     * told as well.
     */
    private List _actionListeners;
    private List _messageListeners;

    /**
     * @param actionListeners told the outcome of SQL and journal tools.
     * @param messageListeners given the tools' status messages.
     */
    public ToolManager(Applet applet, JCTable table, TableModel tableModel, String dataSource,
                       List actionListeners, List messageListeners)
    {
        _applet = applet;
        _table = table;
        _tableModel = tableModel;
        _dataSource = dataSource;
        _actionListeners = actionListeners;
        _messageListeners = messageListeners;
    }

    public JCTable getTable()
    {
        return _table;
    }

    public String getDataSourceName()
    {
        return _dataSource;
    }

    public TableModel getTableModel()
    {
        return _tableModel;
    }

    public Applet getAelApplet()
    {
        return _applet;
    }

    /**
     * The action command of a tool menu item is the tool's name; the item carries its ToolData.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Actions from anything but a tool menu item are ignored.
        if (!(event.getSource() instanceof NCWMenuItem))
        {
            return;
        }
        // The item's data must be an NCWToolData; any other kind fails this cast.
        NCWToolData toolData = (NCWToolData) ((NCWMenuItem) event.getSource()).getMenuItemData();
        // The listeners are set on the item's own data object on every click, replacing whatever
        // it held.
        toolData.setActionListeners(_actionListeners);
        toolData.setMessageListeners(_messageListeners);
        // A new execution manager is made for each click.
        new ToolExecutionManager().executeTools(event.getActionCommand(), toolData);
    }
}
