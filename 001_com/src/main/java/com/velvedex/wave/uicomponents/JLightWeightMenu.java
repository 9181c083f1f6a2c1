package com.velvedex.wave.uicomponents;

import javax.swing.JMenu;

/**
 * A menu whose pop-up is a light-weight (Swing) component, so it shows over the applet's table
 * inside the browser page.
 */
public class JLightWeightMenu extends JMenu
{
    /**
     * SmartMenu uses it for the "More" sub menus it adds.
     */
    public JLightWeightMenu(String label)
    {
        super(label);
        getPopupMenu().setLightWeightPopupEnabled(true);
    }
}
