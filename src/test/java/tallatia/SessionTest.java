/*
 * Runs whole participant sessions through the real windows with TestFX. setup names the rules and
 * sets the block counts on a new file, and saveAndStart saves it and fills in the launcher. answer
 * then polls the full-screen client stage and presses the keys that the texts on screen call for.
 * While it answers, it records the block captions, block-end messages and response sides in the
 * instance fields. Tests compare these records with the expected blocks and with the rows saved to
 * the file. Each test starts with empty lists, because JUnit creates a new instance per test
 * method by default.
 */
package tallatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import coms.ExperimentSetupData;
import coms.Participant;

/**
 * Participant sessions started from the launcher on small saved setups (one stimulus per column),
 * answered with the keys a participant would press after reading the screen.
 */
public class SessionTest extends WindowTest {

    /** The block captions seen, such as "(practice block 1)", in order. */
    private final List<String> blocks = new ArrayList<>();
    /** The block-end messages seen, in order. */
    private final List<String> messages = new ArrayList<>();
    /** Per trial, "1" when response 1 was shown on the left, as the rows record it. */
    private final List<String> sides = new ArrayList<>();
    /** Extra wait before each answer under Rule B, so that its latencies are the longer ones. */
    private long ruleBDelay;
    /**
     * Set once a "Right!" feedback screen has been seen; the correct-feedback test requires it.
     */
    private boolean sawCorrectFeedback;

    /** A new file with named rules, short waits and the given pairs, saved. */
    private File setup(int practicePairs, int testPairs) throws Exception {
        // The rule names "Similar" and "Opposite" set here are the texts answer looks for to know
        // which rule is active.
        File file = newFile("session.txt");
        tab(2);
        expand("optionsAccordion", "optionsRulesPane");
        enter("ruleATextField", "Similar");
        enter("ruleBTextField", "Opposite");
        expand("optionsAccordion", "optionsBlocksPane");
        enter("maxNumPairsPracticeBlocksTextField", "" + practicePairs);
        enter("numTestBlockPairsTextField", "" + testPairs);
        // A short intertrial wait keeps the sessions short.
        enter("intertrialWaitTextField", "200");
        return file;
    }

    private void saveAndStart(String code) throws Exception {
        // The file is saved before starting because the launcher refuses to open while changes are
        // unsaved, as testSessionNeedsASavedFileThenOpensTheLauncher shows.
        tab(0);
        clickOn("#saveFileButton");
        clickOn("#testSessionButton");
        clickOn("#thisParticipantCodeTextField").write(code);
        clickOn("#participantAgeTextField").write("30");
        clickOn("#genderFemaleRadioButton");
        clickOn("#participantNoteTextField").write("pilot");
        // Every session starts as a female participant aged 30 with the note "pilot", which the
        // saved-row check looks for.
        clickOn("#startExperimentButton");
    }

