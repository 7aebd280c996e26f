/*
 * Runs the launcher window where the experimenter enters participant details and then starts the
 * experiment client. initialize links the gender buttons, takes a fresh Participant from the
 * shared setup data, seeds the code field from the saved auto-increment option, and installs the
 * listeners that validate the fields when they lose focus. When both code and age hold text, the
 * start button calls runClient. runClient saves the setup data, copies the form into the
 * participant and opens the client in a new Stage. When that stage hides, addCloseHandling closes
 * this window and refreshes the parent's participant count, so setSelfStage and
 * setParentController must be called first.
 */
package tallatia;

import client.TallaTiaClient;

import coms.Participant;
import coms.Utils;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.dialog.Dialogs;

/**
 * FXML Controller class for Experiment Launcher window
 */
public class FXMLLauncherController implements Initializable {

    @FXML private TextField lastParticipantCodeTextField,
                            thisParticipantCodeTextField;
    @FXML private CheckBox autoIncrementCheckBox;
    @FXML private Label ageErrorLabel,
                        codeErrorLabel;
    @FXML private TextField participantNoteTextField;
    @FXML private RadioButton genderMaleRadioButton,
                              genderFemaleRadioButton,
                              genderOtherRadioButton;
    /**
     * Built in code, not FXML; initialize adds all three radio buttons to it. If none is selected,
     * getSelectedToggle returns null and runClient records GENDER_OTHER.
     */
    private final ToggleGroup genderGroup = new ToggleGroup();
    @FXML private TextField participantAgeTextField;
    @FXML private Button startExperimentButton;
    
    /**
     * Created once in initialize. runClient fills it from the form and hands the same object to
     * the client.
     */
    private Participant participant;
    /**
     * The launcher's own window, set through setSelfStage. It is closed when the client window
     * hides.
     */
    private Stage primaryStage;
    private FXMLDocumentController parentController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        genderMaleRadioButton.setToggleGroup(genderGroup);
        genderFemaleRadioButton.setToggleGroup(genderGroup);
        genderOtherRadioButton.setToggleGroup(genderGroup);
        
