/*
 * Checks the tab-separated settings/results file through round trips. setup builds an
 * ExperimentSetupData with one stimulus in each of ten columns and a fixed set of options, and
 * registers it with TallaTia. participant fills a Participant with two 22-cell trial rows, and
 * with as many summary and D-IRAP cells as Participant's own length methods count for the given
 * pairs. The tests save into a JUnit temporary folder and load back. Further tests cover the load
 * error codes and what a rejected load leaves behind, CSVTokenReader's cell splitting, and the
 * number and wrapping helpers in Utils.
 */
package coms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tallatia.TallaTia;

/**
 * The settings/results file as the program writes and reads it.
 */
public class ExperimentSetupDataTest {

    /**
     * JUnit fills this with a new temporary folder for each test, so files written by one test are
     * not seen by another.
     */
    @TempDir
    File dir;

    /** One practice and one test pair, all four trial types, one target, block level, D-IRAP on. */
    static ExperimentSetupData setup() {
        ExperimentSetupData data = new ExperimentSetupData();
        // Index i is stimulus column i. Column 0 later gets a second entry holding a comma and
        // quotes, which savedSetupLoadsBackTheSame expects back unchanged because cells end only
        // at tabs.
        String[] stimuli = {"love", "hate", "me", "others", "I am good", "I am bad", "They are good", "They are bad", "True", "False"};
        for (int i = 0; i < stimuli.length; i++) {
            data.allStimuli.get(i).add(stimuli[i]);
        }
        data.allStimuli.get(0).add("like, \"quoted\"");
        // The two options holding a single space are expected to load back as that space, as the
        // check on "Rule A" shows.
        String[][] options = {
            {"Version", "3.0"}, {"IRAP type", "Traditional"}, {"Trial-types", "All"}, {"Use all targets", "Yes"},
            {"Present practice blocks", "Yes"}, {"Max num of practice blocks", "1"}, {"Present test blocks", "Yes"},
            {"Num test block pairs", "1"}, {"Training IRAP", "No"}, {"Level", "Block"}, {"D-IRAP Scores", "Yes"},
            {"Feedback delay", "Yes"}, {"End of session URL", " "}, {"Rule A", " "}, {"Auto Inc Participant Data", "No"}};
        for (String[] option : options) {
            data.options.put(option[0], option[1]);
        }
        // Registers the data with TallaTia; participantRowReadsBackCodeNoteGenderAgeAndExclude
        // calls setup for this side effect alone.
        TallaTia.setData(data);
        return data;
    }

    static Participant participant(int code, String note, int gender, int age, boolean exclude) {
        // Defaults to one practice pair, one test pair and four trial types, matching the options
        // that setup writes.
        return participant(code, note, gender, age, exclude, 1, 1, 4);
    }

    /** Cells as the client writes them for the given pairs, with the lengths the file header counts. */
    public static Participant participant(int code, String note, int gender, int age, boolean exclude, int prac, int test, int types) {
        Participant participant = new Participant(0, code, note, gender, age);
        // Writes two rows of 22 cells. Cell 21 holds the exclude flag that is read back later,
        // cell 20 is "1", and every other cell is row * 100 + cell, so row 1 cell 3 is "103" and a
        // shifted cell shows up as a mismatch.
        for (int row = 0; row < 2; row++) {
            for (int cell = 0; cell < 22; cell++) {
                participant.addTrialData(cell == 21 ? (exclude ? "1" : "0") : (cell == 20 ? "1" : "" + (row * 100 + cell)));
            }
        }
        // Values start at code * 10, so participant 7 gets "70", "71" and so on, which keeps two
        // participants' cells apart.
        for (int i = 0; i < Participant.getSummaryDataLength(prac, test, types); i++) participant.addSummaryData("" + (code * 10 + i));
        for (int i = 0; i < Participant.getDIRAPScoresDataLength(prac, test, types); i++) participant.addDIRAPScoresData("0." + i);
        // Each half gets half of the odd/even length; at i = 2 the odd list gets "2" and the even
        // list "-2".
        for (int i = 0; i < Participant.getDIRAPScoresDataLengthOddEven(prac, test, types) / 2; i++) {
            participant.addDIRAPScoresOddData("" + i);
            participant.addDIRAPScoresEvenData("-" + i);
        }
        return participant;
    }

    @Test
    void savedSetupLoadsBackTheSame() throws Exception {
        ExperimentSetupData data = setup();
        File file = new File(dir, "setup.txt");
        assertTrue(data.save(file, false));

        ExperimentSetupData loaded = new ExperimentSetupData();
        assertEquals(ExperimentSetupData.LOAD_FILE_NO_ERROR, loaded.load(file));
        assertTrue(data.isTheSame(loaded));
        // Column 0 comes back with both entries in order, the quoted one included.
        assertEquals(Arrays.asList("love", "like, \"quoted\""), loaded.allStimuli.get(0));
        assertEquals(" ", loaded.getOptionString("Rule A"));
        assertEquals(0, loaded.getNumParticipants());
    }