    private Stage client() {
        // The client is the first stage found in full-screen mode. null means no session is on
        // show, which answer takes as the session having closed.
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && ((Stage) window).isFullScreen()) {
                return (Stage) window;
            }
        }
        return null;
    }

    /**
     * Collects the strings of Text and Labeled nodes depth first, with parents before children, so
     * the list follows scene-graph order.
     */
    private void texts(Node node, List<String> out) {
        if (node instanceof Text) out.add(((Text) node).getText());
        if (node instanceof Labeled) out.add(((Labeled) node).getText());
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) texts(child, out);
        }
    }

    /** The screen on show, as the texts on it and the grid that holds them. */
    private Object[] screen() throws Exception {
        // asyncFx reads the scene graph on the JavaFX thread, and get waits for the result.
        return WaitForAsyncUtils.asyncFx(() -> {
            Stage stage = client();
            List<String> out = new ArrayList<>();
            // With no client showing, the grid slot is null and answer keeps polling.
            if (stage == null || !stage.isShowing()) return new Object[] {null, out};
            Parent root = stage.getScene().getRoot();
            // The root's first child is taken as the screen's grid. answer compares its identity
            // to tell whether the screen has changed.
            Node grid = root.getChildrenUnmodifiable().isEmpty() ? null : root.getChildrenUnmodifiable().get(0);
            if (grid != null) texts(grid, out);
            return new Object[] {grid, out};
        }).get();
    }

    /**
     * Answers the session until it ends: Space on the instruction, rule and feedback screens, the
     * right key on trials (first the wrong one while wrongFirst says so for the block), and Enter
     * on the end message. Returns false when the session window closed without an end message.
     */
    private boolean answer(Predicate<Integer> wrongFirst) throws Exception {
        // rule 0 is Rule A and 1 is Rule B, and last holds the grid last answered. Once two
        // minutes have passed, the loop gives up with an AssertionError.
        int rule = 0;
        Object last = null;
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            Object[] screen = screen();
            // Checked after the screen is read, so a window that closed between polls ends the
            // loop with false.
            if (client() == null) return false;
            @SuppressWarnings("unchecked")
            List<String> texts = (List<String>) screen[1];
            // A grid identical to the one last answered means the key has not yet taken effect, so
            // no key is pressed twice for one screen.
            if (screen[0] == null || screen[0] == last) {
                sleep(30);
                continue;
            }
            String label = texts.stream().filter(t -> t.startsWith("Label ")).findFirst().orElse(null);
            String target = texts.stream().filter(t -> t.startsWith("Target ")).findFirst().orElse(null);
            // The end message is checked first; it gets Enter and ends the loop with true.
            if (texts.stream().anyMatch(t -> t.contains("Task complete"))) {
                type(KeyCode.ENTER);
                return true;
            } else if (texts.contains("Right!")) {
                sawCorrectFeedback = true;
                sleep(30);
                continue;
            } else if (label != null && target != null) {
                // Rule A ("Similar") takes the left key for label 1 with target 1 and label 2 with
                // target 2; Rule B takes the right key for those. Swapped sides swap the keys.
                boolean same = label.startsWith("Label 1") == target.startsWith("Target 1");
                // The texts are joined in scene order, so Response 2 appearing before Response 1
                // means the responses are on swapped sides.
                String shown = String.join("|", texts);
                boolean swapped = shown.indexOf("Response 2") < shown.indexOf("Response 1");
                // Trace: under Rule B with label 1 and target 2, same is false and rule == 0 is
                // false. The two agree, so left is true unless the sides are swapped.
                boolean left = (same == (rule == 0)) != swapped;
                // A screen showing "X" is treated as the same trial asked again: it gets the right
                // key and adds no side. blocks.size() is the number of block captions seen, which
                // the expected lists show to be the number of the block under way.
                boolean wrong = !texts.contains("X") && wrongFirst.test(blocks.size());
                if (!texts.contains("X")) sides.add(swapped ? "0" : "1");
                // Only Rule B answers wait the extra delay, so Rule B latencies come out longer.
                if (rule == 1) sleep(ruleBDelay);
                // D is the left key and K the right; a wanted wrong answer flips to the other key.
                type(left != wrong ? KeyCode.D : KeyCode.K);
            } else if (texts.contains("Press space to continue")) {
                // Rule screens name the rule in their text, so the current rule is set before
                // Space is pressed.
                if (texts.contains("Similar")) rule = 0;
                if (texts.contains("Opposite")) rule = 1;
                texts.stream().filter(t -> t.contains(" block ")).forEach(blocks::add);
                // distinct drops a message repeated on one screen, so each block end adds a
                // message at most once.
                texts.stream().filter(t -> t.startsWith("Continue responding") || t.startsWith("Learn to")).distinct().forEach(messages::add);
                type(KeyCode.SPACE);
            } else {
                sleep(30);
                continue;
            }
            // last moves on only after a key press, so the next poll waits for a new grid.
            last = screen[0];
        }
        throw new AssertionError("session did not end, blocks seen: " + blocks);
    }

    /**
     * Loads the file into a fresh object and fails unless the load reports no error.
     */
    private ExperimentSetupData reload(File file) {
        ExperimentSetupData data = new ExperimentSetupData();
        assertEquals(ExperimentSetupData.LOAD_FILE_NO_ERROR, data.load(file));
        return data;
    }

    @Test
    void sessionFromTheLauncherSavesTheParticipantAndLoadsBack() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsFeedback");
        // Correct feedback with a duration of 100 makes "Right!" screens appear between trials.
        clickOn("#correctFeedbackCheckBox");
        enter("correctFeedbackDuration", "100");
        saveAndStart("5");

        assertTrue(answer(block -> block == 0));
        sleep(500);
        // One practice pair shows two practice blocks, and one test pair shows two test blocks
        // numbered "of 2".
        assertEquals(List.of("(practice block 1)", "(practice block 2)", "(test block 1 of 2)", "(test block 2 of 2)"), blocks);
        assertTrue(sawCorrectFeedback);
        assertEquals("1", text("numParticipantsTextField"));
        assertEquals("Locked", text("lockedTextField"));
        assertEquals(1, reload(file).getNumParticipants());

        // Clears the data and loads the file through the window, so the count and the next code
        // come from the saved participant alone.
        TallaTia.setData(new ExperimentSetupData());
        load(file);
        assertEquals("1", text("numParticipantsTextField"));
        assertEquals(5, TallaTia.getData().generateNewParticipant().lastCode);
        String row = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("trial\t5\t")).findFirst().get();
        // The row holds the note, the gender as the word Female, and the age, in that order.
        assertTrue(row.contains("\tpilot\tFemale\t30\t"));
    }

    @Test
    void escapeQuitsWithoutSaving() throws Exception {
        File file = setup(1, 1);
        saveAndStart("3");
        sleep(500);
        // Escape in mid-session closes the full-screen stage, and nothing is added to the window
        // or to the file.
        type(KeyCode.ESCAPE);
        sleep(500);
        assertEquals(null, client());
        assertEquals("0", text("numParticipantsTextField"));
        assertEquals(0, reload(file).getNumParticipants());
    }

    @Test
    void failedPracticeRepeatsWhilePairsAreLeftThenPasses() throws Exception {
        setup(2, 1);
        saveAndStart("1");

        // The argument is the number of the block under way, so practice block 1 and test block 1
        // (the fifth block) get a wrong first answer. The first practice pair fails, the second
        // passes, and the inaccurate test block does not stop the session.
        assertTrue(answer(block -> block < 2 || block == 5));
        assertEquals(List.of("(practice block 1)", "(practice block 2)", "(practice block 3)", "(practice block 4)",
                "(test block 1 of 2)", "(test block 2 of 2)"), blocks);
        // Practice blocks get the criterion messages; test blocks always get the first one, even
        // the inaccurate first test block.
        String met = "Continue responding both as accurately and quickly as you can.";
        assertEquals(List.of("Learn to accurately follow the rule before attempting to respond quickly.", met, met, met, met, met), messages);
    }

    @Test
    void practiceFailedOnTheLastPairEndsTheSession() throws Exception {
        File file = setup(1, 1);
        saveAndStart("2");

        // Every first answer is wrong, so the only practice pair fails and the session ends
        // without test blocks; the participant is still saved.
        assertTrue(answer(block -> true));
        assertEquals(List.of("(practice block 1)", "(practice block 2)"), blocks);
        assertEquals(1, reload(file).getNumParticipants());
    }

    @Test
    void trialTypeCriterionCountsOnlyTheTrialTypesShown() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsMasteryCriteriaPane");
        // Uses the trial-type level criterion with only trial type 2 shown. Correct answers must
        // still pass practice and reach both test blocks.
        clickOn("#trialTypeLevelRadioButton");
        expand("optionsAccordion", "optionsStimuli");
        clickOn("#someTrialTypesRadioButton");
        clickOn("#trialType2RadioButton");
        saveAndStart("7");

        assertTrue(answer(block -> false));
        assertEquals(List.of("(practice block 1)", "(practice block 2)", "(test block 1 of 2)", "(test block 2 of 2)"), blocks);
        assertEquals(1, reload(file).getNumParticipants());
    }

    @Test
    void trainingEndsOnceTheCriterionIsMetAndItsRowLoadsBack() throws Exception {
        File file = setup(1, 1);
        clickOn("#trainingIRAPRadioButton");
        saveAndStart("4");

        assertTrue(answer(block -> false));
        // A single training caption, "1 of 3", shows that the session ends as soon as the
        // criterion is met.
        assertEquals(List.of("(training block 1 of 3)"), blocks);
        ExperimentSetupData data = reload(file);
        assertEquals(1, data.getNumParticipants());
        String header = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("trial\tparticipantCode")).findFirst().get();
        List<String> rows = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("trial\t4\t")).collect(Collectors.toList());
        // The split limit -1 keeps trailing empty cells, so the last row must have exactly as many
        // cells as the header.
        assertEquals(header.split("\t", -1).length, rows.get(rows.size() - 1).split("\t", -1).length);
    }

    @Test
    void trainingWithDIRAPScoresStillSavesTheParticipant() throws Exception {
        File file = setup(1, 1);
        clickOn("#trainingIRAPRadioButton");
        tab(0);
        clickOn("#saveFileButton");
        // The window turns D-IRAP scores off for training; a file edited by hand can hold both.
        ExperimentSetupData edited = reload(file);
        edited.options.put("D-IRAP Scores", "Yes");
        edited.save(file, false);
        // Loads the edited file into the window so that the session runs on it.
        load(file);
        saveAndStart("6");

        assertTrue(answer(block -> false));
        assertEquals(1, reload(file).getNumParticipants());
    }

    @Test
    void rowsKeepEachTrialsSidesAndRuleBFirstScoresKeepTheirSign() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsRulesPane");
        // Sets Rule B first and randomised response sides, and adds a second target so that there
        // are more trials.
        clickOn("#ruleOrderRuleBFirstRadioButton");
        expand("optionsAccordion", "optionsStimuli");
        clickOn("#responseRandomisedRadioButton");
        tab(1);
        expand("traditionalStimulusAccordion", "targetPane");
        clickOn("#targetAddButton");
        ruleBDelay = 500;
        saveAndStart("11");

        assertTrue(answer(block -> false));
        List<String> lines = Files.readAllLines(file.toPath());
        // Split with -1 so that empty trailing cells keep the column positions.
        List<String> header = List.of(lines.stream().filter(l -> l.startsWith("trial\tparticipantCode")).findFirst().get().split("\t", -1));
        List<String[]> rows = lines.stream().filter(l -> l.startsWith("trial\t11\t")).map(l -> l.split("\t", -1)).collect(Collectors.toList());
        int onLeft = header.indexOf("responseOnLeft");
        // The rows' responseOnLeft column, in file order, must equal the sides recorded for each
        // trial.
        assertEquals(sides, rows.stream().map(row -> row[onLeft]).collect(Collectors.toList()));
        // "Max trial-type repetition" 0: no trial type twice in a row within a block.
        int type = header.indexOf("trialType");
        int number = header.indexOf("trialNumber");
        // A trialNumber of "1" starts a new block, where repeating the last type of the previous
        // block is allowed.
        for (int i = 1; i < rows.size(); i++) {
            if (!rows.get(i)[number].equals("1")) assertNotEquals(rows.get(i - 1)[type], rows.get(i)[type]);
        }
        // Rule B was answered slower, so every D score is positive although each pair starts on it.
        String[] last = rows.get(rows.size() - 1);
        // Every column whose header starts with D_IRAP must hold a positive number in the
        // participant's last row.
        for (int i = 0; i < header.size(); i++) {
            if (header.get(i).startsWith("D_IRAP")) assertTrue(Double.parseDouble(last[i]) > 0, header.get(i) + " = " + last[i]);
        }
    }

    @Test
    void endOfSessionUrlCarriesTheParticipantCode() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsSession");
        clickOn("#endSessionURLRadioButton");
        enter("endSessionURLTextField", "http://localhost/done?code=#&again=#");
        saveAndStart("9");

        // answer returns false because the session window closes with no end message to answer.
        assertFalse(answer(block -> false));
        // No browser is installed where the tests run, so the fallback names the code.
        assertEquals("Please contact the supervisor with code: 9", answerDialog("OK"));
        assertEquals(1, reload(file).getNumParticipants());
    }

    @Test
    void launcherChecksCodeAndAgeBeforeStarting() throws Exception {
        newFile("launcher.txt");
        // Opens the launcher on a new file with no participants, so the last code shows 0.
        clickOn("#testSessionButton");
        assertEquals("0", text("lastParticipantCodeTextField"));
        clickOn("#thisParticipantCodeTextField").write("abc");
        clickOn("#participantAgeTextField").write("150");
        // Moving focus to the note field checks both entries: the non-numeric code is cleared with
        // an error, and age 150 is lowered to 120.
        clickOn("#participantNoteTextField");
        assertEquals("", text("thisParticipantCodeTextField"));
        assertEquals("Invalid participant code!", this.<Labeled>node("codeErrorLabel").getText());
        assertEquals("120", text("participantAgeTextField"));
        clickOn("#startExperimentButton");
        assertEquals("Please enter participant code before starting experiment", answerDialog("OK"));

        // "x" as the age shows an error. Auto-increment then fills in code 1, one above the last
        // code 0, and disables the code field.
        enter("participantAgeTextField", "x");
        assertEquals("Invalid age!", this.<Labeled>node("ageErrorLabel").getText());
        clickOn("#autoIncrementCheckBox");
        assertEquals("1", text("thisParticipantCodeTextField"));
        assertTrue(disabled("thisParticipantCodeTextField"));
        clickOn("#startExperimentButton");
        assertEquals("Please enter age before starting experiment", answerDialog("OK"));
        // An age of 0 is raised to 1.
        enter("participantAgeTextField", "0");
        assertEquals("1", text("participantAgeTextField"));
    }
}