        // The last code is shown as a reference. In auto-increment mode the new code is the next
        // number, e.g. lastCode 41 gives 42.
        participant = TallaTia.getData().generateNewParticipant();
        lastParticipantCodeTextField.setText("" + participant.lastCode);
        // The option is a free string and counts as on whenever it contains "Yes". Each later
        // check here uses the same test.
        if (TallaTia.getData().getOptionString("Auto Inc Participant Data").contains("Yes")) {
            autoIncrementCheckBox.setSelected(true);
            // Auto-increment disables the field so the computed code cannot be edited.
            thisParticipantCodeTextField.setDisable(true);
            participant.code = participant.lastCode + 1;
            thisParticipantCodeTextField.setText("" + participant.code);
        }
        autoIncrementCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                if (new_val) {
                    thisParticipantCodeTextField.setDisable(true);
                    participant.code = participant.lastCode + 1;
                    thisParticipantCodeTextField.setText("" + participant.code);
                    // Toggling writes the option back and then derives the boolean flag from that
                    // same string, so the flag and the option stay in step. Unticking keeps the
                    // last code text but makes the field editable again.
                    TallaTia.getData().options.put("Auto Inc Participant Data", "Yes");
                } else {
                    thisParticipantCodeTextField.setDisable(false);
                    TallaTia.getData().options.put("Auto Inc Participant Data", "No");
                }
                TallaTia.getData().autoIncParticipantCode = TallaTia.getData().getOptionString("Auto Inc Participant Data").contains("Yes");
            }
        });

        // Validates on focus loss only. Digit-only text of up to nine digits (always an int) is
        // reparsed, which drops leading zeros, e.g. "007" becomes "7"; anything else is cleared
        // and flagged. Regaining focus clears the error.
        thisParticipantCodeTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue) {
                    if (!thisParticipantCodeTextField.getText().isEmpty()) {
                        if (thisParticipantCodeTextField.getText().matches("^\\d{1,9}$")) {
                            int val = Integer.parseInt(thisParticipantCodeTextField.getText());
                            if (val < 0) {
                                val = 0;
                            }
                            thisParticipantCodeTextField.setText("" + val);
                        } else {
                            thisParticipantCodeTextField.setText("");
                            codeErrorLabel.setText("Invalid participant code!");
                        }
                    }
                } else {
                    codeErrorLabel.setText("");
                }
            }
        });
        
        participantAgeTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
                // Same focus-loss pattern as the code field, but the value is clamped to 1..120.
                // For example "0" becomes "1", "150" becomes "120" and "0042" becomes "42". Text
                // that is not digits is cleared and flagged.
                if (!newPropertyValue) {
                    if (!participantAgeTextField.getText().isEmpty()) {
                        if (participantAgeTextField.getText().matches("^\\d{1,9}$")) {
                            int val = Integer.parseInt(participantAgeTextField.getText());
                            if (val <= 0) {
                                val = 1;
                            } else if (val > 120) {
                                val = 120;
                            }
                            participantAgeTextField.setText("" + val);
                        } else {
                            participantAgeTextField.setText("");
                            ageErrorLabel.setText("Invalid age!");
                        }
                    }
                } else {
                    ageErrorLabel.setText("");
                }
            }
        });
        
        startExperimentButton.setOnAction(new EventHandler<ActionEvent>() { // runs client
            @Override
            public void handle(ActionEvent e) {
                // Both fields must hold text. The focus-loss listeners have already cleared
                // invalid entries, so an empty field here also covers a rejected value.
                if (!thisParticipantCodeTextField.getText().isEmpty() && !participantAgeTextField.getText().isEmpty()) {
                    try {
                        // Any exception from creating or starting the client is logged and the
                        // launcher stays open.
                        runClient(TallaTiaClient.class);
                    } catch (Exception ex) {
                        Logger.getLogger(FXMLLauncherController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // Builds a message naming the blank fields. With both blank it reads "Please
                    // enter participant code and age before starting experiment".
                    String msg = "Please enter ";
                    if (thisParticipantCodeTextField.getText().isEmpty()) {
                        msg += "participant code ";
                    }
                    if (thisParticipantCodeTextField.getText().isEmpty() && participantAgeTextField.getText().isEmpty()) {
                        msg += "and ";
                    }
                    if (participantAgeTextField.getText().isEmpty()) {
                        msg += "age ";
                    }
                    msg += "before starting experiment";
                    Dialogs.create()
                        .owner(null)
                        .title("Error")
                        .masthead(null)
                        .message(msg)
                        .showError();
                }
            }
        });

        // Deferred so it runs after initialize returns. In auto-increment mode the code field is
        // disabled, so age gets focus instead.
        Platform.runLater(new Runnable() { // focuses the first field to fill in after initialize
            @Override
            public void run() {
                if (TallaTia.getData().getOptionString("Auto Inc Participant Data").contains("Yes")) {
                    participantAgeTextField.requestFocus();
                } else {
                    thisParticipantCodeTextField.requestFocus();
                }
            }
        });
    }
    
    /**
     * Runs the participant experiment client
     * 
     * @param appClass The application class to run
     * @throws Exception 
     */
    public void runClient(Class<? extends Application> appClass) throws Exception {
        // The flag is recomputed from the option string and the setup data is saved before the
        // client starts, so a checkbox change is stored even if the client fails.
        TallaTia.getData().autoIncParticipantCode = TallaTia.getData().getOptionString("Auto Inc Participant Data").contains("Yes");
        TallaTia.getData().save(false);
        // The field text is parsed at this point, so a code typed by hand overrides the
        // auto-incremented value set earlier.
        participant.code = Utils.safeParseInt(thisParticipantCodeTextField.getText());
        // An empty note is stored as "[none]" rather than as an empty string.
        participant.note = participantNoteTextField.getText().isEmpty() ? "[none]" : participantNoteTextField.getText();
        if (genderGroup.getSelectedToggle() == genderMaleRadioButton) {
            participant.gender = Participant.GENDER_MALE;
        } else if (genderGroup.getSelectedToggle() == genderFemaleRadioButton) {
            participant.gender = Participant.GENDER_FEMALE;
        } else {
            participant.gender = Participant.GENDER_OTHER;
        }
        participant.age = Utils.safeParseInt(participantAgeTextField.getText());

        // appClass needs a no-argument constructor and must be an TallaTiaClient, since the instance
        // is cast to it. The data file path is Local Path and Filename joined by "/".
        Application app = appClass.newInstance();
        ((TallaTiaClient) app).setDataFilePath(TallaTia.getData().getOptionString("Local Path") + "/" + TallaTia.getData().getOptionString("Filename"));
        // The client gets its own Stage. The hiding handler is attached before start so that it
        // covers every way that window closes.
        Stage stage = new Stage();
        addCloseHandling(stage);
        ((TallaTiaClient) app).setParticipant(participant);
        app.start(stage);
    }
    
    /**
     * Closes this window when the client window is hidden and refreshes the
     * participant count in the parent window
     * 
     * @param stage The stage of the client window
     */
    private void addCloseHandling(Stage stage) {
        // Runs when the client window hides. primaryStage and parentController must already be
        // set, or this handler throws.
        stage.setOnHiding(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                primaryStage.close();

                // The parent refresh is queued on the FX thread instead of running inside the
                // hiding handler.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        parentController.updateNumParticipantsLabel();
                    }
                });
            }
        });
    }
    
    /**
     * So we can close this window
     * 
     * @param stage The stage of this window
     */
    public void setSelfStage(Stage stage) {
        primaryStage = stage;
    }
    
    /**
     * Set the controller of the parent window
     * 
     * @param parentController The controller of the parent window
     */
    public void setParentController(FXMLDocumentController parentController) {
        this.parentController = parentController;
    }
    
}
