package tallatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    private boolean sawCorrectFeedback;

    /** A new file with named rules, short waits and the given pairs, saved. */
    private File setup(int practicePairs, int testPairs) throws Exception {
        File file = newFile("session.txt");
        tab(2);
        expand("optionsAccordion", "optionsRulesPane");
        enter("ruleATextField", "Similar");
        enter("ruleBTextField", "Opposite");
        expand("optionsAccordion", "optionsBlocksPane");
        enter("maxNumPairsPracticeBlocksTextField", "" + practicePairs);
        enter("numTestBlockPairsTextField", "" + testPairs);
        enter("intertrialWaitTextField", "200");
        return file;
    }

    private void saveAndStart(String code) throws Exception {
        tab(0);
        clickOn("#saveFileButton");
        clickOn("#testSessionButton");
        clickOn("#thisParticipantCodeTextField").write(code);
        clickOn("#participantAgeTextField").write("30");
        clickOn("#genderFemaleRadioButton");
        clickOn("#participantNoteTextField").write("pilot");
        clickOn("#startExperimentButton");
    }

    private Stage client() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && ((Stage) window).isFullScreen()) {
                return (Stage) window;
            }
        }
        return null;
    }

    private void texts(Node node, List<String> out) {
        if (node instanceof Text) out.add(((Text) node).getText());
        if (node instanceof Labeled) out.add(((Labeled) node).getText());
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) texts(child, out);
        }
    }

    /** The screen on show, as the texts on it and the grid that holds them. */
    private Object[] screen() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            Stage stage = client();
            List<String> out = new ArrayList<>();
            if (stage == null || !stage.isShowing()) return new Object[] {null, out};
            Parent root = stage.getScene().getRoot();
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
        int rule = 0;
        Object last = null;
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            Object[] screen = screen();
            if (client() == null) return false;
            @SuppressWarnings("unchecked")
            List<String> texts = (List<String>) screen[1];
            if (screen[0] == null || screen[0] == last) {
                sleep(30);
                continue;
            }
            String label = texts.stream().filter(t -> t.startsWith("Label ")).findFirst().orElse(null);
            String target = texts.stream().filter(t -> t.startsWith("Target ")).findFirst().orElse(null);
            if (texts.stream().anyMatch(t -> t.contains("Task complete"))) {
                type(KeyCode.ENTER);
                return true;
            } else if (texts.contains("Right!")) {
                sawCorrectFeedback = true;
                sleep(30);
                continue;
            } else if (label != null && target != null) {
                // Rule A ("Similar") takes the left key for label 1 with target 1 and label 2 with
                // target 2; Rule B takes the right key for those.
                boolean same = label.startsWith("Label 1") == target.startsWith("Target 1");
                boolean left = same == (rule == 0);
                boolean wrong = !texts.contains("X") && wrongFirst.test(blocks.size());
                type(left != wrong ? KeyCode.D : KeyCode.K);
            } else if (texts.contains("Press space to continue")) {
                if (texts.contains("Similar")) rule = 0;
                if (texts.contains("Opposite")) rule = 1;
                texts.stream().filter(t -> t.contains(" block ")).forEach(blocks::add);
                type(KeyCode.SPACE);
            } else {
                sleep(30);
                continue;
            }
            last = screen[0];
        }
        throw new AssertionError("session did not end, blocks seen: " + blocks);
    }

    private ExperimentSetupData reload(File file) {
        ExperimentSetupData data = new ExperimentSetupData();
        assertEquals(ExperimentSetupData.LOAD_FILE_NO_ERROR, data.load(file));
        return data;
    }

    @Test
    void sessionFromTheLauncherSavesTheParticipantAndLoadsBack() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsFeedback");
        clickOn("#correctFeedbackCheckBox");
        enter("correctFeedbackDuration", "100");
        saveAndStart("5");

        assertTrue(answer(block -> block == 0));
        sleep(500);
        assertEquals(List.of("(practice block 1)", "(practice block 2)", "(test block 1 of 2)", "(test block 2 of 2)"), blocks);
        assertTrue(sawCorrectFeedback);
        assertEquals("1", text("numParticipantsTextField"));
        assertEquals("Locked", text("lockedTextField"));
        assertEquals(1, reload(file).getNumParticipants());

        TallaTia.setData(new ExperimentSetupData());
        load(file);
        assertEquals("1", text("numParticipantsTextField"));
        assertEquals(5, TallaTia.getData().generateNewParticipant().lastCode);
        String row = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("trial\t5\t")).findFirst().get();
        assertTrue(row.contains("\tpilot\tFemale\t30\t"));
    }

    @Test
    void escapeQuitsWithoutSaving() throws Exception {
        File file = setup(1, 1);
        saveAndStart("3");
        sleep(500);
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

        assertTrue(answer(block -> block < 2));
        assertEquals(List.of("(practice block 1)", "(practice block 2)", "(practice block 3)", "(practice block 4)",
                "(test block 1 of 2)", "(test block 2 of 2)"), blocks);
    }

    @Test
    void practiceFailedOnTheLastPairEndsTheSession() throws Exception {
        File file = setup(1, 1);
        saveAndStart("2");

        assertTrue(answer(block -> true));
        assertEquals(List.of("(practice block 1)", "(practice block 2)"), blocks);
        assertEquals(1, reload(file).getNumParticipants());
    }

    @Test
    void trialTypeCriterionCountsOnlyTheTrialTypesShown() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsMasteryCriteriaPane");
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
        assertEquals(List.of("(training block 1 of 3)"), blocks);
        ExperimentSetupData data = reload(file);
        assertEquals(1, data.getNumParticipants());
        String header = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("trial\tparticipantCode")).findFirst().get();
        List<String> rows = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("trial\t4\t")).collect(Collectors.toList());
        assertEquals(header.split("\t", -1).length, rows.get(rows.size() - 1).split("\t", -1).length);
    }

    @Test
    void endOfSessionUrlCarriesTheParticipantCode() throws Exception {
        File file = setup(1, 1);
        expand("optionsAccordion", "optionsSession");
        clickOn("#endSessionURLRadioButton");
        enter("endSessionURLTextField", "http://localhost/done?code=#&again=#");
        saveAndStart("9");

        assertFalse(answer(block -> false));
        // No browser is installed where the tests run, so the fallback names the code.
        assertEquals("Please contact the supervisor with code: 9", answerDialog("OK"));
        assertEquals(1, reload(file).getNumParticipants());
    }

    @Test
    void launcherChecksCodeAndAgeBeforeStarting() throws Exception {
        newFile("launcher.txt");
        clickOn("#testSessionButton");
        assertEquals("0", text("lastParticipantCodeTextField"));
        clickOn("#thisParticipantCodeTextField").write("abc");
        clickOn("#participantAgeTextField").write("150");
        clickOn("#participantNoteTextField");
        assertEquals("", text("thisParticipantCodeTextField"));
        assertEquals("Invalid participant code!", this.<Labeled>node("codeErrorLabel").getText());
        assertEquals("120", text("participantAgeTextField"));
        clickOn("#startExperimentButton");
        assertEquals("Please enter participant code before starting experiment", answerDialog("OK"));

        enter("participantAgeTextField", "x");
        assertEquals("Invalid age!", this.<Labeled>node("ageErrorLabel").getText());
        clickOn("#autoIncrementCheckBox");
        assertEquals("1", text("thisParticipantCodeTextField"));
        assertTrue(disabled("thisParticipantCodeTextField"));
        clickOn("#startExperimentButton");
        assertEquals("Please enter age before starting experiment", answerDialog("OK"));
        enter("participantAgeTextField", "0");
        assertEquals("1", text("participantAgeTextField"));
    }
}