    @Test
    void participantsLoadBackWithTheirCells() throws Exception {
        ExperimentSetupData data = setup();
        data.addParticipant(participant(7, "first", Participant.GENDER_FEMALE, 31, true));
        data.addParticipant(participant(8, "[none]", Participant.GENDER_OTHER, 40, false));
        data.options.put("Local Path", dir.getPath());
        File file = new File(dir, "results.txt");
        data.save(file, false);

        ExperimentSetupData loaded = new ExperimentSetupData();
        TallaTia.setData(loaded);
        assertEquals(ExperimentSetupData.LOAD_FILE_NO_ERROR, loaded.load(file));
        assertEquals(2, loaded.getNumParticipants());
        // With codes 7 and 8 saved, the new participant's lastCode is 8.
        assertEquals(8, loaded.generateNewParticipant().lastCode);

        // Written again, every cell of both participants comes out as before.
        List<String> before = Files.readAllLines(file.toPath());
        // Saving the loaded data over the same file and comparing the lines checks that load and
        // save undo each other for participant rows too.
        loaded.save(file, false);
        assertEquals(before, Files.readAllLines(file.toPath()));
    }

    @Test
    void participantRowReadsBackCodeNoteGenderAgeAndExclude() throws Exception {
        setup();
        // Both flag values are run because exclude travels in trial cell 21.
        for (boolean exclude : new boolean[] {true, false}) {
            Participant written = participant(12, "note text", Participant.GENDER_FEMALE, 27, exclude);
            StringWriter out = new StringWriter();
            BufferedWriter bw = new BufferedWriter(out);
            written.serialise(bw, 1, 1, 4, 1);
            // Closing flushes the BufferedWriter; without it the StringWriter could still be empty
            // when it is read.
            bw.close();

            CSVTokenReader reader = new CSVTokenReader(new BufferedReader(new StringReader(out.toString())));
            // The first cell is read before deserialise, so the reader already has a current token
            // when deserialise starts.
            reader.getNextToken();
            Participant read = new Participant(0);
            read.deserialise(reader, 1, 1, 4, 1);
            assertEquals(12, read.code);
            assertEquals("note text", read.note);
            assertEquals(Participant.GENDER_FEMALE, read.gender);
            assertEquals(27, read.age);
            assertEquals(exclude, read.exclude);
            assertEquals(written.trialData, read.trialData);
            assertEquals(written.summaryData, read.summaryData);
            assertEquals(written.dIRAPScoresEvenData, read.dIRAPScoresEvenData);
        }
    }

    @Test
    void loadReportsMissingFileMissingKeyAndOldVersion() throws Exception {
        ExperimentSetupData data = setup();
        // A file that does not exist gives LOAD_FILE_ERROR_NO_FILE.
        assertEquals(ExperimentSetupData.LOAD_FILE_ERROR_NO_FILE, new ExperimentSetupData().load(new File(dir, "none.txt")));

        // Saving without the "Trial-types" key gives a file that load rejects as bad format.
        data.options.remove("Trial-types");
        File noKey = new File(dir, "nokey.txt");
        data.save(noKey, false);
        ExperimentSetupData rejected = new ExperimentSetupData();
        assertEquals(ExperimentSetupData.LOAD_FILE_ERROR_BAD_FORMAT, rejected.load(noKey));
        assertSaveLeaves(rejected, noKey);

        data = setup();
        data.options.put("Version", "2.1");
        File old = new File(dir, "old.txt");
        data.save(old, false);
        // The object that was already rejected is reused, and version "2.1" gives the old-version
        // code.
        assertEquals(ExperimentSetupData.LOAD_FILE_ERROR_OLD_VERSION, rejected.load(old));
        assertSaveLeaves(rejected, old);

        // A file with no Version key at all is also reported as old version, not as bad format.
        data.options.remove("Version");
        data.save(old, false);
        assertEquals(ExperimentSetupData.LOAD_FILE_ERROR_OLD_VERSION, new ExperimentSetupData().load(old));
    }

    /** After a rejected load there is no file to save to, and the rejected file stays as it was. */
    static void assertSaveLeaves(ExperimentSetupData rejected, File file) throws Exception {
        byte[] before = Files.readAllBytes(file.toPath());
        // The one-argument save returns false, and the byte comparison shows the file was not
        // touched.
        assertFalse(rejected.save(true));
        assertTrue(Arrays.equals(before, Files.readAllBytes(file.toPath())));
    }

    @Test
    void tokensKeepEmptyCellsAndEndInNull() throws Exception {
        // Trace: "a b" ends at the first tab, and the tab right after it gives "". " " ends at the
        // third tab, and "\r\n" is dropped before "c". The final "\n" has no tab after it and adds
        // nothing, so the end of input gives null.
        CSVTokenReader reader = new CSVTokenReader(new BufferedReader(new StringReader("a b\t\t \t\r\nc\t\n")));
        for (String expected : new String[] {"a b", "", " ", "c"}) {
            assertEquals(expected, reader.getNextToken());
            assertEquals(expected, reader.getCurrentToken());
        }
        // Reading past the end keeps returning null.
        assertEquals(null, reader.getNextToken());
        assertEquals(null, reader.getNextToken());
    }

    @Test
    void numbersParseToZeroWhenBadAndTextWraps() {
        assertEquals(42, Utils.safeParseInt("42"));
        assertEquals(0, Utils.safeParseInt("[null]"));
        assertEquals(0, Utils.safeParseInt(null));
        assertEquals(0f, Utils.safeParseFloat("x"));
        assertEquals(0f, Utils.safeParseFloat(null));
        String wrapped = Utils.linewrap(10, "one two three four five");
        assertEquals("one two three four five", wrapped.replace('\n', ' '));
        for (String line : wrapped.split("\n")) {
            assertFalse(line.length() > 10, line);
        }
    }
}
