/*
 * Reports Swing repaints and revalidations that are requested off the event dispatch thread. It is
 * a RepaintManager subclass that checks the calling thread in the two hooks that queue repaints,
 * and then lets the normal Swing handling go ahead. A violation is reported as a stack trace that
 * shows the call path, and execution is never stopped.
 */
package com.velvedex.ncw.applet.utility;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 *  This class helps to identify non-edt thread initiated refreshes of GUI
 *  components. Use the Custom Repaint Manager during testing to indicate
 *  potential trouble points.
 *
 */
public class EDTDebugRepaintManager extends RepaintManager {

    public synchronized void addInvalidComponent(JComponent invalidComponent) {
        // Checks the thread before handing the component to the superclass, so the stack trace
        // still shows the caller that asked for the layout pass.
        checkEDTRule(invalidComponent);

        super.addInvalidComponent(invalidComponent);
    }

    public synchronized void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
        checkEDTRule(component);

        super.addDirtyRegion(component, x, y, w, h);
    }

    private void checkEDTRule(Component component) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Components that are not on screen may be changed from any thread, so only showing
            // components count as violations.
            if (component.isShowing()) {
                // The exception is built but never thrown, and only its stack trace is used.
                EDTRuleViolationException violation = new EDTRuleViolationException("EDT rule violated");

                indicate(violation);
            }
        }
    }

    /**
     * Protected so that a subclass can report violations in another way; the default prints to
     * standard error.
     */
    protected void indicate(EDTRuleViolationException violation) {
        violation.printStackTrace();
    }

    private class EDTRuleViolationException extends Exception {

        public EDTRuleViolationException(String message) {
            super(message);
        }
    }
}
