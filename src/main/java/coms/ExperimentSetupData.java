/*
 * Holds one experiment's setup: ten stimulus lists, a map of string options and a list of
 * participant results, and reads or writes them as one token file. load() clears everything, then
 * reads key/data token pairs until a "trial" token, putting stimulus keys into the matching list
 * and the rest into options. From those options it derives the practice and test block-pair
 * counts, the number of trial types and the targets used. It then skips the header and lets
 * Participant.deserialise consume the rest. save() writes stimuli, then options, then header lines
 * and each participant, deriving the same counts the same way, so the two must stay in step.
 * filePath records whether a file is bound; lastParticipantCode seeds new participant codes.
 */
package coms;

import tallatia.TallaTia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExperimentSetupData {

    /**
     * Returned by getOptionString for a missing key, so callers can call contains() without a null
     * check; isDataConsistent looks for it.
     */
    private final String NULL_STRING = "[null]";
    public static final String NULL_INFO_STRING = "NA";

    public static final String LEFT_RESP_KEY_INIT   = "Click to set left response key";
    public static final String RIGHT_RESP_KEY_INIT  = "Click to set right response key";
    public static final String LEFT_RESP_KEY_ACTION = "Press left response key...";
    public static final String RIGHT_RESP_KEY_ACTION = "Press right response key...";

    // for the return value of the load() function
    public static final int LOAD_FILE_NO_ERROR          = 0;
    public static final int LOAD_FILE_ERROR_UNKNOWN     = 1;
    public static final int LOAD_FILE_ERROR_NO_FILE     = 2;
    public static final int LOAD_FILE_ERROR_BAD_FORMAT  = 3;
    public static final int LOAD_FILE_ERROR_OLD_VERSION = 4;


    /**
     * Indices into allStimuli and stimuliNames, so their order must match both. The format helpers
     * group them by range: 0-1 labels, 2-3 targets, 4-7 natural trial-types, 8-9 responses.
     */
    public static final int STIMULUS_TRADITIONAL_LABEL_1  = 0;
    public static final int STIMULUS_TRADITIONAL_LABEL_2  = 1;
    public static final int STIMULUS_TRADITIONAL_TARGET_1 = 2;
    public static final int STIMULUS_TRADITIONAL_TARGET_2 = 3;
    public static final int STIMULUS_NATURAL_1            = 4;
    public static final int STIMULUS_NATURAL_2            = 5;
    public static final int STIMULUS_NATURAL_3            = 6;
    public static final int STIMULUS_NATURAL_4            = 7;
    public static final int STIMULUS_RESPONSE_1           = 8;
    public static final int STIMULUS_RESPONSE_2           = 9;

    /**
     * Index into the format array; the four *Type fields hold one of these.
     */
    public static final int FORMAT_TEXT  = 0;
    public static final int FORMAT_IMAGE = 1;

	/**
	 * Index into VALUE_MIN, VALUE_MAX and VALUE_DEFAULT; for example FIELD_MAX_LATENCY (1) gives a
	 * minimum of 50, a maximum of 10000 and a default of 2000.
	 */
	public static final int FIELD_MIN_PERCENT_CORRECT      = 0;
	public static final int FIELD_MAX_LATENCY              = 1;
	public static final int FIELD_MAX_PRAC_BLOCK_PAIRS     = 2;
	public static final int FIELD_NUM_TEST_BLOCK_PAIRS     = 3;
	public static final int FIELD_INTERTRIAL_WAIT_PERIOD   = 4;
	public static final int FIELD_CUSTOM_NUM_TARGETS       = 5;
	public static final int FIELD_CORRECT_DURATION         = 6;
	public static final int FIELD_NUM_TRAINING_BLOCKS      = 7;

    /**
     * Option key; when its value contains "Yes", load() sets autoIncParticipantCode.
     */
    public static final String TOKEN_AUTO_INC_PARTICIPANT_DATA = "Auto Inc Participant Data";

	public static final int[] VALUE_MIN     = {20, 50, 1, 1, 200, 1, 100, 1};
	public static final int[] VALUE_MAX     = {100, 10000, 8, 100, 2000, 100, 30000, 1000};
	public static final int[] VALUE_DEFAULT = {80, 2000, 4, 3, 400, 1, 1000, 3};

    /**
     * Key prefixes for stimulus lines. load() tests each in this order with contains() and takes
     * the first match; save() writes "name format:n".
     */
    public final String[]      stimuliNames = {"Label 1", "Label 2", "Target 1", "Target 2", "Trial-type 1", "Trial-type 2", "Trial-type 3", "Trial-type 4", "Reponse 1", "Reponse 2"};
    public final String[]      format = {"Text", "Image"};
    public        List<String> traditionalLabel1  = new ArrayList<String> ();
    public        List<String> traditionalLabel2  = new ArrayList<String> ();
    public        List<String> traditionalTarget1 = new ArrayList<String> ();
    public        List<String> traditionalTarget2 = new ArrayList<String> ();
    public        List<String> naturalType1       = new ArrayList<String> ();
    public        List<String> naturalType2       = new ArrayList<String> ();
    public        List<String> naturalType3       = new ArrayList<String> ();
    public        List<String> naturalType4       = new ArrayList<String> ();
    public        List<String> response1          = new ArrayList<String> ();
    public        List<String> response2          = new ArrayList<String> ();
    /**
     * Holds the same list objects as the ten fields above, so adding through allStimuli.get(type)
     * fills the named field. Reassigning a field would break that link, and the order must match
     * the STIMULUS_* indices.
     */
    public        List<List<String>> allStimuli   = new ArrayList<List<String>> (Arrays.asList (traditionalLabel1,
                                                                                        traditionalLabel2,
                                                                                        traditionalTarget1,
                                                                                        traditionalTarget2,
                                                                                        naturalType1,
                                                                                        naturalType2,
                                                                                        naturalType3,
                                                                                        naturalType4,
                                                                                        response1,
                                                                                        response2));

    public int traditionalLabelType  = FORMAT_TEXT;
    public int traditionalTargetType = FORMAT_TEXT;
    public int naturalType           = FORMAT_TEXT;
    public int responseType          = FORMAT_TEXT;

    /**
     * A TreeMap, so save() writes options in sorted key order.
     */
    public Map<String, String> options = new TreeMap<String, String>();

    /**
     * Passed to each new Participant; set from each participant's code during load() and save(),
     * and reset to 0 by clear() or a save with no participants.
     */
    private int lastParticipantCode = 0;
    public  boolean autoIncParticipantCode = false;


    private List<Participant>  participants = new ArrayList<Participant>();


    /**
     * Null until a load succeeds or save(File) runs; containsData() reports exactly this.
     */
    private String filePath;


    public ExperimentSetupData () {
        clear ();
    }


    /**
     * final because the constructor calls it, so a subclass cannot change what construction does.
     * It also drops filePath, unbinding any file.
     */
    public final void clear ()
    {
        clearStimuliData ();
        clearOptionsData ();
        clearParticipants ();

        filePath             = null;
        autoIncParticipantCode = false;

        traditionalLabelType  = FORMAT_TEXT;
        traditionalTargetType = FORMAT_TEXT;
        naturalType           = FORMAT_TEXT;
        responseType          = FORMAT_TEXT;

        lastParticipantCode = 0;
    }

    public boolean containsData ()
    {
        return (filePath != null);
    }

    public String getFilePath ()
    {
        return filePath;
    }

    /**
     * Returns just the last path element, or null when no file is bound.
     */
    public String getFileName ()
    {
        if (filePath != null) {
            File file = new File (filePath);

            if (file != null) {
                return file.getName ();
            }
        }

        return null;
    }



    public void clearStimuliData ()
    {
        for (List list : allStimuli) {
            list.clear ();
        }
    }

    public void clearOptionsData ()
    {
        options.clear ();
    }

    public void clearParticipants ()
    {
        participants.clear ();
    }

    public int getNumParticipants ()
    {
        return participants.size ();
    }

    /**
     * Never returns null: a missing key yields "[null]".
     */
    public String getOptionString (String key)
    {
        String value = options.get (key);

        if (value == null) {
            return NULL_STRING;
        }

        return  value;
    }

    /**
     * A missing key yields 0; a present but non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getOptionInt (String key)
    {
        String value = options.get (key);

        if (value == null) {
            return 0;
        } else {
            return Integer.parseInt (value);
        }
    }


    /**
     * Returns one of the LOAD_FILE_* codes. It clears first, so after any failure the object holds
     * partial or no data and filePath stays null.
     */
    public int load (File file)
    {
        clear ();

        String token;

        try {

            if (!file.exists ()) {
                return ExperimentSetupData.LOAD_FILE_ERROR_NO_FILE;
            }

            System.out.println ("--- Loading file: " + file.getAbsolutePath ());

            FileReader     fr = new FileReader (file.getAbsoluteFile ());
            BufferedReader br = new BufferedReader (fr);

            CSVTokenReader tokenReader = new CSVTokenReader (br);

            // The header is alternating tokens: a key, then its data.
            token = tokenReader.getNextToken ();

            // A "trial" token marks where the participant results begin; a null token means the
            // file ended with no results.
            while (token != null && !token.equals ("trial")) {

                String data = tokenReader.getNextToken ();

                System.out.println ("\tt: " + token + ", d: " + data);

                boolean stimuliMatch = false;
                // Counts positions in stimuliNames, so on a match it equals that list's STIMULUS_*
                // index.
                int type = 0;

                // read experimental config
                for (String stimulusName : stimuliNames) {

                    // A key written by save(), such as "Target 1 Image:2", contains both the
                    // stimulus name and the format name.
                    if (token.contains (stimulusName)) {

                        stimuliMatch = true;
                        token.split ("[:]");

                        // check if the stimuli are of text or image format
                        if (token.contains (format[FORMAT_TEXT])) {
                            // The format is set per group, so when entries of one group disagree,
                            // the last one read wins.
                            setFormatForStimuliNum (type, ExperimentSetupData.FORMAT_TEXT);

                        } else if (token.contains (format[FORMAT_IMAGE])) {
                            setFormatForStimuliNum (type, ExperimentSetupData.FORMAT_IMAGE);
                        }

                        // Values are appended in file order: the ":n" number in the key is not
                        // used, so position rebuilds the numbering.
                        allStimuli.get (type).add (data);
                        break;
                    }

                    type++;
                }

                // Every unmatched key, including "Version", goes into options, and a repeated key
                // keeps the last value.
                if (!stimuliMatch) {
                    options.put (token, data);

                    if (token.contains (TOKEN_AUTO_INC_PARTICIPANT_DATA)) {
                        autoIncParticipantCode = data.contains ("Yes");
                    }
                }

                token = tokenReader.getNextToken ();
            }

            if (token != null) {

                // Training blocks are added into the test count, so 3 test block pairs plus 3
                // training blocks gives numTestBlockPairs = 6. Missing options count as 0.
                int numPracBlockPairs = 0;
                int numTestBlockPairs = 0;

                if (getOptionString ("Present practice blocks").contains ("Yes")) {
                    numPracBlockPairs += getOptionInt ("Max num of practice blocks");
                }
      
                if (getOptionString ("Present test blocks").contains ("Yes")) {
                    numTestBlockPairs += getOptionInt ("Num test block pairs");
                }

                if (getOptionString ("Training IRAP").contains ("Yes")) {
                    numTestBlockPairs += getOptionInt ("Num of training blocks");
                }

                int numTrialTypes = 0;
                boolean[] allowedTrialTypes = new boolean[4];

                // Either all four trial types, or all but one: "Exclude trial-type" = "2" makes
                // index 1 false and numTrialTypes = 3.
                if (getOptionString ("Trial-types").contains ("All")) {

                    for (int i = 0; i < allowedTrialTypes.length; i++) {
                        allowedTrialTypes[i] = true;
                    }

                    numTrialTypes = allowedTrialTypes.length;

                } else {

                    int excludeTrialType = Utils.safeParseInt (getOptionString ("Exclude trial-type")) - 1;

                    for (int i = 0; i < allowedTrialTypes.length; i++) {
                        allowedTrialTypes[i] = (i != excludeTrialType);
                    }

                    numTrialTypes = allowedTrialTypes.length - 1;

                    System.out.println ("num trial types = " + numTrialTypes);
                }

                int numTargetsUsed = getNumTargetsUsed ();

                // This length must match the header that save() writes through the Participant
                // header writers, or the reader is left mid-header.
                int headerLineLen = Participant.getFullHeaderLength (numPracBlockPairs, numTestBlockPairs, numTrialTypes);

                System.out.println ("pracblpairs = " + numPracBlockPairs + " testblpairs " + numTestBlockPairs + " trial types " + numTrialTypes);
                System.out.println ("Wasting " + headerLineLen + " header elements...");

                // waste token header elements
                for (int i = 0; i < headerLineLen; i++) {
                    token = tokenReader.getNextToken ();
                }

                System.out.println ("Deserialising participants... (current token: " + token + ")");

                // Each Participant starts from the previous participant's code, so codes chain
                // through the file.
                lastParticipantCode = 0;

                // deserialise returns the next token, and a null ends the loop at end of file.
                while (token != null) {
                    Participant participant = new Participant (lastParticipantCode);
                    token = participant.deserialise (tokenReader, numPracBlockPairs, numTestBlockPairs, numTrialTypes, numTargetsUsed);
                    lastParticipantCode = participant.code;

                    participants.add (participant);
                    System.out.println ("participant deserialise exit token: " + token);
                }
            }

            System.out.println ("Num participant data deserialised: " + participants.size ());

            br.close ();

            // Recorded as an option, so the next save() writes the directory the file was loaded
            // from.
            options.put ("Local Path", file.getParent ());

        } catch (FileNotFoundException ex) {
            Logger.getLogger (ExperimentSetupData.class.getName ()).log (Level.SEVERE, null, ex);
            return LOAD_FILE_ERROR_NO_FILE;
        } catch (IOException | InterruptedException ex) {
            return LOAD_FILE_ERROR_UNKNOWN;
        }

        // These checks run after all the data is read, so a rejected file stays in memory, but
        // filePath is not set.
        if (!isDataConsistent ()) {
            return LOAD_FILE_ERROR_BAD_FORMAT;
        }

        if (!meetsMinimumVersion ()) {
            return LOAD_FILE_ERROR_OLD_VERSION;
        }

        // filePath is set only once the load succeeds, so after a rejected load containsData() is
        // false and Save asks for a file.
        filePath = file.getAbsolutePath ();

        return LOAD_FILE_NO_ERROR;
    }


    /**
     * All five keys must be present; any missing one makes load() return
     * LOAD_FILE_ERROR_BAD_FORMAT.
     */
    private boolean isDataConsistent ()
    {
        return !getOptionString ("Use all targets").contains (NULL_STRING)           &&
               !getOptionString ("Feedback delay").contains (NULL_STRING)            &&
               !getOptionString ("End of session URL").contains (NULL_STRING)        &&
               !getOptionString ("Trial-types").contains (NULL_STRING)               &&
               !getOptionString ("Max num of practice blocks").contains (NULL_STRING);
    }


    /**
     * Targets used per trial type, as load() and save() both count them: the whole first target
     * (or trial-type) column with "Use all targets", otherwise the "Used targets" option.
     */
    private int getNumTargetsUsed ()
    {
        if (getOptionString ("Use all targets").contains ("Yes")) {

            if (getOptionString ("IRAP type").contains ("Traditional")) {
                return allStimuli.get (STIMULUS_TRADITIONAL_TARGET_1).size ();
            }
            return allStimuli.get (STIMULUS_NATURAL_1).size ();
        }
        return getOptionInt ("Used targets");
    }


    /**
     * Compares the file's "Version" option with TallaTia.APPLICATION_VERSION_MIN as floats.
     */
    private boolean meetsMinimumVersion ()
    {
        float minVersion = Utils.safeParseFloat (TallaTia.APPLICATION_VERSION_MIN);
        float version    = Utils.safeParseFloat (getOptionString ("Version"));

        return version >= minVersion;
    }



    /**
     * Rewrites the bound file; returns false without writing when no file is bound.
     */
    public boolean save (boolean withDialogs)
    {

        System.out.println ("data : save() : " + filePath);

        if (filePath != null) {
            File file = new File (filePath);

            return save (file, withDialogs);
        }

        return false;
    }


    /**
     * Appends ".csv" unless the text after the last dot contains "csv" in any case: "results"
     * becomes "results.csv", "data.CSV" stays the same and "a.csv.bak" becomes "a.csv.bak.csv".
     * Null or empty input returns null.
     */
    public String enforceCSV (String text)
    {

        if (text != null && !text.isEmpty ()) {
            String[] parts = text.split ("[.]");

            if (!parts[ parts.length - 1].toLowerCase ().contains ("csv")) {
                return (text += ".csv");
            } else {
                return text;
            }
        }

        return null;
    }


    /**
     * Binds filePath before writing, so the path stays set even if the write then fails. Returns
     * false on any IOException.
     */
    public boolean save (File file, boolean withDialogs)
    {
        System.out.println ("doing save, " + getNumParticipants () + " participants");

        try {
            if (!file.exists ()) {
                file.createNewFile ();
            }

            filePath = file.getAbsolutePath ();

            FileWriter fw = new FileWriter (file.getAbsoluteFile (), false);
            BufferedWriter bw = new BufferedWriter (fw);

            System.out.println ("--- Saving file: " + filePath);

            // Updated before the options loop so the written file records its own name.
            options.put ("Filename", file.getName ());

            int nameCount = 0;

            // Each value becomes "Label 1 Text:1<tab>value<tab>newline", numbered from 1 within
            // its list, which load() later matches by name and format.
            for (List<String> list : allStimuli) {
                String fieldName = stimuliNames[nameCount];
                String formatName = getFormatStringForStimuliNum (nameCount);
                int dataCount = 1;

                for (String valueName : list) {
                    bw.write ( fieldName + " " + formatName + ":" + dataCount++ + "\t" );
                    bw.write (  valueName + "\t\n" );
                }
                nameCount++;
            }

            for (Map.Entry<String, String> entry : options.entrySet ()) {
                bw.write ( entry.getKey()   + "\t" );
                bw.write ( entry.getValue() + "\t\n" );
            }

            // write out results, if we have any
            if (participants.size () > 0) {

                int numPracBlockPairs = 0;
                int numTestBlockPairs = 0;

                // The same counting rules as load(), in a different order but with the same sums;
                // they must agree or load() skips the wrong number of header tokens.
                if (getOptionString ("Training IRAP").contains ("Yes")) {
                    numTestBlockPairs += getOptionInt ("Num of training blocks");
                }

                if (getOptionString ("Present practice blocks").contains ("Yes")) {
                    numPracBlockPairs += getOptionInt ("Max num of practice blocks");
                }

                if (getOptionString ("Present test blocks").contains ("Yes")) {
                    numTestBlockPairs += getOptionInt ("Num test block pairs");
                }

                int numTrialTypes = 0;
                boolean[] allowedTrialTypes = new boolean[4];

                // Same trial-type rule as load(): "All" gives 4, otherwise one excluded index and
                // 3.
                if (getOptionString ("Trial-types").contains ("All")) {

                    for (int i = 0; i < allowedTrialTypes.length; i++) {
                        allowedTrialTypes[i] = true;
                    }

                    numTrialTypes = allowedTrialTypes.length;

                } else {

                    int excludeTrialType = Utils.safeParseInt (getOptionString ("Exclude trial-type")) - 1;

                    for (int i = 0; i < allowedTrialTypes.length; i++) {
                        allowedTrialTypes[i] = (i != excludeTrialType);
                    }

                    numTrialTypes = allowedTrialTypes.length - 1;
                }

                int numTargetsUsed = getNumTargetsUsed ();


                // The D-IRAP header lines are written only when "D-IRAP Scores" contains "Yes".
                Participant.writeTrialDataHeaderLine (bw);

                Participant.writeSummaryHeaderLine (numPracBlockPairs, numTestBlockPairs, allowedTrialTypes, bw);

                if (getOptionString ("D-IRAP Scores").contains ("Yes")) {
                    Participant.writeDIRAPScoresHeaderLine (numPracBlockPairs, numTestBlockPairs, allowedTrialTypes, bw);
                    Participant.writeDIRAPScoresSplitHalfHeaderLine (numPracBlockPairs, numTestBlockPairs, allowedTrialTypes, bw);
                }

                bw.write("\n");

                // write out each participant's data
                System.out.println ("Writing participants to file...");

                for (Participant participant: participants) {
                    participant.serialise (bw, numPracBlockPairs, numTestBlockPairs, numTrialTypes, numTargetsUsed);
                    System.out.println ("\twrote a participant");

                    // Leaves lastParticipantCode at the last participant's code, so
                    // generateNewParticipant() continues from it.
                    lastParticipantCode = participant.code;
                }
            } else {
                System.out.println ("no participants to write to file");
            }

            if (participants.isEmpty ()) {
                lastParticipantCode = 0;
            }

            bw.close ();

            System.out.println ("Done saving");

        } catch (IOException e) {

            e.printStackTrace ();

            return false;
        }

        return true;
    }


    /**
     * Maps a stimulus index to its group's format name by range: 0-1 labels, 2-3 targets, 4-7
     * natural, 8 and above responses; for example 5 gives format[naturalType].
     */
    public String getFormatStringForStimuliNum (int num)
    {

        if (num < STIMULUS_TRADITIONAL_TARGET_1) {
            return format[traditionalLabelType];
        } else if (num < STIMULUS_NATURAL_1) {
            return format[traditionalTargetType];
        } else if (num < STIMULUS_RESPONSE_1) {
            return format[naturalType];
        }

        return format[responseType];
    }

    /**
     * Same range mapping as above, returning the FORMAT_* number instead of its name.
     */
    public int getFormatNumForStimuliNum (int num)
    {

        if (num < STIMULUS_TRADITIONAL_TARGET_1) {
            return traditionalLabelType;
        } else if (num < STIMULUS_NATURAL_1) {
            return traditionalTargetType;
        } else if (num < STIMULUS_RESPONSE_1) {
            return naturalType;
        }

        return responseType;
    }

    /**
     * Sets one group's format by range, so setting index 2 or 3 changes both target lists.
     */
    public void setFormatForStimuliNum (int num, int formatType)
    {

        if (num < STIMULUS_TRADITIONAL_TARGET_1) {
            traditionalLabelType = formatType;
        } else if (num < STIMULUS_NATURAL_1) {
            traditionalTargetType = formatType;
        } else if (num < STIMULUS_RESPONSE_1) {
            naturalType = formatType;
        } else {
            responseType = formatType;
        }
    }

    /**
     * True only for the four natural trial-type indices, 4 to 7.
     */
    public boolean imageVBoxIsLarge (int num)
    {
        return (num >= STIMULUS_NATURAL_1 && num < STIMULUS_RESPONSE_1);
    }

    public void display ()
    {
        System.out.println ("ExperimentSetupData:display");

        System.out.println ("-- Stimuli --");
        int nameCount = 0;
        for (List<String> list : allStimuli) {
            String fieldName = stimuliNames[nameCount];
            String formatName = getFormatStringForStimuliNum (nameCount);
            int dataCount = 1;

            for (String valueName : list) {
                System.out.println ( fieldName + " " + formatName + ":" + dataCount++ + ", " + valueName );
            }
            nameCount++;
        }

        System.out.println ("-- Options --");

        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet ()) {
                System.out.println (entry.getKey () + "/" + entry.getValue ());
            }
        } else {
            System.out.print (NULL_STRING);
        }
    }


    /**
     * Walks this object's stimulus lists index by index and stops at the first difference. A
     * shorter list in otherData throws IndexOutOfBoundsException, which is caught as false.
     */
    public boolean isTheSame (ExperimentSetupData otherData)
    {

        System.out.println ("ExperimentSetupData :: isTheSame");

        try {

            System.out.println ("-- Stimuli -- ");

            for (int i = 0; i < allStimuli.size (); i++) {
                List<String> list      = allStimuli.get (i);
                List<String> otherList = otherData.allStimuli.get (i); 
                String       fieldName   = stimuliNames[i];
                String       formatName  = getFormatStringForStimuliNum (i);

                for (int j = 0; j < list.size (); j++) {

                    String value      = list.get (j);
                    String otherValue = otherList.get (j);

                    System.out.println ( fieldName + " " + formatName + ": " + value + " == " + otherValue + " ?   " + ( value.equals(otherValue) ? "YES" : "NO" ) );

                    if (!value.equals (otherValue)) {
                        return false;
                    }
                }
            }

            System.out.println ("-- Options --");

            if (options != null) {
                for (Map.Entry<String, String> entry : options.entrySet ()) {
                    String key        = entry.getKey ();
                    String value      = entry.getValue ();
                    // A key missing from otherData gives null, and value.equals(null) is false, so
                    // the method returns false.
                    String otherValue = otherData.options.get (key);

                    System.out.println (entry.getKey () + ": " + value + " == " + otherValue + " ?   " + (value.equals (otherValue) ? "YES" : "NO"));


                    if (!value.equals (otherValue)) {
                        return false;
                    }
                }
            } else {
                System.out.println ("no options?!?!?");
                return false;
            }


        } catch (IndexOutOfBoundsException e) {
            return false;
        }

        System.out.println ("-----data is the same!");

        return true;
    }

    /**
     * The new participant is not stored here; the caller must pass it to addParticipant() so it is
     * saved.
     */
    public Participant generateNewParticipant ()
    {
        return new Participant (lastParticipantCode);
    }
    
    public void addParticipant (Participant participant)
    {
        participants.add(participant);
    }

}
