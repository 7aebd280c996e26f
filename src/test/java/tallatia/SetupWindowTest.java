/*
 * Drives the setup window with TestFX through helpers inherited from WindowTest, and checks both
 * the state of the controls and the lines the window writes. Options are written one per line as
 * name, tab, value, tab, so linesStarting picks out an option by its name. fileWithParticipants
 * makes a file with New, then adds two participants outside the window through
 * ExperimentSetupDataTest.participant. Tests that need those participants, and the lock they
 * bring, must then bring the file into the window with load. Stimulus and option tests work on the
 * window's defaults; file tests make their own file in the temporary folder that WindowTest
 * provides.
 */
package tallatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import coms.ExperimentSetupData;
import coms.ExperimentSetupDataTest;

/**
 * The jobs of the setup window, run through its buttons and fields.
 */
public class SetupWindowTest extends WindowTest {

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    /**
     * Keeps only the lines that begin with start, such as one option's line or every "trial" row.
     */
    private List<String> linesStarting(File file, String start) throws Exception {
        return lines(file).stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
    }

    /** A file made with New to which two participants' results were added. */
    private File fileWithParticipants(String name) throws Exception {
        // The file is made through New, then loaded into a separate object, so the participants
        // are added outside the window; the window shows them only after a later load.
        File file = newFile(name);
        ExperimentSetupData data = new ExperimentSetupData();
        data.load(file);
        // 4 practice pairs, 3 test pairs and 4 trial types size the summary and D-IRAP cells;
        // genders 0 and 1 are passed as raw codes.
        data.addParticipant(ExperimentSetupDataTest.participant(1, "first", 0, 30, false, 4, 3, 4));
        data.addParticipant(ExperimentSetupDataTest.participant(2, "second", 1, 40, false, 4, 3, 4));
        data.save(file, false);
        return file;
    }

