package com.velvedex.wave.applets.ael;

import com.klg.jclass.table.JCTable;
import com.velvedex.wave.uicomponents.MessageEvent;
import com.velvedex.wave.uicomponents.MessageListener;
import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The applet's event list: the event table with a status line below it.
 */
public class EventPanel extends JPanel implements MessageListener
{
    /**
     * Starts as a single space so the status line keeps its height before the first message
     * arrives.
     */
    private JLabel _status = new JLabel(" ");

    public EventPanel(JCTable table)
    {
        super(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(_status, BorderLayout.SOUTH);
    }

    /**
     * Shows the message in the status line.
     */
    public void messageReceived(final MessageEvent event)
    {
        // Messages may come from any thread, so the label is changed only on the event dispatch
        // thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                _status.setText(event.getMessage());
            }
        });
    }
}
