package org.controlsfx.dialog;

import org.controlsfx.control.action.Action;

/**
 * Stand-in for the ControlsFX 8 class of this name, whose dialogs cannot run on the JavaFX served
 * today (they call Window.impl_getWindows, which JavaFX 9 removed). It holds only the two actions
 * the program offers in its confirmation dialogs; Dialogs shows them.
 */
public class Dialog {

    public static final class Actions {
        public static final Action YES = new Action("Yes");
        public static final Action NO = new Action("No");
    }
}