    /**
     * Copies the noimage.png resource found next to TallaTia, so that image choosers are given a
     * real picture file.
     */
    private File picture(File folder, String name) throws Exception {
        File file = new File(folder, name);
        try (InputStream in = TallaTia.class.getResourceAsStream("noimage.png")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    @Test
    void newFileWritesTheDefaultsAndCancelReportsAnError() throws Exception {
        // The new file's name and folder show in the window, and a new file starts unlocked.
        File file = newFile("first.txt");

        assertEquals("first.txt", text("fileTextField"));
        assertEquals(dir.getPath(), text("localDataFolderTextField"));
        assertEquals("Unlocked", text("lockedTextField"));
        // The default file loads and holds the first label and the English text for "Localised
        // text 2".
        ExperimentSetupData saved = new ExperimentSetupData();
        assertEquals(ExperimentSetupData.LOAD_FILE_NO_ERROR, saved.load(file));
        assertEquals("Traditional", saved.getOptionString("IRAP type"));
        assertEquals("Label 1 #1", saved.allStimuli.get(0).get(0));
        assertEquals("Press space to continue", saved.getOptionString("Localised text 2"));

        clickOn("#newFileButton");
        // A null answer cancels the chooser, which is reported as a failed create.
        answerChooser("New IRAP file", null);
        assertEquals("Couldn't create new file", answerDialog("OK"));
    }

    @Test
    void loadRebuildsTheWindowAndLocksItWhenParticipantsExist() throws Exception {
        File file = fileWithParticipants("results.txt");
        ExperimentSetupData data = new ExperimentSetupData();
        data.load(file);
        // Stimulus column 2 is the first target, as the preview order shows, so "me" must appear
        // in target1VBox.
        data.allStimuli.get(2).set(0, "me");
        data.options.put("IRAP type", "Natural language");
        data.options.put("Min % correct", "90");
        data.save(file, false);
        // Replacing the data means that what the window shows after the load comes from the file
        // alone.
        TallaTia.setData(new ExperimentSetupData());

        load(file);

        assertEquals("2", text("numParticipantsTextField"));
        assertEquals("Locked", text("lockedTextField"));
        assertTrue(selected("irapTypeNatLangRadioButton"));
        // The natural-language pane sitting at translateX 0 is the one on show.
        assertEquals(0, node("naturalPane").getTranslateX());
        assertEquals("me", ((TextField) this.<Pane>node("target1VBox").getChildren().get(0)).getText());
        assertEquals("90", text("minPercentCorrectTextField"));
    }

    @Test
    void loadErrorsAreReported() throws Exception {
        load(fileWithParticipants("results.txt"));
        File bad = new File(dir, "bad.txt");
        // A file holding only Version and Level is rejected as not an IRAP file.
        Files.write(bad.toPath(), "Version\t3.0\t\nLevel\tBlock\t\n".getBytes());
        load(bad);
        assertEquals("Couldn't load file, file is not an IRAP TXT file", answerDialog("OK"));
        // The rejected load cleared the data, so the window no longer counts or locks.
        assertEquals("0", text("numParticipantsTextField"));
        assertEquals("Unlocked", text("lockedTextField"));

        File old = fileWithParticipants("old.txt");
        ExperimentSetupData data = new ExperimentSetupData();
        data.load(old);
        // A version below 3.0 gets a message of its own.
        data.options.put("Version", "2.0");
        data.save(old, false);
        load(old);
        assertEquals("Couldn't load file, IRAP file version is < 3.0", answerDialog("OK"));
        // The rejected file's participants were read before its version; they are dropped too.
        assertEquals("0", text("numParticipantsTextField"));
        assertEquals("Unlocked", text("lockedTextField"));
    }

    @Test
    void saveWritesTheEditsToTheFile() throws Exception {
        File file = newFile("setup.txt");
        tab(2);
        expand("optionsAccordion", "optionsRulesPane");
        enter("ruleATextField", "Similar");
        tab(0);
        clickOn("#saveFileButton");

        // The value is written between tabs, with nothing after the last tab.
        assertEquals(List.of("Rule A\tSimilar\t"), linesStarting(file, "Rule A"));
    }

    @Test
    void saveAsCopiesTheSettingsWithoutParticipants() throws Exception {
        File file = fileWithParticipants("results.txt");
        load(file);
        File folder = new File(dir, "copies");
        folder.mkdir();
        File copy = new File(folder, "copy.txt");

        clickOn("#saveAsFileButton");
        // Answers the dialog that comes before the chooser opens.
        answerDialog("Yes");
        answerChooser("Save IRAP file as...", copy.getPath());

        // The window switches to the copy, which is unlocked because it holds no participants.
        assertEquals("copy.txt", text("fileTextField"));
        assertEquals("Unlocked", text("lockedTextField"));
        assertEquals(0, linesStarting(copy, "trial").size());
        // The copy's folder is where its session results and images are looked for.
        assertEquals(List.of("Local Path\t" + folder.getPath() + "\t"), linesStarting(copy, "Local Path"));
        // The original keeps its header and both participants' two rows.
        assertEquals(5, linesStarting(file, "trial").size());
    }

    @Test
    void cancelledSaveAsKeepsTheParticipants() throws Exception {
        File file = fileWithParticipants("results.txt");
        load(file);

        clickOn("#saveAsFileButton");
        answerDialog("Yes");
        answerChooser("Save IRAP file as...", null);
        // Cancelling the chooser reports a failed save but keeps both participants in memory.
        assertEquals("Couldn't save file", answerDialog("OK"));
        assertEquals(2, TallaTia.getData().getNumParticipants());

        // A plain save afterwards still writes both participants to the original file.
        clickOn("#saveFileButton");
        ExperimentSetupData saved = new ExperimentSetupData();
        saved.load(file);
        assertEquals(2, saved.getNumParticipants());
    }

    @Test
    void lockedSettingsOfferSaveAsRevertOrDontSave() throws Exception {
        File file = fileWithParticipants("results.txt");
        // Kept for comparison: the locked file must not change unless the edits are saved as a new
        // file.
        List<String> before = lines(file);
        load(file);

        tab(2);
        expand("optionsAccordion", "optionsRulesPane");
        enter("ruleATextField", "Changed");
        tab(0);
        clickOn("#saveFileButton");
        // Don't save leaves the file as it was and keeps the edit in the window.
        clickOn("Don't save");
        assertEquals(before, lines(file));
        assertEquals("Changed", text("ruleATextField"));

        clickOn("#saveFileButton");
        // Revert brings back the saved " " in Rule A and keeps the file locked.
        clickOn("Revert to previous saved settings");
        assertEquals(" ", text("ruleATextField"));
        assertEquals("Locked", text("lockedTextField"));

        tab(2);
        enter("ruleATextField", "Changed");
        tab(0);
        clickOn("#saveFileButton");
        // Save as new writes the edit to a copy without participant rows, and the original's lines
        // stay the same.
        clickOn("Save as new file...");
        File copy = new File(dir, "changed.txt");
        answerChooser("Save IRAP file as...", copy.getPath());
        assertEquals(List.of("Rule A\tChanged\t"), linesStarting(copy, "Rule A"));
        assertEquals(0, linesStarting(copy, "trial").size());
        assertEquals(before, lines(file));
    }

    @Test
    void testSessionNeedsASavedFileThenOpensTheLauncher() throws Exception {
        clickOn("#testSessionButton");
        // With no file loaded, the session button only shows a dialog.
        assertEquals("No file loaded or initial save not completed!", answerDialog("OK"));

        newFile("setup.txt");
        tab(2);
        expand("optionsAccordion", "optionsRulesPane");
        enter("ruleBTextField", "Opposite");
        tab(0);
        clickOn("#testSessionButton");
        // Unsaved edits also keep the launcher from opening.
        assertTrue(answerDialog("OK").startsWith("Changes have been made to the experiment settings."));

        clickOn("#saveFileButton");
        clickOn("#testSessionButton");
        // After saving, a window other than the setup stage is showing and holds the start button.
        assertTrue(Window.getWindows().stream().anyMatch(w -> w.isShowing() && w != stage()
                && w.getScene().lookup("#startExperimentButton") != null));
    }

    @Test
    void previewListsTheShownTypesStimuliAndResponses() throws Exception {
        tab(1);
        clickOn("#previewDataStimuli");
        // The preview lists the shown stimuli in column order: labels, then targets, then
        // responses.
        TableView<TableProperty> table = lookup("#table").query();
        List<String> texts = table.getItems().stream().map(TableProperty::getText).collect(Collectors.toList());
        assertEquals(List.of("Label 1 #1", "Label 2 #1", "Target 1 #1", "Target 2 #1", "Response 1 #1", "Response 2 #1"), texts);
    }

    @Test
    void irapTypeSwapsThePanesAndRecountsTrials() throws Exception {
        tab(1);
        expand("traditionalStimulusAccordion", "targetPane");
        clickOn("#targetAddButton");
        // Adding the second target gives 8 trials. Switching to natural language recounts from its
        // single row to 4, and a second natural row gives 8 again.
        assertEquals("8", text("totalTrialsTextField"));
        clickOn("#irapTypeNatLangRadioButton");

        assertEquals(0, node("naturalPane").getTranslateX());
        // The panes are swapped by moving them along x, so the traditional accordion is moved
        // aside rather than hidden.
        assertEquals(-612, node("traditionalStimulusAccordion").getTranslateX());
        assertEquals("4", text("totalTrialsTextField"));
        clickOn("#naturalAddButton");
        assertEquals("8", text("totalTrialsTextField"));
    }

    @Test
    void addAndRemoveRowsInAColumn() throws Exception {
        tab(1);
        // One add puts a row, numbered "#2", in both label columns.
        clickOn("#labelAddButton");
        Pane label1 = node("label1VBox");
        assertEquals(2, label1.getChildren().size());
        assertEquals("Label 1 #2", ((TextField) label1.getChildren().get(1)).getText());
        assertEquals(2, this.<Pane>node("label2VBox").getChildren().size());

        clickOn("#labelRemoveButton");
        // The second remove still leaves one row, so a column keeps at least one.
        clickOn("#labelRemoveButton");
        assertEquals(1, label1.getChildren().size());

        clickOn("#responseAddButton");
        // Response rows are added to both response columns with the same numbering.
        assertEquals("Response 2 #2", ((TextField) this.<Pane>node("response2VBox").getChildren().get(1)).getText());
    }

    @Test
    void formatSwitchAsksFirstAndKeepsOneImagePerButton() throws Exception {
        File file = newFile("images.txt");
        tab(1);
        clickOn("#labelFormatImagesRadioButton");
        // Declining the switch puts the selection back on text and keeps the text fields.
        answerDialog("No");
        assertTrue(selected("labelFormatTextRadioButton"));
        assertInstanceOf(TextField.class, this.<Pane>node("label1VBox").getChildren().get(0));

        clickOn("#labelFormatImagesRadioButton");
        answerDialog("Yes");
        clickOn("#labelFormatTextRadioButton");
        answerDialog("Yes");
        clickOn("#labelFormatImagesRadioButton");
        // After switching to images, back to text and to images again, the columns hold image
        // buttons.
        answerDialog("Yes");
        assertInstanceOf(GridPane.class, this.<Pane>node("label1VBox").getChildren().get(0));
        tab(0);
        clickOn("#saveFileButton");

        // After the repeated switches, only one image line per label column is saved.
        assertEquals(1, linesStarting(file, "Label 1 Image").size());
        assertEquals(1, linesStarting(file, "Label 2 Image").size());
    }

    @Test
    void imageButtonsTakeImagesFromTheSettingsFolderOnly() throws Exception {
        tab(1);
        expand("traditionalStimulusAccordion", "targetPane");
        clickOn("#targetFormatImagesRadioButton");
        answerDialog("Yes");
        // Choosing an image before the settings have been saved is refused.
        clickOn(this.<Pane>node("target1VBox").lookup(".toggle-button"));
        assertTrue(answerDialog("OK").startsWith("You must save IRAP settings before loading images."));

        tab(0);
        File file = newFile("images.txt");
        tab(1);
        clickOn("#targetFormatImagesRadioButton");
        answerDialog("Yes");
        File elsewhere = new File(dir, "elsewhere");
        elsewhere.mkdir();
        clickOn(this.<Pane>node("target1VBox").lookup(".toggle-button"));
        // An image outside the settings file's folder is refused.
        answerChooser("Open image File", picture(elsewhere, "other.png").getPath());
        assertTrue(answerDialog("OK").startsWith("You must load images which reside in the same directory"));

        clickOn(this.<Pane>node("target1VBox").lookup(".toggle-button"));
        answerChooser("Open image File", picture(dir, "me.png").getPath());
        tab(0);
        clickOn("#saveFileButton");
        // Only the file name is saved, under "Target 1 Image:1".
        assertEquals(List.of("Target 1 Image:1\tme.png\t"), linesStarting(file, "Target 1"));
    }

    @Test
    void feedbackCanBeAMessageOrAnImage() throws Exception {
        File file = newFile("feedback.txt");
        tab(2);
        expand("optionsAccordion", "optionsFeedback");
        clickOn("#incorrectImageRadioButton");
        // Image feedback disables the message field.
        assertTrue(disabled("incorrectMessageText"));
        Node button = this.<Pane>node("incorrectVBox").lookup(".toggle-button");
        clickOn(button);
        answerChooser("Open image File", picture(dir, "wrong.png").getPath());

        clickOn("#correctFeedbackCheckBox");
        assertFalse(disabled("correctMessageText"));
        clickOn("#incorrectMessageRadioButton");
        assertFalse(disabled("incorrectMessageText"));
        // Switching back to a message empties the image box, yet after switching to image again
        // the chosen file name is still saved.
        assertEquals(0, this.<Pane>node("incorrectVBox").getChildren().size());
        clickOn("#incorrectImageRadioButton");
        tab(0);
        clickOn("#saveFileButton");

        assertEquals(List.of("Incorrect response feedback image\twrong.png\t"), linesStarting(file, "Incorrect response feedback image"));
        assertEquals(List.of("Incorrect response feedback type\tImage\t"), linesStarting(file, "Incorrect response feedback type"));
        assertEquals(List.of("Show correct response feedback\tYes\t"), linesStarting(file, "Show correct response feedback"));
    }

    @Test
    void responseKeysAreSetByClickingAndTypingALetter() throws Exception {
        tab(2);
        expand("optionsAccordion", "optionsRulesPane");
        clickOn("#leftResponseButton");
        // While it waits for a key, the button shows LEFT_RESP_KEY_ACTION.
        assertEquals(ExperimentSetupData.LEFT_RESP_KEY_ACTION, ((ButtonBase) node("leftResponseButton")).getText());
        type(KeyCode.DIGIT1);
        // A digit is ignored and the key stays D. A letter is taken, and the button goes back to
        // LEFT_RESP_KEY_INIT.
        assertEquals("D", text("leftResponseTextField"));
        type(KeyCode.A);
        assertEquals("A", text("leftResponseTextField"));
        assertEquals(ExperimentSetupData.LEFT_RESP_KEY_INIT, ((ButtonBase) node("leftResponseButton")).getText());

        clickOn("#rightResponseButton");
        type(KeyCode.L);
        assertEquals("L", text("rightResponseTextField"));
        // Once a letter is taken, further keys are ignored until the button is clicked again.
        type(KeyCode.M);
        assertEquals("L", text("rightResponseTextField"));
    }

    @Test
    void practiceOrTestBlocksStayOnAndTrainingDisablesMeasurement() throws Exception {
        tab(2);
        expand("optionsAccordion", "optionsBlocksPane");
        clickOn("#presentPracticeBlocksCheckBox");
        // Turning practice off disables its pair count.
        assertTrue(disabled("maxNumPairsPracticeBlocksTextField"));
        clickOn("#presentTestBlocksCheckBox");
        // Turning test blocks off as well is refused with a dialog, and the box is checked again.
        assertEquals("Either practice or test blocks must be active to create valid measurement IRAP", answerDialog("OK"));
        assertTrue(selected("presentTestBlocksCheckBox"));
        assertFalse(disabled("numTestBlockPairsTextField"));

        clickOn("#trainingIRAPRadioButton");
        // Training disables the measurement options and unchecks D-IRAP scores; measurement checks
        // it again and disables the training block count.
        assertTrue(disabled("measurementIRAPVbox"));
        assertFalse(disabled("numTrainingBlocksTextField"));
        assertFalse(selected("dIRAPScoresCheckBox"));
        assertFalse(disabled("trainingIRAPRulesVBox"));
        assertTrue(disabled("measurementIRAPRulesVBox"));
        clickOn("#measurementIRAPRadioButton");
        assertTrue(selected("dIRAPScoresCheckBox"));
        assertTrue(disabled("numTrainingBlocksTextField"));
    }

    @Test
    void stimulusOptionsFollowTrialTypesTargetsAndCounts() throws Exception {
        tab(2);
        expand("optionsAccordion", "optionsStimuli");
        clickOn("#someTrialTypesRadioButton");
        assertFalse(disabled("trialType3RadioButton"));
        // Choosing some trial types shows 3 trials.
        assertEquals("3", text("totalTrialsTextField"));
        clickOn("#targetsUsedSomeRadioButton");
        assertFalse(disabled("targetsUsedTextField"));
        clickOn("#pairingLockingRadioButton");
        assertTrue(selected("pairingLockingRadioButton"));

        tab(1);
        clickOn("#labelAddButton");
        // With two label rows against one target and one response, locking is disabled, standard
        // pairing is selected and a message is shown.
        assertTrue(node("lockingMessageLabel").isVisible());
        assertTrue(disabled("pairingLockingRadioButton"));
        assertTrue(selected("pairingStandardRadioButton"));
        expand("traditionalStimulusAccordion", "targetPane");
        clickOn("#targetAddButton");
        clickOn("#responseAddButton");
        // Once targets and responses also have two rows, the message hides and locking can be
        // chosen again.
        assertFalse(node("lockingMessageLabel").isVisible());
        assertFalse(disabled("pairingLockingRadioButton"));
    }

    @Test
    void feedbackAndEndOfSessionOptionsEnableTheirFields() throws Exception {
        tab(2);
        expand("optionsAccordion", "optionsFeedback");
        clickOn("#latencyFeedbackCheckBox");
        // Clicking latency feedback disables the delay and message fields.
        assertTrue(disabled("feedbackDelayCheckBox"));
        assertTrue(disabled("feedbackMessageTextField"));
        clickOn("#accuracyFeedbackCheckBox");
        // Clicking accuracy feedback disables and unchecks incorrect feedback; clicking it again
        // checks incorrect feedback but leaves correct feedback off.
        assertTrue(disabled("incorrectFeedbackCheckBox"));
        assertFalse(selected("incorrectFeedbackCheckBox"));
        assertTrue(disabled("incorrectMessageRadioButton"));
        clickOn("#accuracyFeedbackCheckBox");
        assertTrue(selected("incorrectFeedbackCheckBox"));
        assertFalse(selected("correctFeedbackCheckBox"));

        expand("optionsAccordion", "optionsSession");
        clickOn("#endSessionURLRadioButton");
        // Ending with a URL enables the URL field and disables the message field.
        assertFalse(disabled("endSessionURLTextField"));
        assertTrue(disabled("endSessionMsgTextField"));
    }

    @Test
    void numberFieldsAreClampedWhenLeft() throws Exception {
        tab(2);
        expand("optionsAccordion", "optionsMasteryCriteriaPane");
        enter("minPercentCorrectTextField", "150");
        // Leaving a field clamps its value: 150 becomes 100, 5 becomes 20, and an empty max
        // latency becomes 0.
        assertEquals("100", text("minPercentCorrectTextField"));
        enter("minPercentCorrectTextField", "5");
        assertEquals("20", text("minPercentCorrectTextField"));
        enter("maxLatencyTextField", "");
        assertEquals("0", text("maxLatencyTextField"));
    }

    @Test
    void resetLocalisationRestoresTheEnglishTexts() throws Exception {
        tab(3);
        enter("localisedText2", "Druk op spatie");
        clickOn("#resetLocalisationButton");
        // No keeps the edited text; Yes restores the English default.
        answerDialog("No");
        assertEquals("Druk op spatie", text("localisedText2"));
        clickOn("#resetLocalisationButton");
        answerDialog("Yes");
        assertEquals("Press space to continue", text("localisedText2"));
    }

    @Test
    void websiteLinkAsksThenOpensTheBrowserOrSaysItCouldNot() throws Exception {
        clickOn("#implicitTextField");
        // The dialog asks before visiting the site, and No ends there.
        assertEquals("Visit research-site.example?", answerDialog("No"));
        clickOn("#implicitTextField");
        // Yes goes on to try the browser.
        answerDialog("Yes");
        // No browser is installed where the tests run.
        assertEquals("Couldn't open web browser", answerDialog("OK"));
    }

    @Test
    void loadingRestoresEveryFormatWhateverTheType() throws Exception {
        File natural = newFile("natural.txt");
        tab(1);
        clickOn("#irapTypeNatLangRadioButton");
        // A natural-language file with image format is saved.
        clickOn("#naturalFormatImagesRadioButton");
        answerDialog("Yes");
        tab(0);
        clickOn("#saveFileButton");
        File traditional = newFile("traditional.txt");

        load(natural);
        // Each format is restored from its own file whatever type is active: the natural file
        // shows images, and the traditional file shows text again.
        assertTrue(selected("naturalFormatImagesRadioButton"));
        load(traditional);
        assertTrue(selected("naturalFormatTextRadioButton"));
        assertInstanceOf(TextField.class, this.<Pane>node("trialType1VBox").getChildren().get(0));

        tab(1);
        clickOn("#labelAddButton");
        tab(0);
        clickOn("#saveFileButton");
        // After a row is added, two "Label 1 Text" lines show that the traditional columns are
        // still edited and saved as text after the reload.
        assertEquals(2, linesStarting(traditional, "Label 1 Text").size());
    }
}
