package org.controlsfx.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.CommandLinksDialog.CommandLinksButtonType;

/**
 * Stand-in for the ControlsFX 8 dialog builder, which cannot run on the JavaFX served today (it
 * calls Window.impl_getWindows, which JavaFX 9 removed). It keeps the calls the program makes and
 * shows each dialog as a modal JavaFX Alert, or as ControlsFX 11's CommandLinksDialog, returning
 * what the user chose.
 */
public class Dialogs {

    /**
     * A choice in a command-links dialog: a short text and a longer explanation.
     */
    public static class CommandLink extends Action {
        public CommandLink(String text, String longText) {
            super(text);
            setLongText(longText);
        }
    }

    private Window owner;
    private String title;
    private String masthead;
    private String message;
    private Action[] actions = {};

    public static Dialogs create() {
        return new Dialogs();
    }

    public Dialogs owner(Object owner) {
        this.owner = (owner instanceof Window) ? (Window) owner : null;
        return this;
    }

    public Dialogs title(String title) {
        this.title = title;
        return this;
    }

    public Dialogs masthead(String masthead) {
        this.masthead = masthead;
        return this;
    }

    public Dialogs message(String message) {
        this.message = message;
        return this;
    }

    public Dialogs actions(Action... actions) {
        this.actions = actions;
        return this;
    }

    public Action showError() {
        return show(AlertType.ERROR);
    }

    public Action showInformation() {
        return show(AlertType.INFORMATION);
    }

    public Action showConfirm() {
        return show(AlertType.CONFIRMATION);
    }

    /**
     * Returns the link clicked, or null when the dialog was closed without a choice.
     */
    public CommandLink showCommandLinks(CommandLink defaultLink, List<CommandLink> links) {
        List<CommandLinksButtonType> buttons = new ArrayList<>();
        for (CommandLink link : links) {
            buttons.add(new CommandLinksButtonType(link.getText(), link.getLongText(), link == defaultLink));
        }
        CommandLinksDialog dialog = new CommandLinksDialog(buttons);
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(masthead);
        Optional<ButtonType> result = dialog.showAndWait();
        for (int i = 0; i < buttons.size(); i++) {
            if (result.isPresent() && result.get() == buttons.get(i).getButtonType()) {
                return links.get(i);
            }
        }
        return null;
    }

    /**
     * One button per action, or a plain OK when none were given. Returns the action clicked, or
     * null for OK.
     */
    private Action show(AlertType type) {
        Alert alert = new Alert(type);
        alert.initOwner(owner);
        alert.setTitle(title);
        alert.setHeaderText(masthead);
        alert.setContentText(message);
        if (actions.length > 0) {
            alert.getButtonTypes().clear();
            for (Action action : actions) {
                alert.getButtonTypes().add(new ButtonType(action.getText()));
            }
        }
        Optional<ButtonType> result = alert.showAndWait();
        int index = result.isPresent() ? alert.getButtonTypes().indexOf(result.get()) : -1;
        return (index >= 0 && index < actions.length) ? actions[index] : null;
    }
}
