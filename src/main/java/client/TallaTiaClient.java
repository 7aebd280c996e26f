package client;

import coms.ExperimentSetupData;
import coms.Participant;
import coms.Utils;

import tallatia.TallaTia;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.controlsfx.dialog.Dialogs;

/**
 * JavaFX creates the stage and calls start. The participant field must be set through
 * setParticipant before the intro screen's Space press, because selectNewRule reads
 * participant.code as soon as the first pair is built. Every later result is written into that
 * same participant.
 */
public class TallaTiaClient extends Application
{
    /**
     * Screen-width thresholds in pixels for placing the key hints and response options in the
     * seven-column trial grids. Below 1279 each side spans three columns, starting at columns 0
     * and 4. Below 1441 each side spans two columns, starting at 1 and 4. Otherwise each takes one
     * column, at 2 and 4. A 1280-pixel display therefore takes the middle case.
     */
    private final int CUTOFF_SMALL_SCREEN = 1279;
    private final int CUTOFF_WIDE_SCREEN = 1441;

    /**
     * Character limits handed to Utils.linewrap. The reminder text on the rule screen wraps at
     * VERY_LONG (60), and the rule text and text stimuli wrap at LONG (35).
     */
    private final int CHARACTER_WRAP_LIMIT_VERY_VERY_VERY_LONG = 100;
    private final int CHARACTER_WRAP_LIMIT_VERY_VERY_LONG = 80;
    private final int CHARACTER_WRAP_LIMIT_VERY_LONG = 60;
    private final int CHARACTER_WRAP_LIMIT_LONG = 35;
    private final int CHARACTER_WRAP_LIMIT_SHORT = 20;
    private final int CHARACTER_WRAP_LIMIT_VERY_SHORT = 10;

    /**
     * Fit height for stimulus and response images. start replaces the 150 default with the screen
     * height times IMAGE_MAX_HEIGHT_RATIO, so a 1080-pixel screen gives (int)(1080 * 0.3) = 324.
     * The correct and incorrect feedback images use the fixed FEEDBACK_IMAGE_HEIGHT of 75 instead.
     */
    private int IMAGE_MAX_HEIGHT = 150;
    private float IMAGE_MAX_HEIGHT_RATIO = 0.3f;
    private int FEEDBACK_IMAGE_HEIGHT = 75;

    /**
     * Limit on redraws for any one placement in createTrialsForBlock's ordering phase. The 51st
     * rejected candidate makes that method return false, and its callers loop until a whole block
     * has been generated.
     */
    private final int MAX_ORDERING_ITERATIONS = 50;
    /**
     * Milliseconds the intertrial screen stays up after a correct response. start overwrites this
     * with the "Intertrial wait period" option.
     */
    private int INTERTRIAL_WAIT_TIME = 400;
    /**
     * In calculateParticipantStats, a test trial whose time to the correct response is below this
     * many milliseconds counts as too fast.
     */
    private final long TRIAL_EXCLUDE_LATENCY_CRITERIA_TIME = 300;
    /**
     * Latencies at or above 600000 ms are left out of the BlockInfo latency statistics. The
     * D-score methods use every latency, with no such cap.
     */
    private final long MAX_ACCEPTED_LATENCY = 600000;

    /**
     * Values of currentScreen. handleKey reacts only on the intro, rule, trial, feedback and end
     * screens; keys pressed while the intertrial, correct-feedback or end-wait screen is current
     * fall through every branch and do nothing there. createScreen draws SCREEN_END, and any value
     * without its own branch, with the final end-message layout.
     */
    private final int NUM_SCREEN_STATES = 7;
    private final int SCREEN_INTRO = 0;
    private final int SCREEN_RULE = 1;
    private final int SCREEN_TRIAL = 2;
    private final int SCREEN_INTERTRIAL = 3;
    private final int SCREEN_FEEDBACK = 4;
    private final int SCREEN_END_WAIT = 5;
    private final int SCREEN_END = 6;
    private final int SCREEN_CORRECT = 7;

    /**
     * The rules are 0 and 1 so that BlockPairInfo.getCurrentRule can alternate them with
     * (startingRule + progress) % 2. Result rows print them as rule + 1.
     */
    private final int RULE_A = 0;
    private final int RULE_B = 1;

    /**
     * Trial types are indices 0 to 3. They index allowedTrialTypes and the per-type statistic
     * arrays, are added to STIMULUS_NATURAL_1 to pick a natural-language list, and appear 1-based
     * in the result rows.
     */
    private final int TRIAL_TYPE_1 = 0;
    private final int TRIAL_TYPE_2 = 1;
    private final int TRIAL_TYPE_3 = 2;
    private final int TRIAL_TYPE_4 = 3;

    /**
     * Column and row shares in percent for each screen's GridPane, passed to createGridPane. The
     * column and row arguments of every gridPane.add call index into these arrays, so changing an
     * array's length moves every cell placement on that screen.
     */
    private final int[] colConstIntroPercent = {20,60,20};
    private final int[] rowConstIntroPercent = {10,65,10,15};

    private final int[] colConstRulePercent = {10,10,20,20,20,10,10};
    private final int[] rowConstRulePercent = {19,18,15,17,6,10,15};

    /**
     * Layout of the trial grid: row 0 holds the label, row 1 the target, row 2 the key hints and
     * the incorrect-response feedback, row 3 the top of the three-row response options, and row 4
     * the latency message. Column 3 in the middle holds the feedback mark.
     */
    private final int[] colConstTrialPercent = {10,10,20,20,20,10,10};
    private final int[] rowConstTrialPercent = {31,31,7,5,16,10};

    /**
     * Same shape as the trial grid, so the key hints and response options stay in the same cells
     * when the intertrial and correct-response screens replace the trial screen.
     */
    private final int[] colConstInterTrialPercent = {10,10,20,20,20,10,10};
    private final int[] rowConstInterTrialPercent = {31,31,7,5,16,10};

    /**
     * The feedback screen places an inner grid in the outer centre cell (1,1). Inner rows 1 and 2
     * hold the results and the goals, and inner row 3 holds the spanning criterion message.
     */
    private final int[] colConstFeedbackScreenPercent = {20,60,20};
    private final int[] rowConstFeedbackScreenPercent = {15,60,10,15};

    private final int[] colConstFeedbackInnerPercent = {30,40,30};
    private final int[] rowConstFeedbackInnerPercent = {10,40,40,10};

    private final int[] colConstEndWaitPercent = {30,40,30};
    private final int[] rowConstEndWaitPercent = {30,20,20,10};

    private final int[] colConstEndPercent = {30,40,30};
    private final int[] rowConstEndPercent = {30,20,20,10};

    /**
     * Font sizes in points passed to Font.font. The correct and incorrect feedback text uses a
     * literal size of 50 instead.
     */
    private final int FONT_SIZE_STIMULI = 50;
    private final int FONT_SIZE_NAT_LANG = 50;

    private final int FONT_SIZE_PRE_SESSION = 30;
    private final int FONT_SIZE_INSTRUCTIONS = 20;

    /**
     * Colour of the instruction text, the key hints and the correct-response message.
     */
    private Color COLOR_GREEN = Color.rgb(0,255,0);

    /**
     * Receives the per-trial, summary and D-score data at the end of the session. Its code also
     * drives counterbalancing in selectNewRule, appears in the save-error dialog, and replaces
     * each '#' in the end-of-session URL.
     */
    Participant participant;

    /**
     * handleKey reads this to decide what a key means. createScreen also writes it, so drawing a
     * screen makes that screen the current one.
     */
    private int currentScreen = SCREEN_INTRO;
    /**
     * Trials of each allowed type per block. A block holds numTrialTypes * numTrialsPerTrialType
     * trials, for example 4 × 6 = 24.
     */
    private int numTrialsPerTrialType = 0;
    private int numTrialsInFullTrialType = 0;
    /**
     * Indexed by trial type. start sets it from "Trial-types" and "Exclude trial-type"; trial
     * generation, statistics and output all skip the false entries.
     */
    private boolean[] allowedTrialTypes = new boolean[4];

    /**
     * Either 4 or 3, set in start. It multiplies the trials per type to give the block size, and
     * it divides a block's trial count back into trials per type.
     */
    private int numTrialTypes = 0;

    private String trialDebugText = null;

    /**
     * The pair being run. After each finished pair is appended to blockPairInfoList, this is
     * replaced by a new BlockPairInfo; the list order sets the order of the result rows and
     * summary columns.
     */
    private BlockPairInfo currentBlockPairInfo = null;
    private List<BlockPairInfo> blockPairInfoList = new ArrayList<>();

    /**
     * True puts the RESPONSE_1 option on the left and RESPONSE_2 on the right. The trial-screen
     * renderers and the key scoring both read it, and each answered Trial keeps its own copy for
     * its result row.
     */
    private boolean responseOrderNormal = true;

    /**
     * Set after a wrong key so that the redrawn trial screen shows the incorrect-response
     * feedback. It is cleared whenever a new trial starts.
     */
    private boolean displayAccuracyFeedback = false;
    private boolean displayLatencyFeedback = false;

    /**
     * Pairs still allowed in each phase. handleKey counts them down as pairs finish, createScreen
     * derives block numbers from the option totals minus these values, and addParticipantData
     * resets both to the configured totals before the output methods read them.
     */
    private int numPracticeBlockPairs = 0;
    private int numTestBlockPairs = 0;

    /**
     * A training session runs only the first block of each pair, counts its pairs through
     * numTestBlockPairs, and ends as soon as a block meets the criterion or the blocks run out.
     */
    private boolean isTrainingIRAP = false;

    /**
     * Feedback settings for correct and incorrect responses. start replaces each of these defaults
     * with an option value.
     */
    private boolean showCorrectFeedback = false;
    private boolean showIncorrectFeedback = true;
    private int correctFeedbackDuration = 0;
    private String incorrectFeedbackText = "";
    private String correctFeedbackText = "Puik";
    private String incorrectFeedbackType = "";
    private String correctFeedbackType = "text";
    private String incorrectFeedbackImage = "";
    private String correctFeedbackImage = "";

    /**
     * Lower-case key texts. handleKey compares them with KeyEvent.getText() in lower case, so a
     * capital letter typed with Shift still matches. start lower-cases the option values to match.
     */
    private String leftKeyString = "d";
    private String rightKeyString = "k";

    private Stage stage;
    private Scene scene;
    private Pane root;
    private Rectangle2D screenBounds;
    /**
     * Width taken from the AWT screen size and compared with the CUTOFF constants. The 800 default
     * applies only until start reads the real size.
     */
    private double screenWidth = 800;

    /**
     * The current trial's latency timer. A new one is made at each trial start and started only
     * when feedback is on (and, with a feedback delay, only after the first practice pair). It is
     * destroyed and joined on a correct response, and createScreen gives it the trial screen's
     * latency label while it runs.
     */
    private LatencyTimer latencyTimer = null;

    /**
     * Gate that lets one KEY_PRESSED event through per press. Repeated press events from a held
     * key are dropped until KEY_RELEASED sets the gate back to true.
     */
    private boolean keyInputReady = true;

    private String DATA_FILE_PATH = "/Users/researcher/Documents/iraptesttextonly1.csv";

    /**
     * Set once the last configured test pair is done. The end screen then shows its message
     * without the " -- " markers.
     */
    private boolean testBlocksFinished = false;
    
    public void setDataFilePath(String path)
    {
        DATA_FILE_PATH = path;
    }
    
    /**
     * Also stamps the participant's date, so call this when the session is about to begin.
     */
    public void setParticipant(Participant participant)
    {
        this.participant = participant;
        this.participant.setDateToNow();
    }
    
    /**
     * Reads every option before building the scene, because the key handlers and createScreen use
     * the fields derived from them. The stage is then shown full screen on the intro screen.
     */
    @Override
    public void start(Stage stage) throws Exception
    {
        // Fonts are loaded from resources next to this class so that the later Font.font calls by
        // family name find them. A missing resource makes getResource return null, and this line
        // then throws.
        Font.loadFont(TallaTiaClient.class.getResource("Arial.ttf").toExternalForm(), 10);
        Font.loadFont(TallaTiaClient.class.getResource("Arial-Italic.ttf").toExternalForm(), 10);

        System.out.println("Data file: "+DATA_FILE_PATH);
        
        // Options are matched with contains, so any value that holds "Yes" turns the setting on.
        if (TallaTia.getData().getOptionString("Training IRAP").contains("Yes"))
            isTrainingIRAP = true;

        // Extract option data into fields
        if (isTrainingIRAP)
        {
            // A training run has no practice phase. Its number of training blocks is kept in
            // numTestBlockPairs and counted down in handleKey.
            numPracticeBlockPairs = 0;
            numTestBlockPairs = TallaTia.getData().getOptionInt("Num of training blocks");
        }
        else
        {
            // The practice and test pair counts stay 0 unless their "Present ..." option holds
            // "Yes". With practice present and a test count of 0, the session ends after practice.
            if (TallaTia.getData().getOptionString("Present practice blocks").contains("Yes"))
                numPracticeBlockPairs = TallaTia.getData().getOptionInt("Max num of practice blocks");
            else
                numPracticeBlockPairs = 0;
            if (TallaTia.getData().getOptionString("Present test blocks").contains("Yes"))
                numTestBlockPairs = TallaTia.getData().getOptionInt("Num test block pairs");
            else
                numTestBlockPairs = 0;
        }

        leftKeyString = TallaTia.getData().getOptionString("Left response key").toLowerCase();
        rightKeyString = TallaTia.getData().getOptionString("Right response key").toLowerCase();

        incorrectFeedbackText = TallaTia.getData().getOptionString("Incorrect response feedback text");
        correctFeedbackText = TallaTia.getData().getOptionString("Correct response feedback text");
        // Duration in ms for the correct-feedback sleep, read from the raw options map and parsed
        // with Utils.safeParseInt.
        correctFeedbackDuration = Utils.safeParseInt(TallaTia.getData().options.get("Correct response feedback duration"));
        
        incorrectFeedbackType = TallaTia.getData().getOptionString("Incorrect response feedback type");
        correctFeedbackType = TallaTia.getData().getOptionString("Correct response feedback type");
        
        incorrectFeedbackImage = TallaTia.getData().getOptionString("Incorrect response feedback image");
        correctFeedbackImage = TallaTia.getData().getOptionString("Correct response feedback image");

        showCorrectFeedback = TallaTia.getData().getOptionString("Show correct response feedback").contains("Yes");
        showIncorrectFeedback = TallaTia.getData().getOptionString("Show incorrect response feedback").contains("Yes");

        //allow specified trial types
        if (TallaTia.getData().getOptionString("Trial-types").contains("All"))
        {
                // With "All", every block holds all four types.
                for (int i=0;i<4;++i)
                        allowedTrialTypes[i] = true;
                numTrialTypes = 4;
        }
        else
        {
                // The option is 1-based, so "2" becomes index 1 and excludes TRIAL_TYPE_2.
                // numTrialTypes is then fixed at 3.
                int excludeTrialType = Utils.safeParseInt(TallaTia.getData().getOptionString("Exclude trial-type"))-1;

                for (int i=0;i<4;++i)
                        allowedTrialTypes[i] = i!=excludeTrialType;

                numTrialTypes = 3;
        }

        // The full pool size comes from the first target list for traditional IRAPs and from the
        // first trial-type list for natural-language ones.
        if (TallaTia.getData().options.get("IRAP type").contains("Traditional"))
            numTrialsInFullTrialType = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1).size();
        else
            numTrialsInFullTrialType = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1).size();

        // Trials per type come either from the full list size found above or from "Used targets".
        // In the locking pairing mode, trial j uses stimulus index j, so this count must not
        // exceed the list sizes.
        if (TallaTia.getData().getOptionString("Use all targets").contains("Yes"))
                numTrialsPerTrialType = numTrialsInFullTrialType;
        else
                numTrialsPerTrialType = TallaTia.getData().getOptionInt("Used targets");

        System.out.println("numTrialsInFullTrialType: "+numTrialsInFullTrialType);
        System.out.println("numTrialsPerTrialType: "+numTrialsPerTrialType);

        // Replaces the 400 ms default with the configured intertrial wait.
        INTERTRIAL_WAIT_TIME = Utils.safeParseInt(TallaTia.getData().options.get("Intertrial wait period"));

        this.stage = stage;
        root = new Pane();
        root.setStyle("-fx-background-color: black;");

        // Uses the AWT toolkit's primary screen size. screenBounds starts at 0,0, and createScreen
        // sizes every grid to it.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        screenWidth = dim.getWidth();
        screenBounds = new Rectangle2D(0,0,dim.getWidth(),dim.getHeight());
        System.out.println("Screen dimensions: "+screenBounds.getWidth()+" x "+screenBounds.getHeight());

        IMAGE_MAX_HEIGHT = (int)(screenBounds.getHeight()*IMAGE_MAX_HEIGHT_RATIO);

        scene = new Scene(root);
        // Both key handlers sit on the scene, so they see key events on every screen. The press
        // handler runs on the FX thread and calls handleKey directly.
        scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                if (keyInputReady)
                {
                    keyInputReady = false;
                    // Escape closes the stage on every screen except the end screen. There it goes
                    // to handleKey and does nothing, because only Enter closes that screen.
                    if (t.getCode()==KeyCode.ESCAPE && currentScreen != SCREEN_END)
                    {
                        System.out.println("closing!");
                        stage.close();
                    }
                    else
                    {
                        handleKey(t);
                    }
                }
            }
        });
        // Releasing any key re-arms the gate, so the next press is handled.
        scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                keyInputReady = true;
            }
        });
        
        scene.getStylesheets().add("client/clientStyle.css");
        
        // The intro screen is built before the scene is attached. root already belongs to the
        // scene, so the grid appears when the stage shows.
        currentScreen = SCREEN_INTRO;
        createScreen(currentScreen);
        
        stage.setScene(scene);
        stage.show();
        // Full screen is requested after show. The grids are sized to the screen bounds, not to
        // the window.
        stage.setFullScreen(true);
    }

    public static void main(String[] args)
    {
        launch(args);
    }
    
    /**
     * Fills one block with numTrialTypes * numTrialsPerTrialType trials in two phases. First a
     * pool of trials is built for each allowed type; then trials are drawn from the pool one at a
     * time into the block, keeping to "Max trial-type repetition". Returns false when a placement
     * needs more than MAX_ORDERING_ITERATIONS redraws; the caller then calls again on the same
     * BlockInfo.
     */
    private boolean createTrialsForBlock(BlockInfo blockInfo)
    {
        // Clearing first lets a failed attempt be retried on the same BlockInfo without trials
        // left over from it.
        blockInfo.clearTrials();
        
        List<Trial> trials = new ArrayList<>();
        List<Integer> responses = null;
        List<Integer> labels = null;
        List<Integer> targets = null;
        List<Integer> naturals = null;
        // Only the first list of each kind is measured. The second label, target and response
        // lists, and the other natural lists, are indexed with the same numbers, so each needs at
        // least as many entries as its first list.
        int labelSize = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1).size();
        int targetSize = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1).size();
        int natSize = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1).size();
        int responseSize = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_RESPONSE_1).size();

        // Locking mode: trial j of every type uses index j for the label and target (or the
        // natural item) and for the response pair. For example, the third trial of each type shows
        // label 2, target 2 and response 2.
        if (TallaTia.getData().getOptionString("Stimuli Paring System").contains("Locking"))
        {
            for (int i=0;i<4;++i)
            {
                if (allowedTrialTypes[i])
                {
                    for (int j=0;j<numTrialsPerTrialType;++j)
                    {
                        Trial trial = new Trial();
                        trial.trialType = i;
                        if (TallaTia.getData().options.get("IRAP type").contains("Traditional"))
                        {
                            trial.label = j;
                            trial.target = j;
                        }
                        else
                        {
                            trial.natural = j;
                        }
                        trial.response = j;
                        trials.add(trial);
                    }
                }
            }
        }
        else
        {
            // Otherwise each type draws its own random indices: first a sequence of response
            // indices, then label and target (or natural) indices. These are then matched at
            // random into trials.
            for (int i=0;i<4;++i)
            {
                if (allowedTrialTypes[i])
                {
                    
                    // select all responses
                    responses = new ArrayList<>();
                    
                    // Marks the response indices already drawn for this type. When all are marked,
                    // the marks are cleared. With 3 responses and 5 trials, the first 3 draws are
                    // a permutation and the last 2 are two distinct indices from a new round.
                    boolean[] responsesSelected = new boolean[responseSize];
                    
                    for (int k=0;k<responseSize;++k)
                        responsesSelected[k] = false;
                    
                    for (int j=0;j<numTrialsPerTrialType;++j)
                    {
                        boolean someFree = false;
                        for (int k=0;k<responseSize;++k)
                        {
                            if (!responsesSelected[k])
                            {
                                someFree = true;
                                break;
                            }
                        }
                        if (!someFree)
                            for (int k=0;k<responseSize;++k)
                                responsesSelected[k] = false;
                        
                        // Rejection sampling: draw again until an unmarked index comes up. The
                        // refill above ensures at least one index is free, so the loop ends.
                        int responseIdx = (int)(Math.random()*responseSize);
                        while (responsesSelected[responseIdx])
                            responseIdx = (int)(Math.random()*responseSize);
                        responsesSelected[responseIdx] = true;
                        responses.add(responseIdx);
                    }
                    
                    // Traditional setups need a label and a target for each trial;
                    // natural-language setups need one natural item.
                    if (TallaTia.getData().options.get("IRAP type").contains("Traditional"))
                    {
                        // select all word-labels 
                        labels = new ArrayList<>();
                        targets = new ArrayList<>();
                        
                        boolean[] labelSelected = new boolean[labelSize];
                        boolean[] targetsSelected = new boolean[targetSize];
                        
                        for (int k=0;k<labelSize;++k)
                            labelSelected[k] = false;
                        for (int k=0;k<targetSize;++k)
                            targetsSelected[k] = false;
                        
                        for (int j=0;j<numTrialsPerTrialType;++j)
                        {
                            boolean someFree = false;
                            for (int k=0;k<labelSize;++k)
                            {
                                if (!labelSelected[k])
                                {
                                    someFree = true;
                                    break;
                                }
                            }
                            if (!someFree)
                                for (int k=0;k<labelSize;++k)
                                    labelSelected[k] = false;
                            
                            int labelIdx = (int)(Math.random()*labelSize);
                            while (labelSelected[labelIdx])
                                labelIdx = (int)(Math.random()*labelSize);
                            labelSelected[labelIdx] = true;
                            labels.add(labelIdx);
                        }
                        
                        for (int j=0;j<numTrialsPerTrialType;++j)
                        {
                            boolean someFree = false;
                            for (int k=0;k<targetSize;++k)
                            {
                                if (!targetsSelected[k])
                                {
                                    someFree = true;
                                    break;
                                }
                            }
                            if (!someFree)
                                for (int k=0;k<targetSize;++k)
                                    targetsSelected[k] = false;

                            int targetIdx = (int)(Math.random()*targetSize);
                            while (targetsSelected[targetIdx])
                                targetIdx = (int)(Math.random()*targetSize);
                            targetsSelected[targetIdx] = true;
                            targets.add(targetIdx);
                        }
                        
                        // Each trial takes a random remaining entry from each index list and
                        // removes it, so each drawn label, target and response index is used
                        // exactly once for this type.
                        for (int j=0;j<numTrialsPerTrialType;++j)
                        {
                            Trial trial = new Trial();
                            trial.trialType = i;
                            trial.label = labels.remove((int)(Math.random()*labels.size()));
                            trial.target = targets.remove((int)(Math.random()*targets.size()));
                            trial.response = responses.remove((int)(Math.random()*responses.size()));
                            trials.add(trial);
                        }
                    }
                    else // selecting natural language stimuli
                    {
                        // select all nat-lang's
                        naturals = new ArrayList<>();
                        
                        boolean[] natSelected = new boolean[natSize];
                        
                        for (int k=0;k<natSize;++k)
                            natSelected[k] = false;
                        
                        for (int j=0;j<numTrialsPerTrialType;++j)
                        {
                            boolean someFree = false;
                            for (int k=0;k<natSize;++k)
                            {
                                if (!natSelected[k])
                                {
                                    someFree = true;
                                    break;
                                }
                            }
                            if (!someFree)
                                for (int k=0;k<natSize;++k)
                                    natSelected[k] = false;

                            int natIdx = (int)(Math.random()*natSize);
                            while (natSelected[natIdx])
                                natIdx = (int)(Math.random()*natSize);
                            natSelected[natIdx] = true;
                            naturals.add(natIdx);
                        }
                        
                        for (int j=0;j<numTrialsPerTrialType;++j)
                        {
                            Trial trial = new Trial();
                            trial.trialType = i;
                            trial.natural = naturals.remove((int)(Math.random()*naturals.size()));
                            trial.response = responses.remove((int)(Math.random()*responses.size()));
                            trials.add(trial);
                        }
                    }
                }
            }
        }

        // Ordering phase: the last four placed types are tracked. They start at -1 so that no type
        // matches before the first placement.
        int lastTrialType = -1;
        int secondLastTrialType = -1;
        int thirdLastTrialType = -1;
        int fourthLastTrialType = -1;

        String maxRepetition = TallaTia.getData().getOptionString("Max trial-type repetition");
        // The loop runs once per pooled trial, so the pool ends empty and the block receives every
        // trial.
        for (int i = 0; i < numTrialTypes * numTrialsPerTrialType; ++i)
        {
            Trial trial;
            int idx = (int)(Math.random() * trials.size());

            int iterations = 0;
            // "0" forbids the same type twice in a row. "1" rejects a candidate only when it
            // matches both of the last two, allowing runs of two; "2" and "3" allow runs of three
            // and four. Any other value places trials with no check. Example with "1": after types
            // 2, 2 a type-2 candidate is redrawn, while a type-3 one is kept.
            if (maxRepetition.equals("0"))
            {
                    while(trials.get(idx).trialType == lastTrialType)
                    {
                        idx = (int)(Math.random() * trials.size());
                        // Near the end the pool may hold only the type just placed, for example
                        // three type-1 trials left after a type-1 trial under "0". Every draw then
                        // fails, and after 51 draws the caller rebuilds the whole block.
                        if (++iterations > MAX_ORDERING_ITERATIONS)
                            return false;
                    }
            }
            else if (maxRepetition.equals("1"))
            {
                    while(trials.get(idx).trialType == lastTrialType && trials.get(idx).trialType == secondLastTrialType)
                    {
                        idx = (int)(Math.random() * trials.size());
                        if (++iterations > MAX_ORDERING_ITERATIONS)
                            return false;
                    }
            }
            else if (maxRepetition.equals("2"))
            {
                    while(trials.get(idx).trialType == lastTrialType && trials.get(idx).trialType == secondLastTrialType && trials.get(idx).trialType == thirdLastTrialType)
                    {
                        idx = (int)(Math.random() * trials.size());
                        if (++iterations > MAX_ORDERING_ITERATIONS)
                            return false;
                    }
            }
            else if (maxRepetition.equals("3"))
            {
                    while(trials.get(idx).trialType == lastTrialType && 
                        trials.get(idx).trialType == secondLastTrialType && 
                        trials.get(idx).trialType == thirdLastTrialType &&
                        trials.get(idx).trialType == fourthLastTrialType)
                    {
                        idx = (int)(Math.random() * trials.size());
                        if (++iterations > MAX_ORDERING_ITERATIONS)
                            return false;
                    }
            }
            // The trial is removed from the pool only after it has been stored, so idx still
            // points at it.
            trial = trials.get(idx);
            blockInfo.putTrial(trial);
            trials.remove(idx);
            
            // The history shifts by one so the checks above compare against the latest placements.
            fourthLastTrialType = thirdLastTrialType;
            thirdLastTrialType = secondLastTrialType;
            secondLastTrialType = lastTrialType;
            lastTrialType = trial.trialType;
        }
        return true;
    }
    
    /**
     * Returns the rule a new pair starts with. The result depends only on options and
     * participant.code, never on earlier pairs, so every pair in a session starts on the same rule
     * and the D-score methods can call this again to recover that rule.
     */
    private int selectNewRule()
    {
        int ruleState = RULE_A;
        // A training run with a fixed rule takes Rule A when the option holds "Rule A" and Rule B
        // otherwise. A training run set to "Counter Balance AB" falls through to the "Rule order"
        // logic below.
        if (isTrainingIRAP && !TallaTia.getData().getOptionString("Training IRAP rule").contains("Counter Balance AB"))
        {
            ruleState = TallaTia.getData().getOptionString("Training IRAP rule").contains("Rule A") ? RULE_A : RULE_B;
        }
        else
        {
            // A "Rule order" holding "Rule B First" starts every pair on Rule B; any other value
            // starts on Rule A before the counterbalancing below.
            if (TallaTia.getData().getOptionString("Rule order").contains("Rule B First"))
                ruleState = RULE_B;
            else
                ruleState = RULE_A;

            // Counterbalancing: even participant codes start every pair on Rule B and odd codes
            // keep the rule chosen above. The D-score sign flip calls this method, so the two
            // stay in step.
            if (TallaTia.getData().getOptionString("Rule order").contains("Counter Balance AB") && participant.code % 2 == 0)
                ruleState = RULE_B;
        }
        return ruleState;
    }
    
    private void displayStimuliUsed()
    {
    }
    
    /**
     * Handles one key press according to currentScreen, changing state and redrawing. It runs on
     * the FX thread from the scene's press handler. Background tasks started here later change
     * currentScreen and call createScreen through Platform.runLater.
     */
    private void handleKey(KeyEvent keyEvt)
    {
        if (currentScreen==SCREEN_INTRO)
        {
            if (keyEvt.getCode()==KeyCode.SPACE)
            {
                // Space on the intro screen builds the first pair from the chosen starting rule
                // and generates its blocks before the rule screen appears.
                currentBlockPairInfo = new BlockPairInfo(selectNewRule());
                
                while (!createTrialsForBlock(currentBlockPairInfo.getBlockInfo(0)))
                    ;  // generate first block trials

                // Training pairs run a single block, so their second block is never generated and
                // keeps an empty trial list.
                if (!isTrainingIRAP)
                {
                    while (!createTrialsForBlock(currentBlockPairInfo.getBlockInfo(1)))
                        ; // generate second block trials
                }

                // move to next screen!
                trialDebugText = "First practice block pair (up to max of "+numPracticeBlockPairs+")";
                currentScreen = SCREEN_RULE;
                createScreen(currentScreen);
            }
        }
        else if (currentScreen==SCREEN_RULE)
        {
            if (keyEvt.getCode()==KeyCode.SPACE)
            {
                // Space on the rule screen starts the current block's first trial: the feedback
                // flags clear, a new timer is made, the response sides are drawn unless fixed, and
                // the start time is stamped after the trial screen is built.
                displayAccuracyFeedback = false;
                displayLatencyFeedback = false;

                // The timer started when the feedback screen was left is replaced here.
                if (latencyTimer != null)
                    latencyTimer.destroy();
                latencyTimer = new LatencyTimer(TallaTia.getData().getOptionInt("Max latency"));

                // Unless the option holds "Fixed", each trial gets a fresh coin flip for its
                // response sides. With "Fixed" the last value stays, which is true from the
                // field's default.
                if (!TallaTia.getData().getOptionString("Response option location").contains("Fixed"))
                {
                    responseOrderNormal = Math.random() < 0.5;
                    System.out.println("first trial response order normal = "+responseOrderNormal);
                }

                currentScreen = SCREEN_TRIAL;
                createScreen(currentScreen);
                
                // The first trial's start time is stamped after its screen is built, so building
                // time is not counted in its latency.
                currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().setStartTime(Calendar.getInstance().getTimeInMillis());
                
                if (TallaTia.getData().getOptionString("Feedback").contains("Yes"))
                {
                    if (TallaTia.getData().getOptionString("Feedback delay").contains("Yes"))
                    {
                        // With a feedback delay, the timer starts only once at least one practice
                        // pair has been used. With a maximum of 4 practice pairs, the first pair
                        // gives 4 - 4 = 0 and no timer, and the second gives 4 - 3 = 1. Without
                        // practice, numPracticeBlockPairs is 0 and the maximum alone decides.
                        int num = TallaTia.getData().getOptionInt("Max num of practice blocks") - numPracticeBlockPairs;
                        if (num > 0)
                            latencyTimer.start();
                    }
                    else
                    {
                        latencyTimer.start();
                    }
                }
            }
        }
        else if (currentScreen==SCREEN_TRIAL)
        {
            // On the trial screen only the two response keys count; any other key does nothing.
            if (keyEvt.getText().toLowerCase().equals(leftKeyString) || keyEvt.getText().toLowerCase().equals(rightKeyString))
            {
                boolean correct = false;
                int ruleState = currentBlockPairInfo.getCurrentRule();
                int curTrialType = currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().trialType;
                
                // Scoring table for the normal order: under Rule A the left key is correct for
                // types 1 and 4 and the right key for types 2 and 3, and under Rule B this flips.
                // A swapped order inverts the result. Example: Rule B, type 2, left key, normal
                // order gives correct = true; Rule A, type 1, right key, normal order falls to the
                // last else and gives false.
                if (keyEvt.getText().toLowerCase().equals(leftKeyString))
                    if (ruleState==RULE_A && (curTrialType==TRIAL_TYPE_1 || curTrialType==TRIAL_TYPE_4))
                        correct = responseOrderNormal;
                    else if (ruleState==RULE_B && (curTrialType==TRIAL_TYPE_2 || curTrialType==TRIAL_TYPE_3))
                        correct = responseOrderNormal;
                    else
                        correct = !responseOrderNormal;
                else if (keyEvt.getText().toLowerCase().equals(rightKeyString))
                    if (ruleState==RULE_A && (curTrialType==TRIAL_TYPE_2 || curTrialType==TRIAL_TYPE_3))
                        correct = responseOrderNormal;
                    else if (ruleState==RULE_B && (curTrialType==TRIAL_TYPE_1 || curTrialType==TRIAL_TYPE_4))
                        correct = responseOrderNormal;
                    else
                        correct = !responseOrderNormal;
                
                // Every response is recorded. Trial.calcStats keeps only the first press's
                // correctness and time, and it updates the time to correct response on each
                // correct press.
                currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().calcStats(correct,Calendar.getInstance().getTimeInMillis());
                // Each trial keeps the response order it was shown with, for its result row.
                currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().responseOrderNormal = responseOrderNormal;
                
                // Read after calcStats, so it is true only when the first press on this trial was
                // the correct one. A correct press after an error gives false and skips the
                // correct-feedback screen.
                final boolean isFirstTry = currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().gotFirstTime;
                System.out.println("Is first try on this trial: "+isFirstTry);
                
                if (correct)
                {
                    // A correct answer stops the timer, and join blocks the FX thread until the
                    // timer's thread has ended before the next steps run.
                    if (latencyTimer != null)
                    {
                        latencyTimer.destroy();
                        try
                        {
                            latencyTimer.join();
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(TallaTiaClient.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    
                    // wait if showing correct feedback
                    Task<Void> task = new Task<Void>()
                    {
                        @Override
                        protected Void call() throws Exception
                        {
                            // Runs on its own thread. It sleeps for the correct-feedback duration
                            // only when that screen is being shown, then hands over to the
                            // intertrial stage. An interrupted sleep without cancellation
                            // continues to the next step.
                            if (showCorrectFeedback && isFirstTry)
                            {
                                try
                                {
                                    Thread.sleep(correctFeedbackDuration);
                                }
                                catch (InterruptedException interrupted)
                                {
                                    if (isCancelled())
                                        return null;
                                }
                            }
                            
                            // Second stage: it sleeps INTERTRIAL_WAIT_TIME on its own thread,
                            // then, on the FX thread, either ends the block or sets up the next
                            // trial. With 500 ms of correct feedback and a 400 ms wait, the next
                            // trial appears about 900 ms after the key press.
                            final Task<Void> subTask = new Task<Void>()
                            {
                                @Override
                                protected Void call() throws Exception
                                {
                                    // delay until new trial
                                    try
                                    {
                                        Thread.sleep(INTERTRIAL_WAIT_TIME);
                                    }
                                    catch (InterruptedException interrupted)
                                    {
                                        if (isCancelled())
                                            return null;
                                    }
                                    Platform.runLater(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // nextTrial returns null at the last trial and leaves
                                            // the cursor there, so the feedback screen can still
                                            // read the block. calcStats fills the statistics that
                                            // the feedback screen and the pair criteria use.
                                            if (currentBlockPairInfo.getCurrentBlockInfo().nextTrial() == null)
                                            {
                                                // block is over
                                                currentBlockPairInfo.getCurrentBlockInfo().calcStats();
                                                currentScreen = SCREEN_FEEDBACK;
                                            }
                                            else
                                            {
                                                // next trial
                                                System.out.println("going to next trial...");
                                                // Each new trial gets a new timer, started under the
                                                // same feedback rules as on the rule screen.
                                                latencyTimer = new LatencyTimer(TallaTia.getData().getOptionInt("Max latency"));

                                                if (TallaTia.getData().getOptionString("Feedback").contains("Yes"))
                                                {
                                                    if (TallaTia.getData().getOptionString("Feedback delay").contains("Yes"))
                                                    {
                                                        int num = TallaTia.getData().getOptionInt("Max num of practice blocks") - numPracticeBlockPairs;
                                                        if (num > 0)
                                                            latencyTimer.start();
                                                    }
                                                    else
                                                    {
                                                        latencyTimer.start();
                                                    }
                                                }

                                                displayAccuracyFeedback = false;
                                                displayLatencyFeedback = false;

                                                currentScreen = SCREEN_TRIAL;

                                                // The next trial's response sides are drawn here,
                                                // after the intertrial wait, so the intertrial
                                                // screen showed the previous trial's sides.
                                                if (!TallaTia.getData().getOptionString("Response option location").contains("Fixed"))
                                                {
                                                    responseOrderNormal = Math.random() < 0.5;
                                                    System.out.println("next trial response order normal = "+responseOrderNormal);
                                                }

                                                // The start time is stamped on the FX thread just
                                                // before the screen is rebuilt, so latency counts
                                                // from the moment the trial is drawn.
                                                currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().setStartTime(Calendar.getInstance().getTimeInMillis());
                                            }
                                            createScreen(currentScreen);
                                        }
                                    });
                                    return null;
                                }
                            };
                            
                            System.out.println("pos feedback wait over, moving to intertrial");
                            
                            // Scene changes go through Platform.runLater because this code runs on
                            // the task's thread. The subtask's thread is started first, but its
                            // sleep keeps its own runLater behind the intertrial screen.
                            Platform.runLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // start intertrial thread
                                    new Thread(subTask).start();
                                    createScreen(SCREEN_INTERTRIAL);
                                }
                            });
                            return null;
                        }
                    };
                    
                    (new Thread(task)).start();
                    
                    // Sets the screen so that the createScreen call below shows the
                    // correct-response screen; keys pressed while it is current reach no branch.
                    // Without correct feedback, the trial screen is redrawn and stays until the
                    // intertrial screen replaces it.
                    if (showCorrectFeedback && isFirstTry)
                    {
                        System.out.println("current screen is screen correct is first try: "+isFirstTry);
                        currentScreen = SCREEN_CORRECT;
                    }
                }
                else
                {
                    // A wrong key leaves the trial running: the screen is redrawn with the error
                    // feedback, and the participant must still press the correct key to move on.
                    displayAccuracyFeedback = true;
                }
                System.out.println("Ready to create screen : "+currentScreen);
                createScreen(currentScreen);
            }
        }
        else if (currentScreen == SCREEN_FEEDBACK)
        {
            if (keyEvt.getCode()==KeyCode.SPACE)
            {
                // Space on the feedback screen decides between the pair's second block, the next
                // pair, and the end of the session.
                boolean backToTrial = false;
                // Marks the finished pair as practice while practice pairs remain and as test
                // otherwise. A training session has no practice count, so its pairs become test
                // here.
                if (numPracticeBlockPairs > 0)
                {
                    currentBlockPairInfo.isTest = false;
                }
                else if (numTestBlockPairs > 0)
                {
                    currentBlockPairInfo.isTest = true;
                }

                // nextBlock advances progress, and a non-null result means the second block is
                // still to run. For training the call still advances progress, but the pair always
                // ends here.
                if (currentBlockPairInfo.nextBlock() != null && !isTrainingIRAP)
                {
                    // start working on next block
                    backToTrial = true;
                    trialDebugText = "Doing second block in pair...";
                }
                else
                {
                    // first and second block in pair has been completed, decide
                    //  what to do next

                    if (numPracticeBlockPairs > 0 && !isTrainingIRAP)
                    {
                        // this is a practice block and not a IRAP Training practice block

                        currentBlockPairInfo.isTest = false;

                        // Each finished practice pair uses one try. Meeting the criterion sets the
                        // count to 0, so the next pair is a test pair; failing with no tries left
                        // ends the session without test pairs. Example with a maximum of 3: fail,
                        // fail, fail gives 2, 1, 0 and then the end.
                        numPracticeBlockPairs--;
                        // The criterion uses the "Min % correct" and "Max latency" options, the
                        // same values the feedback screen shows as goals.
                        if (currentBlockPairInfo.areMinimumRequirementsMet(TallaTia.getData().getOptionInt("Min % correct"),TallaTia.getData().getOptionInt("Max latency")))
                        {
                            // minimum requirements are met for this block type
                            numPracticeBlockPairs = 0;
                            backToTrial = true;
                            trialDebugText = "Block finished, DID meet min practice requirement, going to first test block";
                        }
                        else
                        {
                            // minimum requirements are not met for this block type
                            backToTrial = true;
                            if (numPracticeBlockPairs == 0)
                            {
                                // out of practice blocks and did not meet minimum requirements
                                backToTrial = false;
                                trialDebugText = "Block finished, didn't meet min requirement, no more tries left, exiting";
                            }
                            else
                            {
                                trialDebugText = "Block finished, didn't meet min requirement, try again, "+numPracticeBlockPairs+" left";
                            }
                        }
                    }
                    else if (numTestBlockPairs > 0 && !isTrainingIRAP)
                    {
                        // not in practice and not IRAP practice level...

                        currentBlockPairInfo.isTest = true;

                        System.out.println("num of blockpairs now = "+numTestBlockPairs);
                        // Each finished test pair uses one slot. Reaching 0 leaves backToTrial
                        // false, which ends the session with testBlocksFinished set.
                        numTestBlockPairs--;
                        if (numTestBlockPairs > 0)
                        {
                            backToTrial = true;
                            trialDebugText = "Block finished, "+numTestBlockPairs+" test block pairs left";
                            System.out.println(trialDebugText);
                        }
                        else
                        {
                            testBlocksFinished = true;
                            trialDebugText = "Block finished, that was the last block, exiting";
                        }
                    }
                    else if (isTrainingIRAP)
                    {
                        // this IRAP is a training IRAP...
                        
                        numTestBlockPairs--;
                        
                        // Training pairs end up marked as test. This counts their trials in
                        // calculateParticipantStats and groups them with the test pairs in the
                        // D-score pooling.
                        currentBlockPairInfo.isTest = true;
                        
                        // A training session ends once a block meets the criterion or all training
                        // blocks are used. For example, with 5 blocks and the criterion met on the
                        // second, only two are run.
                        if (currentBlockPairInfo.areMinimumTrainingRequirementsMet(TallaTia.getData().getOptionInt("Min % correct"),TallaTia.getData().getOptionInt("Max latency")))
                        {
                            backToTrial = false;
                        }
                        else
                        {
                            backToTrial = true;
                            if (numTestBlockPairs==0)
                                backToTrial = false;
                        }
                    }

                    // store the previous block info
                    blockPairInfoList.add(currentBlockPairInfo);
                    
                    // generate another set of trials for next block, first block in pair
                    currentBlockPairInfo = new BlockPairInfo(selectNewRule());
                    
                    // A new pair is built here even when the session is ending. In that case it is
                    // never run and is not added to the list that addParticipantData reads.
                    while (!createTrialsForBlock(currentBlockPairInfo.getBlockInfo(0)))
                        ;  // generate first block trials

                    if (!isTrainingIRAP)
                    {
                        while (!createTrialsForBlock(currentBlockPairInfo.getBlockInfo(1)))
                            ; // generate second block trials
                    }
                }

                // Either way currentScreen is set before the shared createScreen call below; the
                // end branch also starts the save thread.
                if (backToTrial)
                {
                    // move back to a new trial...
                    currentScreen = SCREEN_RULE;
                }
                else
                {
                    // this is the end of the experiment...
                    calculateParticipantStats();
                    // calculateParticipantStats has already set participant.exclude, which every
                    // trial row written here includes.
                    addParticipantData();
                    
                    // The participant is handed to the data object only after all its data are
                    // filled, and the save below runs after that.
                    TallaTia.getData().addParticipant(participant);
                    
                    currentScreen = SCREEN_END_WAIT;
                    
                    // Saving runs on a plain thread so the FX thread keeps showing the wait
                    // screen; the final step returns to the FX thread.
                    new Thread()
                    {
                        @Override 
                        public void run()
                        {
                            try
                            {
                                // Sleeps 1 s, saves with save(false) on this thread, then sleeps 2
                                // s. An interrupt during either sleep is logged and skips the
                                // rest, leaving the wait screen up.
                                Thread.sleep(1000);
                                TallaTia.getData().save(false);
                                Thread.sleep(2000);
                                System.out.println("Saved participant to data file, now "+TallaTia.getData().getNumParticipants()+" participant datas");
                                Platform.runLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // A "Post-session transfer" value holding "Message" shows
                                        // the end screen. Any other value closes the stage and
                                        // opens the end-of-session URL with the participant code
                                        // inserted; if opening fails, an error dialog shows that
                                        // code.
                                        if (TallaTia.getData().getOptionString("Post-session transfer").contains("Message"))
                                        {
                                            currentScreen = SCREEN_END;
                                        }
                                        else
                                        {
                                            stage.close();
                                            try
                                            {
                                                Utils.openURL(formatUrlForPost(TallaTia.getData().getOptionString("End of session URL")));
                                            }
                                            catch (Exception ex)
                                            {
                                                Dialogs.create()
                                                  .owner(null)
                                                  .title("Error")
                                                  .masthead(null)
                                                  .message("Please contact the supervisor with code: "+participant.code)
                                                  .showError();
                                            }
                                        }
                                        createScreen(currentScreen);
                                    }
                                });
                            }
                            catch (InterruptedException ex)
                            {
                                Logger.getLogger(TallaTiaClient.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }.start();
                }

                // if feedback is on, need to start up a timer
                latencyTimer = new LatencyTimer(TallaTia.getData().getOptionInt("Max latency"));
                
                // Draws whichever screen was chosen above: the rule screen or the end-wait screen.
                createScreen(currentScreen);

                // Stamps a start time for the next block's first trial. The rule screen's Space
                // handler stamps it again before that trial is shown.
                if (backToTrial)
                {
                    currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().setStartTime(Calendar.getInstance().getTimeInMillis());
                    
                    if (TallaTia.getData().getOptionString("Feedback").contains("Yes"))
                    {
                        if (TallaTia.getData().getOptionString("Feedback delay").contains("Yes"))
                        {
                            int num = TallaTia.getData().getOptionInt("Max num of practice blocks") - numPracticeBlockPairs;
                            if (num > 0)
                                latencyTimer.start();
                        }
                        else
                        {
                            latencyTimer.start();
                        }
                    }
                }
                else
                {
                    // No timer is kept once the session has ended.
                    latencyTimer = null;
                }
            }
        }
        else if (currentScreen == SCREEN_END)
        {
            // Only Enter closes the end screen. Escape is routed here on this screen and does
            // nothing.
            if (keyEvt.getCode()==KeyCode.ENTER)
            {
                stage.close();
            }
        }
    }
    
    /**
     * Clears root, records screenNum as currentScreen, builds a new GridPane for that screen, and
     * sizes it to the full screen. The rule, trial, intertrial, correct and feedback screens read
     * currentBlockPairInfo, and the trial-based ones read its current trial, so that pair must
     * have a current block and trial whenever they are drawn.
     */
    private void createScreen(int screenNum)
    {
        System.out.println("createScreen: "+screenNum);
        // Removing all of root's children means each screen starts from an empty pane.
        root.getChildren().removeAll(root.getChildren());
        currentScreen = screenNum;
        GridPane gridPane;
        if (screenNum==SCREEN_INTRO)
        {
            gridPane = createGridPane(colConstIntroPercent,rowConstIntroPercent);
            
            String str = "";
            // "Localised text 1" is joined with i, so the loop reads the options "Localised text
            // 10" to "Localised text 13", with blank lines between them and none after the last.
            for (int i=0;i<4;++i)
                str += TallaTia.getData().getOptionString("Localised text 1"+i) + ((i<3) ? "\n\n" : "");
            Label label = new Label(str);
            label.setFont(Font.font("Arial", FONT_SIZE_PRE_SESSION));
            label.setTextAlignment(TextAlignment.LEFT);
            label.setWrapText(true);
            label.setTextFill(Color.WHITE);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.NEVER);
            gridPane.add(label,1,1,1,1);
            
            Text text = new Text(TallaTia.getData().getOptionString("Localised text 2"));
            text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            text.setFill(COLOR_GREEN);
            GridPane.setHalignment(text,HPos.CENTER);
            GridPane.setValignment(text,VPos.CENTER);
            GridPane.setHgrow(text,Priority.ALWAYS);
            gridPane.add(text,1,2);
        }
        else if (screenNum==SCREEN_RULE)
        {
            gridPane = createGridPane(colConstRulePercent,rowConstRulePercent);
            System.out.println("screen_rule : state of response_order_normal "+responseOrderNormal);
            
            // A pair counts as first in its phase when none of that phase's pairs has finished and
            // its first block is current; for example, a maximum of 4 practice pairs, 4 remaining
            // and progress 0. The reminder text appears on every other rule screen, except in
            // training.
            boolean isFirstPracticeSubblock = TallaTia.getData().getOptionInt("Max num of practice blocks")-numPracticeBlockPairs == 0
                        && currentBlockPairInfo.progress == 0;
            boolean isFirstTestSubblock = TallaTia.getData().getOptionInt("Num test block pairs")-numTestBlockPairs == 0
                        && currentBlockPairInfo.progress == 0 && numPracticeBlockPairs == 0;
            if (!isFirstPracticeSubblock && !isFirstTestSubblock && !isTrainingIRAP)
            {
                Text text = new Text(Utils.linewrap(CHARACTER_WRAP_LIMIT_VERY_LONG, TallaTia.getData().getOptionString("Localised text 3")));
                text.setTextAlignment(TextAlignment.CENTER);
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(COLOR_GREEN);
                GridPane.setHalignment(text,HPos.CENTER);
                GridPane.setValignment(text,VPos.BOTTOM);
                GridPane.setHgrow(text,Priority.ALWAYS);
                gridPane.add(text,0,1,7,1);
            }
            
            // "Rule A" or "Rule B" serves as both the displayed rule name and the option key for
            // that rule's text.
            String ruleStr = "Rule ";
            int ruleNum = currentBlockPairInfo.getCurrentRule();
            Color ruleColor = Color.WHITE;
            switch (ruleNum)
            {
                case RULE_A:
                    ruleStr += "A";
                    if (TallaTia.getData().getOptionString("Colour rules").contains("Yes"))
                        ruleColor = Color.rgb(255,255,0);
                    break;
                case RULE_B:
                    ruleStr += "B";
                    if (TallaTia.getData().getOptionString("Colour rules").contains("Yes"))
                        ruleColor = Color.rgb(0,255,255);
                    break;
            }

            // The rule text wraps at 35 characters. It is yellow for Rule A and cyan for Rule B
            // when "Colour rules" holds "Yes", and white otherwise.
            Text text = new Text(Utils.linewrap(CHARACTER_WRAP_LIMIT_LONG, TallaTia.getData().getOptionString(ruleStr)));
            text.setTextAlignment(TextAlignment.CENTER);
            text.setFont(Font.font("Arial", FONT_SIZE_PRE_SESSION));
            text.setFill(ruleColor);
            GridPane.setHalignment(text,HPos.CENTER);
            GridPane.setValignment(text,VPos.CENTER);
            GridPane.setHgrow(text,Priority.ALWAYS);
            gridPane.add(text,0,2,7,1);
            
            String str = "";
            if (isTrainingIRAP)
            {
                // The training block number is the total minus the remaining blocks plus one; 5
                // blocks with 3 remaining shows "block 3 of 5".
                int numTrainingBlocks = TallaTia.getData().getOptionInt("Num of training blocks");
                int currentTrainingBlock = numTrainingBlocks - numTestBlockPairs + 1;
                str = "(training block "+currentTrainingBlock+" of "+numTrainingBlocks+")";
            }
            else if (numPracticeBlockPairs > 0)
            {
                // Practice blocks are numbered from the pairs used so far. With a maximum of 4 and
                // 3 remaining, the pair index is 1, so its second block shows as 2 × 1 + 2 = 4.
                int blockPair = TallaTia.getData().getOptionInt("Max num of practice blocks")-numPracticeBlockPairs;
                int blockOffset = currentBlockPairInfo.getCurrentBlockInfo() == currentBlockPairInfo.firstBlock ? 1 : 2;
                str = "(practice block "+(2*blockPair+blockOffset)+")";
            }
            else
            {
                // Test blocks are numbered the same way: 3 pairs configured, 2 remaining and the
                // first block current gives 2 × 1 + 1 = 3 of 6.
                int blockPair = TallaTia.getData().getOptionInt("Num test block pairs")-numTestBlockPairs;
                int blockOffset = currentBlockPairInfo.getCurrentBlockInfo() == currentBlockPairInfo.firstBlock ? 1 : 2;
                str = "(test block "+(2*blockPair+blockOffset)+" of "+(2*TallaTia.getData().getOptionInt("Num test block pairs"))+")";
            }
            Text text2 = new Text(str);
            text2.setTextAlignment(TextAlignment.CENTER);
            text2.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            text2.setFill(COLOR_GREEN);
            GridPane.setHalignment(text2,HPos.CENTER);
            GridPane.setValignment(text2,VPos.CENTER);
            GridPane.setHgrow(text2, Priority.ALWAYS);
            gridPane.add(text2,5,0,2,1);
            
            text = new Text(TallaTia.getData().getOptionString("Localised text 2"));
            text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            text.setFill(COLOR_GREEN);
            GridPane.setHalignment(text,HPos.CENTER);
            GridPane.setValignment(text,VPos.CENTER);
            GridPane.setHgrow(text,Priority.ALWAYS);
            gridPane.add(text,0,5,7,1);
        }
        else if (screenNum==SCREEN_TRIAL)
        {
            gridPane = createGridPane(colConstTrialPercent,rowConstTrialPercent);
            System.out.println("screen_trial : state of response_order_normal "+responseOrderNormal);
            
            String labelText;
            String targetText;
            
            int labelFormat = ExperimentSetupData.FORMAT_TEXT;
            int targetFormat = ExperimentSetupData.FORMAT_TEXT;
            boolean traditional = true;
            
            // set the correct labels and targets in all cases
            int curTrialType = currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().trialType;
            
            // Trial type picks the lists. Type 1 uses label list 0 and target list 2, type 2 uses
            // 0 and 3, type 3 uses 1 and 2, type 4 uses 1 and 3. FORMAT_TEXT is drawn as text; any
            // other format loads the stimulus text as an image file name under "Local Path".
            if (TallaTia.getData().getOptionString("IRAP type").contains("Traditional"))
            {
                int labelType, targetType;
                if (curTrialType == TRIAL_TYPE_1)
                {
                    // type 1
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1;
                }
                else if (curTrialType == TRIAL_TYPE_2)
                {
                    // type 2
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2;
                }
                else if (curTrialType == TRIAL_TYPE_3)
                {
                    // type 3
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_2;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1;
                }
                else
                {
                    // type 4
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_2;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2;
                }

                labelText = TallaTia.getData().allStimuli.get(labelType).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().label);
                targetText = TallaTia.getData().allStimuli.get(targetType).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().target);
                // Both label lists use the display format of the first label list, and both target
                // lists use that of the first target list.
                labelFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1);
                targetFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1);
            }
            else
            {
                traditional = false;
                // Natural-language lists follow STIMULUS_NATURAL_1 in order, one per trial type,
                // so subType equals the type index. Natural setups have no label.
                int subType = 0;
                if (curTrialType == TRIAL_TYPE_1)
                {
                    subType = 0;
                }
                else if (curTrialType == TRIAL_TYPE_2)
                {
                    subType = 1;
                }
                else if (curTrialType == TRIAL_TYPE_3)
                {
                    subType = 2;
                }
                else
                {
                    subType = 3;
                }
                
                labelText = null;
                targetText = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1+subType).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().natural);
                targetFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_NATURAL_1);
            }

            if (labelText != null)
            {
                if (labelFormat == ExperimentSetupData.FORMAT_TEXT)
                {
                    labelText = Utils.linewrap(CHARACTER_WRAP_LIMIT_LONG, labelText);

                    Text text = new Text(labelText);
                    text.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                    text.setFill(Color.WHITE);
                    text.setTextAlignment(TextAlignment.CENTER);
                    GridPane.setHalignment(text,HPos.CENTER);
                    GridPane.setValignment(text,VPos.CENTER);
                    GridPane.setHgrow(text,Priority.NEVER);
                    GridPane.setVgrow(text,Priority.NEVER);
                    GridPane.setColumnSpan(text,7);
                    gridPane.add(text,0,0);
                }
                else
                {
                    ImageView imageView = new ImageView();
                    // Non-text stimuli are loaded as file: URLs built from "Local Path" plus the
                    // stimulus string. The image keeps its aspect ratio at the fit height.
                    imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+labelText));
                    imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    imageView.setCache(true);
                    GridPane.setHalignment(imageView,HPos.CENTER);
                    GridPane.setValignment(imageView,VPos.CENTER);
                    GridPane.setHgrow(imageView,Priority.NEVER);
                    GridPane.setVgrow(imageView,Priority.NEVER);
                    GridPane.setColumnSpan(imageView,7);
                    gridPane.add(imageView,0,0);
                }
            }

            if (targetFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                targetText = Utils.linewrap(CHARACTER_WRAP_LIMIT_LONG, targetText);

                Text text = new Text(targetText);
                text.setFont(Font.font("Arial", traditional ? FONT_SIZE_STIMULI : FONT_SIZE_NAT_LANG));
                text.setFill(Color.WHITE);
                text.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(text,HPos.CENTER);
                GridPane.setValignment(text,VPos.CENTER);
                GridPane.setHgrow(text,Priority.NEVER);
                GridPane.setVgrow(text,Priority.NEVER);
                GridPane.setColumnSpan(text,7);
                gridPane.add(text,0,1);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+targetText));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.CENTER);
                GridPane.setValignment(imageView,VPos.CENTER);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setVgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,7);
                gridPane.add(imageView,0,1);
            }

            // The error mark appears only after a wrong key on this trial and only when incorrect
            // feedback is on. The "Message" type shows the configured text in red; any other type
            // loads the configured image.
            if (displayAccuracyFeedback && showIncorrectFeedback)
            {
                if (incorrectFeedbackType.equals("Message"))
                {
                    Text text = new Text(incorrectFeedbackText);
                    text.setFont(Font.font("Arial", 50));
                    text.setFill(Color.RED);
                    GridPane.setHalignment(text,HPos.CENTER);
                    GridPane.setValignment(text,VPos.CENTER);
                    GridPane.setHgrow(text,Priority.ALWAYS);
                    GridPane.setRowSpan(text,2);
                    gridPane.add(text,3,2);
                }
                else
                {
                    ImageView imageView = new ImageView();
                    imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+incorrectFeedbackImage));
                    imageView.setFitHeight(FEEDBACK_IMAGE_HEIGHT);
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    imageView.setCache(true);
                    GridPane.setHalignment(imageView,HPos.CENTER);
                    GridPane.setValignment(imageView,VPos.CENTER);
                    GridPane.setHgrow(imageView,Priority.ALWAYS);
                    GridPane.setVgrow(imageView,Priority.NEVER);
                    GridPane.setRowSpan(imageView,2);
                    gridPane.add(imageView,3,2);
                }
            }

            // The latency message starts black, the colour of the root's background. A finished
            // timer turns it red here; a running timer is given the label to change itself.
            Label label = new Label(TallaTia.getData().getOptionString("Feedback message"));
            label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
            label.setTextFill(Color.BLACK);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            GridPane.setColumnSpan(label,7);
            gridPane.add(label,0,4);

            if (latencyTimer != null)
            {
                if (!latencyTimer.isFinished())
                    latencyTimer.setfeedbackLabelNode(label);
                else
                    label.setTextFill(Color.RED);
            }

            label = new Label(TallaTia.getData().getOptionString("Localised text 4"));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(COLOR_GREEN);
            label.setWrapText(true);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            // The key hints follow the CUTOFF widths, and each hint sits above its response option
            // in the same columns.
            if (screenWidth < CUTOFF_SMALL_SCREEN)
            {
                GridPane.setColumnSpan(label,3);
                gridPane.add(label,0,2);
            }
            else if (screenWidth < CUTOFF_WIDE_SCREEN)
            {
                GridPane.setColumnSpan(label,2);
                gridPane.add(label,1,2);
            }
            else
            {
                GridPane.setColumnSpan(label,1);
                gridPane.add(label,2,2);
            }

            label = new Label(TallaTia.getData().getOptionString("Localised text 5"));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(COLOR_GREEN);
            label.setWrapText(true);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            if (screenWidth < CUTOFF_SMALL_SCREEN)
            {
                GridPane.setColumnSpan(label,3);
                gridPane.add(label,4,2);
            }
            else if (screenWidth < CUTOFF_WIDE_SCREEN)
            {
                GridPane.setColumnSpan(label,2);
                gridPane.add(label,4,2);
            }
            else
            {
                GridPane.setColumnSpan(label,1);
                gridPane.add(label,4,2);
            }

            // Both response lists use the format of the first response list.
            int responseFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_RESPONSE_1);
            int responseLeft, responseRight;
            // Normal order shows response 1 on the left and response 2 on the right; the swapped
            // order reverses them. The key scoring above depends on this same flag.
            if (responseOrderNormal)
            {
                responseLeft = ExperimentSetupData.STIMULUS_RESPONSE_1;
                responseRight = ExperimentSetupData.STIMULUS_RESPONSE_2;
            }
            else
            {
                responseLeft = ExperimentSetupData.STIMULUS_RESPONSE_2;
                responseRight = ExperimentSetupData.STIMULUS_RESPONSE_1;
            }
            // Both options use the trial's single response index, so the pair at that index is
            // always shown together, on swapped sides when the order is not normal.
            String responseTextLeft = TallaTia.getData().allStimuli.get(responseLeft).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().response);
            String responseTextRight = TallaTia.getData().allStimuli.get(responseRight).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().response);
            if (responseFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                label = new Label(responseTextLeft);
                label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                label.setTextFill(Color.WHITE);
                label.setWrapText(true);
                label.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(label,HPos.CENTER);
                GridPane.setValignment(label,VPos.TOP);
                GridPane.setHgrow(label,Priority.ALWAYS);
                if (screenWidth < CUTOFF_SMALL_SCREEN)
                {
                    GridPane.setColumnSpan(label,3);
                    gridPane.add(label,0,3);
                }
                else if (screenWidth < CUTOFF_WIDE_SCREEN)
                {
                    GridPane.setColumnSpan(label,2);
                    gridPane.add(label,1,3);
                }
                else
                {
                    GridPane.setColumnSpan(label,1);
                    gridPane.add(label,2,3);
                }
                GridPane.setRowSpan(label,3);
            }
            else
            {
                // Image options span columns 0 to 2, aligned right, on the left, and columns 4 and
                // 5, aligned left, on the right, so both sit close to the centre column.
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+responseTextLeft));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.RIGHT);
                GridPane.setValignment(imageView,VPos.TOP);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,3);
                GridPane.setRowSpan(imageView,3);
                gridPane.add(imageView,0,3);
            }

            if (responseFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                label = new Label(responseTextRight);
                label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                label.setTextFill(Color.WHITE);
                label.setWrapText(true);
                label.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(label,HPos.CENTER);
                GridPane.setValignment(label,VPos.TOP);
                GridPane.setHgrow(label,Priority.ALWAYS);
                if (screenWidth < CUTOFF_SMALL_SCREEN)
                {
                    GridPane.setColumnSpan(label,3);
                    gridPane.add(label,4,3);
                }
                else if (screenWidth < CUTOFF_WIDE_SCREEN)
                {
                    GridPane.setColumnSpan(label,2);
                    gridPane.add(label,4,3);
                }
                else
                {
                    GridPane.setColumnSpan(label,1);
                    gridPane.add(label,4,3);
                }
                GridPane.setRowSpan(label,3);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+responseTextRight));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.LEFT);
                GridPane.setValignment(imageView,VPos.TOP);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,2);
                GridPane.setRowSpan(imageView,3);
                gridPane.add(imageView,4,3);
            }
        }
        else if (screenNum==SCREEN_INTERTRIAL)
        {
            // Between trials only the key hints and response options remain. responseOrderNormal
            // and the current trial still belong to the answered trial, because the next trial is
            // set up only after the wait.
            gridPane = createGridPane(colConstInterTrialPercent,rowConstInterTrialPercent);
            System.out.println("screen_intertrial : state of response_order_normal "+responseOrderNormal);

            Label label = new Label(TallaTia.getData().getOptionString("Localised text 4"));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(COLOR_GREEN);
            label.setWrapText(true);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            if (screenWidth < CUTOFF_SMALL_SCREEN)
            {
                GridPane.setColumnSpan(label,3);
                gridPane.add(label,0,2);
            }
            else if (screenWidth < CUTOFF_WIDE_SCREEN)
            {
                GridPane.setColumnSpan(label,2);
                gridPane.add(label,1,2);
            }
            else
            {
                GridPane.setColumnSpan(label,1);
                gridPane.add(label,2,2);
            }
            
            label = new Label(TallaTia.getData().getOptionString("Localised text 5"));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(COLOR_GREEN);
            label.setWrapText(true);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            if (screenWidth < CUTOFF_SMALL_SCREEN)
            {
                GridPane.setColumnSpan(label,3);
                gridPane.add(label,4,2);
            }
            else if (screenWidth < CUTOFF_WIDE_SCREEN)
            {
                GridPane.setColumnSpan(label,2);
                gridPane.add(label,4,2);
            }
            else
            {
                GridPane.setColumnSpan(label,1);
                gridPane.add(label,4,2);
            }
            
            // decide the response option pairings
            int responseFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_RESPONSE_1);
            int responseLeft, responseRight;
            if (responseOrderNormal)
            {
                responseLeft = ExperimentSetupData.STIMULUS_RESPONSE_1;
                responseRight = ExperimentSetupData.STIMULUS_RESPONSE_2;
            }
            else
            {
                responseLeft = ExperimentSetupData.STIMULUS_RESPONSE_2;
                responseRight = ExperimentSetupData.STIMULUS_RESPONSE_1;
            }
            String responseTextLeft = TallaTia.getData().allStimuli.get(responseLeft).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().response);
            String responseTextRight = TallaTia.getData().allStimuli.get(responseRight).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().response);
            if (responseFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                label = new Label(responseTextLeft);
                label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                label.setTextFill(Color.WHITE);
                label.setWrapText(true);
                label.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(label,HPos.CENTER);
                GridPane.setValignment(label,VPos.TOP);
                GridPane.setHgrow(label,Priority.ALWAYS);
                if (screenWidth < CUTOFF_SMALL_SCREEN)
                {
                    GridPane.setColumnSpan(label,3);
                    gridPane.add(label,0,3);
                }
                else if (screenWidth < CUTOFF_WIDE_SCREEN)
                {
                    GridPane.setColumnSpan(label,2);
                    gridPane.add(label,1,3);
                }
                else
                {
                    GridPane.setColumnSpan(label,1);
                    gridPane.add(label,2,3);
                }
                GridPane.setRowSpan(label,3);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+responseTextLeft));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.RIGHT);
                GridPane.setValignment(imageView,VPos.TOP);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,3);
                GridPane.setRowSpan(imageView,3);
                gridPane.add(imageView,0,3);
            }

            if (responseFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                label = new Label(responseTextRight);
                label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                label.setTextFill(Color.WHITE);
                label.setWrapText(true);
                label.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(label,HPos.CENTER);
                GridPane.setValignment(label,VPos.TOP);
                GridPane.setHgrow(label,Priority.ALWAYS);
                if (screenWidth < CUTOFF_SMALL_SCREEN)
                {
                    GridPane.setColumnSpan(label,3);
                    gridPane.add(label,4,3);
                }
                else if (screenWidth < CUTOFF_WIDE_SCREEN)
                {
                    GridPane.setColumnSpan(label,2);
                    gridPane.add(label,4,3);
                }
                else
                {
                    GridPane.setColumnSpan(label,1);
                    gridPane.add(label,4,3);
                }
                GridPane.setRowSpan(label,3);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+responseTextRight));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.LEFT);
                GridPane.setValignment(imageView,VPos.TOP);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,2);
                GridPane.setRowSpan(imageView,3);
                gridPane.add(imageView,4,3);
            }
        }
        else if (screenNum==SCREEN_FEEDBACK)
        {
            // The feedback screen nests a second grid in the outer grid's centre cell. Results,
            // goals and the criterion message go in the inner grid; the continue hint goes in the
            // outer one.
            gridPane = createGridPane(colConstFeedbackScreenPercent,rowConstFeedbackScreenPercent);
            GridPane innerGridPane = createGridPane(colConstFeedbackInnerPercent,rowConstFeedbackInnerPercent);
            gridPane.add(innerGridPane,1,1);
            
            int goalCell, resultsCell;
            // The results go in inner row 1 (1 + resultsCell) and the goals in inner row 2 (1 +
            // goalCell). Both indices are non-negative, so both sections are drawn.
            resultsCell = 0; goalCell = 1;
            
            if (goalCell >= 0)
            {
                VBox vBox = new VBox();
                vBox.setSpacing(25);
                Text text = new Text(TallaTia.getData().getOptionString("Localised text 7"));
                text.setFont(Font.font("Arial", FontPosture.ITALIC, FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                vBox.getChildren().add(text);

                VBox fieldVBox = new VBox();
                fieldVBox.setSpacing(15);
                text = new Text(TallaTia.getData().getOptionString("Localised text 8")+":");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                fieldVBox.getChildren().add(text);
                text = new Text(TallaTia.getData().getOptionString("Localised text 9")+":");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                fieldVBox.getChildren().add(text);

                VBox valueVBox = new VBox();
                valueVBox.setSpacing(15);
                // The goals come straight from the criterion options, for example "> 80%" and "<
                // 2000 ms".
                text = new Text("> "+String.format("%d",TallaTia.getData().getOptionInt("Min % correct"))+"%");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                valueVBox.getChildren().add(text);
                text = new Text("< "+String.format("%d",TallaTia.getData().getOptionInt("Max latency"))+" ms");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                valueVBox.getChildren().add(text);
                
                HBox hBox = new HBox();
                hBox.setSpacing(50);
                hBox.getChildren().addAll(fieldVBox,valueVBox);

                vBox.getChildren().add(hBox);
                innerGridPane.add(vBox,1,1+goalCell);
            }

            if (resultsCell >= 0)
            {
                VBox vBox = new VBox();
                vBox.setSpacing(25);
                Label label = new Label(TallaTia.getData().getOptionString("Localised text 6"));
                label.setFont(Font.font("Arial", FontPosture.ITALIC, FONT_SIZE_INSTRUCTIONS));
                label.setWrapText(true);
                label.setTextFill(Color.WHITE);
                vBox.getChildren().add(label);

                VBox fieldVBox = new VBox();
                fieldVBox.setSpacing(15);
                Text text = new Text(TallaTia.getData().getOptionString("Localised text 8")+":");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                fieldVBox.getChildren().add(text);
                text = new Text(TallaTia.getData().getOptionString("Localised text 9")+":");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                fieldVBox.getChildren().add(text);

                VBox valueVBox = new VBox();
                valueVBox.setSpacing(15);
                // Shows the statistics of the block just finished, as BlockInfo.calcStats computed
                // them, with accuracy rounded to a whole percent.
                text = new Text(""+String.format("%.0f",currentBlockPairInfo.getCurrentBlockInfo().accuracyStat)+"%");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                valueVBox.getChildren().add(text);
                text = new Text(""+String.format("%d",currentBlockPairInfo.getCurrentBlockInfo().latencyStat)+" ms");
                text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
                text.setFill(Color.WHITE);
                valueVBox.getChildren().add(text);
                HBox hBox = new HBox();
                hBox.setSpacing(50);
                hBox.getChildren().addAll(fieldVBox,valueVBox);

                vBox.getChildren().add(hBox);
                innerGridPane.add(vBox,1,1+resultsCell);
            }
            
            // Practice and training feedback picks one of four messages by the current block's
            // figures: 0 when both criteria are met, 1 when accurate but slow, 2 when fast but
            // inaccurate, and 3 when neither is met; test pairs always use 0. Example: accuracy 85
            // against a minimum of 80 and latency 2500 against a maximum of 2000 gives 1, which
            // reads "Localised text 15".
            int feedbackIdx = 0;
            if (!currentBlockPairInfo.isTest)
            {
                float acc_crit = TallaTia.getData().getOptionInt("Min % correct");
                float lat_crit = TallaTia.getData().getOptionInt("Max latency");
                float acc = currentBlockPairInfo.getCurrentBlockInfo().accuracyStat;
                float lat = currentBlockPairInfo.getCurrentBlockInfo().latencyStat;

                if (acc >= acc_crit && lat <= lat_crit)
                    feedbackIdx = 0;
                else if (acc >= acc_crit && lat > lat_crit)
                    feedbackIdx = 1;
                else if (acc < acc_crit && lat <= lat_crit)
                    feedbackIdx = 2;
                else
                    feedbackIdx = 3;
            }

            Label label = new Label(TallaTia.getData().getOptionString("Localised text 1"+(4+feedbackIdx)));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(Color.RED);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            label.setWrapText(true);
            label.setTextAlignment(TextAlignment.CENTER);
            innerGridPane.add(label,0,3,3,1);
            
            Text text = new Text(TallaTia.getData().getOptionString("Localised text 2"));
            text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            text.setFill(COLOR_GREEN);
            GridPane.setHalignment(text,HPos.CENTER);
            GridPane.setValignment(text,VPos.CENTER);
            GridPane.setHgrow(text,Priority.ALWAYS);
            gridPane.add(text,1,2);
        }
        else if (screenNum==SCREEN_END_WAIT)
        {
            // The wait screen shown during the save reads the option "Localised text 1".
            gridPane = createGridPane(colConstEndPercent,rowConstEndPercent);

            Text text = new Text(TallaTia.getData().getOptionString("Localised text 1"));
            text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            text.setFill(Color.WHITE);
            GridPane.setHalignment(text,HPos.CENTER);
            GridPane.setValignment(text,VPos.CENTER);
            GridPane.setHgrow(text,Priority.ALWAYS);
            gridPane.add(text,1,1);
        }
        else if (screenNum==SCREEN_CORRECT)
        {
            // Shown after a correct first press when correct feedback is on. The trial's stimuli
            // and options stay, with the correct feedback in the middle column, until the
            // background task moves on.
            gridPane = createGridPane(colConstInterTrialPercent,rowConstInterTrialPercent);
            System.out.println("screen_correct");
            String labelText;
            String targetText;
            
            int labelFormat = ExperimentSetupData.FORMAT_TEXT;
            int targetFormat = ExperimentSetupData.FORMAT_TEXT;
            boolean traditional = true;
            
            // set the correct labels and targets in all cases
            int curTrialType = currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().trialType;
            
            if (TallaTia.getData().getOptionString("IRAP type").contains("Traditional"))
            {
                int labelType, targetType;
                if (curTrialType == TRIAL_TYPE_1)
                {
                    // type 1
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1;
                }
                else if (curTrialType == TRIAL_TYPE_2)
                {
                    // type 2
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2;
                }
                else if (curTrialType == TRIAL_TYPE_3)
                {
                    // type 3
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_2;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1;
                }
                else
                {
                    // type 4
                    labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_2;
                    targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2;
                }

                labelText = TallaTia.getData().allStimuli.get(labelType).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().label);
                targetText = TallaTia.getData().allStimuli.get(targetType).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().target);
                labelFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1);
                targetFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1);
            }
            else
            {
                traditional = false;
                int subType = 0;
                if (curTrialType == TRIAL_TYPE_1)
                {
                    subType = 0;
                }
                else if (curTrialType == TRIAL_TYPE_2)
                {
                    subType = 1;
                }
                else if (curTrialType == TRIAL_TYPE_3)
                {
                    subType = 2;
                }
                else
                {
                    subType = 3;
                }
                
                labelText = null;
                targetText = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1+(subType)).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().natural);
                targetFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_NATURAL_1);
            }

            if (labelText != null)
            {
                if (labelFormat == ExperimentSetupData.FORMAT_TEXT)
                {
                    labelText = Utils.linewrap(CHARACTER_WRAP_LIMIT_LONG, labelText);

                    Text text = new Text(labelText);
                    text.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                    text.setFill(Color.WHITE);
                    text.setTextAlignment(TextAlignment.CENTER);
                    GridPane.setHalignment(text,HPos.CENTER);
                    GridPane.setValignment(text,VPos.CENTER);
                    GridPane.setHgrow(text,Priority.NEVER);
                    GridPane.setVgrow(text,Priority.NEVER);
                    GridPane.setColumnSpan(text,7);
                    gridPane.add(text,0,0);
                }
                else
                {
                    ImageView imageView = new ImageView();
                    imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+labelText));
                    imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    imageView.setCache(true);
                    GridPane.setHalignment(imageView,HPos.CENTER);
                    GridPane.setValignment(imageView,VPos.CENTER);
                    GridPane.setHgrow(imageView,Priority.NEVER);
                    GridPane.setVgrow(imageView,Priority.NEVER);
                    GridPane.setColumnSpan(imageView,7);
                    gridPane.add(imageView,0,0);
                }
            }

            if (targetFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                targetText = Utils.linewrap(CHARACTER_WRAP_LIMIT_LONG, targetText);

                Text text = new Text(targetText);
                text.setFont(Font.font("Arial", traditional ? FONT_SIZE_STIMULI : FONT_SIZE_NAT_LANG));
                text.setFill(Color.WHITE);
                text.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(text,HPos.CENTER);
                GridPane.setValignment(text,VPos.CENTER);
                GridPane.setHgrow(text,Priority.NEVER);
                GridPane.setVgrow(text,Priority.NEVER);
                GridPane.setColumnSpan(text,7);
                gridPane.add(text,0,1);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+targetText));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.CENTER);
                GridPane.setValignment(imageView,VPos.CENTER);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setVgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,7);
                gridPane.add(imageView,0,1);
            }
            
            Label label = new Label(TallaTia.getData().getOptionString("Localised text 4"));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(COLOR_GREEN);
            label.setWrapText(true);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            if (screenWidth < CUTOFF_SMALL_SCREEN)
            {
                GridPane.setColumnSpan(label,3);
                gridPane.add(label,0,2);
            }
            else if (screenWidth < CUTOFF_WIDE_SCREEN)
            {
                GridPane.setColumnSpan(label,2);
                gridPane.add(label,1,2);
            }
            else
            {
                GridPane.setColumnSpan(label,1);
                gridPane.add(label,2,2);
            }
            
            label = new Label(TallaTia.getData().getOptionString("Localised text 5"));
            label.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            label.setTextFill(COLOR_GREEN);
            label.setWrapText(true);
            GridPane.setHalignment(label,HPos.CENTER);
            GridPane.setValignment(label,VPos.CENTER);
            GridPane.setHgrow(label,Priority.ALWAYS);
            if (screenWidth < CUTOFF_SMALL_SCREEN)
            {
                GridPane.setColumnSpan(label,3);
                gridPane.add(label,4,2);
            }
            else if (screenWidth < CUTOFF_WIDE_SCREEN)
            {
                GridPane.setColumnSpan(label,2);
                gridPane.add(label,4,2);
            }
            else
            {
                GridPane.setColumnSpan(label,1);
                gridPane.add(label,4,2);
            }
            
            // decide the response option pairings
            int responseFormat = TallaTia.getData().getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_RESPONSE_1);
            int responseLeft, responseRight;
            if (responseOrderNormal)
            {
                responseLeft = ExperimentSetupData.STIMULUS_RESPONSE_1;
                responseRight = ExperimentSetupData.STIMULUS_RESPONSE_2;
            }
            else
            {
                responseLeft = ExperimentSetupData.STIMULUS_RESPONSE_2;
                responseRight = ExperimentSetupData.STIMULUS_RESPONSE_1;
            }
            String responseTextLeft = TallaTia.getData().allStimuli.get(responseLeft).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().response);
            String responseTextRight = TallaTia.getData().allStimuli.get(responseRight).get(currentBlockPairInfo.getCurrentBlockInfo().getCurrentTrial().response);
            if (responseFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                label = new Label(responseTextLeft);
                label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                label.setTextFill(Color.WHITE);
                label.setWrapText(true);
                label.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(label,HPos.CENTER);
                GridPane.setValignment(label,VPos.TOP);
                GridPane.setHgrow(label,Priority.ALWAYS);
                if (screenWidth < CUTOFF_SMALL_SCREEN)
                {
                    GridPane.setColumnSpan(label,3);
                    gridPane.add(label,0,3);
                }
                else if (screenWidth < CUTOFF_WIDE_SCREEN)
                {
                    GridPane.setColumnSpan(label,2);
                    gridPane.add(label,1,3);
                }
                else
                {
                    GridPane.setColumnSpan(label,1);
                    gridPane.add(label,2,3);
                }
                GridPane.setRowSpan(label,3);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+responseTextLeft));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.RIGHT);
                GridPane.setValignment(imageView,VPos.TOP);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,3);
                GridPane.setRowSpan(imageView,3);
                gridPane.add(imageView,0,3);
            }

            if (responseFormat == ExperimentSetupData.FORMAT_TEXT)
            {
                label = new Label(responseTextRight);
                label.setFont(Font.font("Arial", FONT_SIZE_STIMULI));
                label.setTextFill(Color.WHITE);
                label.setWrapText(true);
                label.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(label,HPos.CENTER);
                GridPane.setValignment(label,VPos.TOP);
                GridPane.setHgrow(label,Priority.ALWAYS);
                if (screenWidth < CUTOFF_SMALL_SCREEN)
                {
                    GridPane.setColumnSpan(label,3);
                    gridPane.add(label,4,3);
                }
                else if (screenWidth < CUTOFF_WIDE_SCREEN)
                {
                    GridPane.setColumnSpan(label,2);
                    gridPane.add(label,4,3);
                }
                else
                {
                    GridPane.setColumnSpan(label,1);
                    gridPane.add(label,4,3);
                }
                GridPane.setRowSpan(label,3);
            }
            else
            {
                ImageView imageView = new ImageView();
                imageView.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+responseTextRight));
                imageView.setFitHeight(IMAGE_MAX_HEIGHT);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                GridPane.setHalignment(imageView,HPos.LEFT);
                GridPane.setValignment(imageView,VPos.TOP);
                GridPane.setHgrow(imageView,Priority.NEVER);
                GridPane.setColumnSpan(imageView,2);
                GridPane.setRowSpan(imageView,3);
                gridPane.add(imageView,4,3);
            }
            
            // This is always true here, because handleKey sets SCREEN_CORRECT only when correct
            // feedback is on.
            if (showCorrectFeedback)
            {
                if (correctFeedbackType.equals("Message"))
                {
                    Text text = new Text(correctFeedbackText);
                    text.setFont(Font.font("Arial", 50));
                    text.setFill(COLOR_GREEN);
                    GridPane.setHalignment(text,HPos.CENTER);
                    GridPane.setValignment(text,VPos.CENTER);
                    GridPane.setHgrow(text,Priority.ALWAYS);
                    GridPane.setRowSpan(text,2);
                    gridPane.add(text,3,2);
                }
                else
                {
                    ImageView imageViewFeedback = new ImageView();
                    imageViewFeedback.setImage(new Image("file:"+TallaTia.getData().getOptionString("Local Path")+"/"+correctFeedbackImage));
                    imageViewFeedback.setFitHeight(FEEDBACK_IMAGE_HEIGHT);
                    imageViewFeedback.setPreserveRatio(true);
                    imageViewFeedback.setSmooth(true);
                    imageViewFeedback.setCache(true);
                    GridPane.setHalignment(imageViewFeedback,HPos.CENTER);
                    GridPane.setValignment(imageViewFeedback,VPos.CENTER);
                    GridPane.setHgrow(imageViewFeedback,Priority.ALWAYS);
                    GridPane.setVgrow(imageViewFeedback,Priority.NEVER);
                    GridPane.setRowSpan(imageViewFeedback,2);
                    gridPane.add(imageViewFeedback,3,2);
                }
            }
        }
        else
        {
            gridPane = createGridPane(colConstEndPercent,rowConstEndPercent);

            // Without finished test pairs, for example after failed practice or a training run,
            // the message is framed as " -- message -- ".
            String cueStr = testBlocksFinished ? "" : " -- ";
            
            Text text = new Text(cueStr+TallaTia.getData().getOptionString("End of session message")+cueStr);
            text.setFont(Font.font("Arial", FONT_SIZE_INSTRUCTIONS));
            text.setFill(Color.WHITE);
            GridPane.setHalignment(text,HPos.CENTER);
            GridPane.setValignment(text,VPos.CENTER);
            GridPane.setHgrow(text,Priority.ALWAYS);
            gridPane.add(text,1,1);
        }
        
        // Sizing the grid to the whole screen makes the percent constraints shares of the screen.
        gridPane.setPrefSize(screenBounds.getWidth(),screenBounds.getHeight());
        root.getChildren().add(gridPane);
    }
    
    /**
     * Builds a GridPane with one column constraint per entry of colsPercent and one row constraint
     * per entry of rowsPercent, each filling its share. The array lengths set the grid's cell
     * count.
     */
    private GridPane createGridPane(int[] colsPercent, int[] rowsPercent)
    {
        GridPane gridPane = new GridPane();
        
        ColumnConstraints[] colConst = new ColumnConstraints[colsPercent.length];
        for (int i=0;i<colsPercent.length;++i)
        {
            colConst[i] = new ColumnConstraints();
            colConst[i].setPercentWidth(colsPercent[i]);
            colConst[i].setFillWidth(true);
        }
        gridPane.getColumnConstraints().addAll(colConst);
        
        RowConstraints[] rowConst = new RowConstraints[rowsPercent.length];
        for (int i=0;i<rowsPercent.length;++i)
        {
            rowConst[i] = new RowConstraints();
            rowConst[i].setPercentHeight(rowsPercent[i]);
            rowConst[i].setFillHeight(true);
        }
        gridPane.getRowConstraints().addAll(rowConst);
        
        return gridPane;
    }
    
    /**
     * Holds one block's trials in run order, a cursor to the current trial, and the statistics
     * that calcStats fills once the block is done.
     */
    public class BlockInfo
    {
        List<Trial> trials;
        /**
         * accuracyStat is the percentage of trials answered correctly on the first press, and
         * latencyStat is the mean or median in ms, depending on "Latency stat". The arrays hold
         * the same two figures per trial type, indexed 0 to 3.
         */
        public float accuracyStat;
        public long latencyStat;
        public float[] trialAccuracyStat;
        public long[] trialLatencyStat;
        
        /**
         * Starts at 0, and clearTrials leaves it alone. Blocks are regenerated only before their
         * first trial is shown, when it is still 0.
         */
        public int curTrialIdx;
        
        BlockInfo()
        {
            trials = new ArrayList<>();
            accuracyStat = 0.0f;
            latencyStat = 0;
            trialAccuracyStat = new float[4];
            trialLatencyStat = new long[4];
            curTrialIdx = 0;
        }
        
        public void clearTrials()
        {
            trials.clear();
        }
        
        public void putTrial(Trial trial)
        {
            trials.add(trial);
        }
        
        /**
         * Returns null for an index outside the list.
         */
        public Trial getTrial(int idx)
        {
            if (idx >= 0 && idx < trials.size())
            {
                return trials.get(idx);
            }
            return null;
        }
        
        /**
         * Returns the trial at the cursor, or null for an empty block.
         */
        public Trial getCurrentTrial()
        {
            if (curTrialIdx < trials.size())
                return trials.get(curTrialIdx);
            else
                return null;
        }
        
        /**
         * Moves to the next trial and returns it, or returns null at the last trial without
         * moving. With 24 trials and the cursor at 23, the cursor stays on the last trial.
         */
        public Trial nextTrial()
        {
            if (curTrialIdx < trials.size()-1)
            {
                return trials.get(++curTrialIdx);
            }
            else
            {
                return null;
            }
        }

        public int getNumTrails()
        {
            return trials.size();
        }
        
        /**
         * Computes the block and per-type statistics from each trial's first-press correctness and
         * time to correct response. It is called once the last trial of the block has been
         * answered.
         */
        public void calcStats()
        {
            accuracyStat = 0.0f;
            for (int i=0;i<trials.size();++i)
            {
                if (trials.get(i).gotFirstTime)
                    accuracyStat += 100.0f;
            }
            // Example: 20 of 24 trials correct on the first press gives 2000 / 24 ≈ 83.33.
            if (accuracyStat != 0.0f)
                accuracyStat /= trials.size();
            
            int count = 0;
            
            // Median over the latencies below MAX_ACCEPTED_LATENCY. With an even count, the two
            // middle values are averaged with integer division: 500, 700, 800, 900 gives (700 +
            // 800) / 2 = 750, and 500, 501 gives 500.
            if (TallaTia.getData().getOptionString("Latency stat").contains("Median"))
            {
                long[] latencies = new long[trials.size()];
                count = 0;
                for (Trial trial : trials)
                {
                    if (trial.timeToCorrectResponse < MAX_ACCEPTED_LATENCY)
                        latencies[count++] = trial.timeToCorrectResponse;
                }
                // Only the filled slots take part in the median.
                latencies = Arrays.copyOf(latencies, count);
                    
                // sort
                Arrays.sort(latencies);
                if (latencies.length % 2 == 0)
                {
                    // need to average center two values
                    long val1 = latencies[(latencies.length/2)-1];
                    long val2 = latencies[(latencies.length/2)];
                    latencyStat = (val1+val2)/2;
                }
                else
                {
                    // median is just one exact value
                    latencyStat = latencies[(latencies.length/2)];
                }
            }
            else
            {
                // Mean over the same latencies, truncated by long division: 500, 600 and 800 sum
                // to 1900 and give 633.
                latencyStat = 0;
                count = 0;
                for (Trial trial : trials)
                {
                    if (trial.timeToCorrectResponse < MAX_ACCEPTED_LATENCY)
                    {
                        latencyStat += trial.timeToCorrectResponse;
                        ++count;
                    }
                }
                latencyStat /= count;
            }
                
            // per trial-type stats
            for (int i=0;i<4;++i)
            {
                // Excluded types get 0 for both statistics in the else branch below.
                if (allowedTrialTypes[i])
                {
                    trialAccuracyStat[i] = 0;
                    for (Trial trial : trials)
                    {
                        if (trial.trialType == i && trial.gotFirstTime)
                            trialAccuracyStat[i] += 100.0f;
                    }
                    // Divides by the trials per type, which is the block size over numTrialTypes.
                    // In a 24-trial four-type block, 5 correct first presses of one type give 500
                    // / 6 ≈ 83.33.
                    if (trialAccuracyStat[i] != 0)
                        trialAccuracyStat[i] /= trials.size()/numTrialTypes;
                    
                    if (TallaTia.getData().getOptionString("Latency stat").contains("Median"))
                    {
                        // Sized for all trials of the type, then cut down to those under the
                        // latency cap before sorting.
                        long[] latencies = new long[trials.size()/numTrialTypes];
                        count = 0;
                        for (Trial trial : trials)
                        {
                            if (trial.trialType == i && trial.timeToCorrectResponse < MAX_ACCEPTED_LATENCY)
                                latencies[count++] = trial.timeToCorrectResponse;
                        }
                        latencies = Arrays.copyOf(latencies, count);
                        // sort
                        Arrays.sort(latencies);
                        if (count % 2 == 0)
                        {
                            // need to average center two values
                            long val1 = latencies[(count/2)-1];
                            long val2 = latencies[(count/2)];
                            trialLatencyStat[i] = (val1+val2)/2;
                        }
                        else
                        {
                            // median is just one exact value
                            trialLatencyStat[i] = latencies[(count/2)];
                        }
                    }
                    else
                    {
                        trialLatencyStat[i] = 0;
                        count = 0;
                        for (Trial trial : trials)
                        {
                            if (trial.trialType == i && trial.timeToCorrectResponse < MAX_ACCEPTED_LATENCY)
                            {
                                trialLatencyStat[i] += trial.timeToCorrectResponse;
                                ++count;
                            }
                        }
                        trialLatencyStat[i] /= count;
                    }
                }
                else
                {
                    trialAccuracyStat[i] = 0;
                    trialLatencyStat[i] = 0;
                }
                System.out.println("BlockInfo : TT"+i+" acc:"+trialAccuracyStat[i]+", lat:"+trialLatencyStat[i]);
            }
        }
    }
    
    /**
     * A pair of blocks run under alternating rules. progress goes 0, 1, 2 as blocks finish,
     * startingRule sets the first block's rule, and isTest marks the pair as practice or test for
     * feedback and output.
     */
    public class BlockPairInfo
    {
        // block specific data
        BlockInfo firstBlock;
        BlockInfo secondBlock;
        /**
         * Rule of the first block, 0 or 1, taken from selectNewRule.
         */
        int startingRule;
        
        /**
         * 0 while the first block runs, 1 for the second, and 2 after both. At 2,
         * getCurrentBlockInfo returns null and getCurrentRule returns -1.
         */
        public int progress;
        public boolean isTest;
            
        public BlockPairInfo(int rule)
        {
            firstBlock = new BlockInfo();
            secondBlock = new BlockInfo();
            startingRule = rule;
            progress = 0;
            // A new pair is a test pair once no practice pairs are left, so its first block's
            // feedback screen already knows; a training pair keeps its criterion feedback.
            isTest = numPracticeBlockPairs == 0 && !isTrainingIRAP;
        }
        
        public BlockInfo getCurrentBlockInfo()
        {
            if (progress == 0)
            {
                return firstBlock;
            }
            else if (progress == 1)
            {
                return secondBlock;
            }
            else
            {
                return null;
            }
        }
        
        public BlockInfo getBlockInfo(int num)
        {
            if (num == 0)
            {
                return firstBlock;
            }
            else if (num == 1)
            {
                return secondBlock;
            }
            else
            {
                return null;
            }
        }
        
        /**
         * Call exactly once per finished block; each call moves progress on, even when no block is
         * left.
         */
        public BlockInfo nextBlock()
        { 
            ++progress;
            System.out.println("progress: "+progress);
            return getCurrentBlockInfo();
        }          

        /**
         * Practice criterion over both blocks. When "Level" does not hold "Block", every allowed
         * type in both blocks must reach at least minPercentCorrect and stay at or below
         * maxLatency; otherwise the whole-block figures are compared the same way. Example: a
         * minimum of 80% with one type at 66.7% in the second block gives false.
         */
        public boolean areMinimumRequirementsMet(int minPercentCorrect,int maxLatency)
        {
            // if any block max rate criteria not met this is false
            boolean met;
            if (!TallaTia.getData().getOptionString("Level").contains("Block"))
            {
                System.out.println("min req is trial-type");
                met = true;
                for (int i=0;i<4;++i)
                {
                    // calcStats leaves an excluded trial type at 0, so only allowed types count.
                    if (!allowedTrialTypes[i])
                        continue;
                    if (!(this.firstBlock.trialAccuracyStat[i] >= minPercentCorrect) ||
                            !(this.secondBlock.trialAccuracyStat[i] >= minPercentCorrect) ||
                            (this.firstBlock.trialLatencyStat[i] > maxLatency) ||
                            (this.secondBlock.trialLatencyStat[i] > maxLatency))
                    {
                        met = false;
                        break;
                    }
                }
            }
            else
            {
                System.out.println("min req is block");
                met =   (this.firstBlock.accuracyStat >= minPercentCorrect) &&
                        (this.secondBlock.accuracyStat >= minPercentCorrect) &&
                        (this.firstBlock.latencyStat <= maxLatency) &&
                        (this.secondBlock.latencyStat <= maxLatency);
            }
            return met;
        }
        
        /**
         * Training criterion: the same tests as areMinimumRequirementsMet, applied only to the
         * first block, the only block training runs.
         */
        public boolean areMinimumTrainingRequirementsMet(int minPercentCorrect,int maxLatency)
        {
            boolean met;
            if (!TallaTia.getData().getOptionString("Level").contains("Block"))
            {
                System.out.println("min req is trial-type");
                met = true;
                for (int i=0;i<4;++i)
                {
                    if (!allowedTrialTypes[i])
                        continue;
                    if (!(this.firstBlock.trialAccuracyStat[i] >= minPercentCorrect) || (this.firstBlock.trialLatencyStat[i] > maxLatency))
                    {
                        met = false;
                        break;
                    }
                }
            }
            else
            {
                System.out.println("min req is block");
                met =   (this.firstBlock.accuracyStat >= minPercentCorrect) && (this.firstBlock.latencyStat <= maxLatency);
            }
            return met;
        }
        
        /**
         * Alternates the rule across the pair. Starting on Rule B (1), the second block gives (1 +
         * 1) % 2 = 0, which is Rule A.
         */
        public int getCurrentRule()
        {
            if (progress >= 0 && progress < 2)
            {
                return (startingRule+progress)%2;
            }
            else
            {
                return -1;
            }
        }
    }
    
    /**
     * Writes 22 values per trial for every block of every stored pair in order, then the summary
     * and, when enabled, the D scores. Training pairs' second blocks hold no trials, so they add
     * no rows.
     */
    private void addParticipantData()
    {        
        boolean traditional = TallaTia.getData().getOptionString("IRAP type").contains("Traditional");
        
        // The participant's data are cleared before any row is added.
        participant.clearData();
        
        int numTargetsUsed = 1;
        if (TallaTia.getData().getOptionString("Use all targets").contains("Yes"))
        {
            if (TallaTia.getData().getOptionString("IRAP type").contains("Traditional"))
            {
                numTargetsUsed = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1).size();
            }
            else
            {
                numTargetsUsed = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1).size();
            }
        }
        else
        {
            numTargetsUsed = TallaTia.getData().getOptionInt("Used targets");
        }
         
        // The session counted these down, so they are reset to their configured totals. The
        // summary and D-score methods that follow read them to pad slots for pairs that never ran.
        if (TallaTia.getData().getOptionString("Present practice blocks").contains("Yes"))
        {
            numPracticeBlockPairs = TallaTia.getData().getOptionInt("Max num of practice blocks");
        }
        else
        {
            numPracticeBlockPairs = 0;
        }
        if (TallaTia.getData().getOptionString("Present test blocks").contains("Yes"))
        {
            numTestBlockPairs = TallaTia.getData().getOptionInt("Num test block pairs");
        }
        else
        {
            numTestBlockPairs = 0;
        }
        // A training setup stores "No" for both, and its pairs are its training blocks, as in
        // start().
        if (isTrainingIRAP)
            numTestBlockPairs = TallaTia.getData().getOptionInt("Num of training blocks");

        // Configured pair slots in each phase not yet accounted for.
        int pracCount = numPracticeBlockPairs;
        int testCount = numTestBlockPairs;

        System.out.println("BlockPairs - practice: "+pracCount+", test: "+testCount);

        // practiceBlocks stays true until the first test pair is seen; firstTime stays true until
        // startingRule has been taken.
        boolean practiceBlocks = true;
        int blockPairNum = 0;
        boolean firstTime = true;
        int startingRule = RULE_A;
        // blockPairNum restarts at the first test pair, so practice pairs and test pairs are each
        // numbered from 1. startingRule takes the first stored pair's rule and is written at the
        // start of every row.
        for (BlockPairInfo info : blockPairInfoList)
        {
            if (info.isTest && pracCount > 0)
            {
                if (firstTime)
                {
                    startingRule = info.startingRule;
                    firstTime = false;
                }

                // empty practice blocks (skipped)
                while (pracCount > 0)
                {
                    ++blockPairNum;
                    --pracCount;
                }
            }
            if (info.isTest && practiceBlocks)
            {
                blockPairNum = 0;
                practiceBlocks = false;
            }
            if (firstTime)
            {
                startingRule = info.startingRule;
                firstTime = false;
            }
            
            // now processing actual blocks that were done
            String isTestBlockStr = info.isTest ? "1" : "0";
            for (int i=0;i<2;++i)
            {
                // This block's rule, 1-based: a pair starting on Rule B (1) gives "2" for block 0
                // and "1" for block 1.
                String curRule = ""+(((info.startingRule+i)%2)+1);
                BlockInfo blockInfo = info.getBlockInfo(i);
                int numTrials = blockInfo.getNumTrails();
                for (int j=0;j<numTrials;++j)
                {
                    int curTrialType = blockInfo.getTrial(j).trialType;

                    // Row layout: starting rule, test flag, pair number, block rule, trial number
                    // and trial type; then six stimulus columns, the response-order flag, two
                    // index/text pairs for the responses, and five timing and flag columns.
                    participant.addTrialData(""+(startingRule+1));
                    participant.addTrialData(isTestBlockStr);
                    participant.addTrialData(""+(blockPairNum+1));
                    participant.addTrialData(curRule);
                    participant.addTrialData(""+(j+1));
                    participant.addTrialData(""+(curTrialType+1));

                    if (traditional)
                    {
                        int labelType, targetType;
                        if (curTrialType == TRIAL_TYPE_1)
                        {
                            // type 1
                            labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1;
                            targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1;
                        }
                        else if (curTrialType == TRIAL_TYPE_2)
                        {
                            // type 2
                            labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1;
                            targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2;
                        }
                        else if (curTrialType == TRIAL_TYPE_3)
                        {
                            // type 3
                            labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_2;
                            targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1;
                        }
                        else
                        {
                            // type 4
                            labelType = ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_2;
                            targetType = ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2;
                        }

                        String labelText = TallaTia.getData().allStimuli.get(labelType).get(blockInfo.getTrial(j).label);
                        String targetText = TallaTia.getData().allStimuli.get(targetType).get(blockInfo.getTrial(j).target);

                        participant.addTrialData(""+(blockInfo.getTrial(j).label+1));
                        participant.addTrialData(labelText);
                        participant.addTrialData(""+(blockInfo.getTrial(j).target+1));
                        participant.addTrialData(targetText);

                        // The NA fills give traditional and natural rows the same column count.
                        participant.addTrialData("NA");
                        participant.addTrialData("NA");
                    }
                    else
                    {
                        participant.addTrialData("NA");
                        participant.addTrialData("NA");
                        participant.addTrialData("NA");
                        participant.addTrialData("NA");

                        // Natural items come from the list for this trial's type, offset from
                        // STIMULUS_NATURAL_1.
                        String naturalText = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1+curTrialType).get(blockInfo.getTrial(j).natural);
                        participant.addTrialData(""+(blockInfo.getTrial(j).natural+1));
                        participant.addTrialData(naturalText);
                    }    

                    // 1 when RESPONSE_1 was on the left for this trial, 0 when the sides were
                    // swapped.
                    participant.addTrialData(blockInfo.getTrial(j).responseOrderNormal ? "1" : "0");

                    // Both response texts use the trial's single response index, whichever side
                    // each was shown on.
                    String responseText1 = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_RESPONSE_1).get(blockInfo.getTrial(j).response);
                    String responseText2 = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_RESPONSE_2).get(blockInfo.getTrial(j).response);
                    
                    participant.addTrialData(""+(blockInfo.getTrial(j).response+1));
                    participant.addTrialData(responseText1);

                    participant.addTrialData(""+(blockInfo.getTrial(j).response+1));
                    participant.addTrialData(responseText2);
                    participant.addTrialData(""+blockInfo.getTrial(j).timeToFirstResponse);
                    // The error latency is NA when the first press was correct; otherwise it is
                    // the time of the first, wrong press.
                    participant.addTrialData(""+(blockInfo.getTrial(j).gotFirstTime ? "NA" : blockInfo.getTrial(j).timeToFirstResponse));
                    participant.addTrialData(""+blockInfo.getTrial(j).timeToCorrectResponse);
                    participant.addTrialData(""+(blockInfo.getTrial(j).gotFirstTime ? "1" : "0"));
                    // The same exclude flag is repeated on every row.
                    participant.addTrialData(""+(participant.exclude ? "1" : "0"));
                }
            }
            
            // After each pair, its phase's slot counter goes down by one.
            if (!info.isTest)
                --pracCount;
            else
                --testCount;
            ++blockPairNum;
        }
        
        if (testCount > 0)
        {
            if (practiceBlocks)
            {
                blockPairNum = 0;
                practiceBlocks = false;
            }
            if (firstTime)
            {
                startingRule = blockPairInfoList.get(0).startingRule;
                firstTime = false;
            }
            // empty test blocks (skipped)
            while (testCount > 0)
            {
                ++blockPairNum;
                --testCount;
            }
        }
        
        addParticipantSummary();
        
        if (TallaTia.getData().options.get("D-IRAP Scores").contains("Yes"))
        {
            addParticipantDIRAPScores();
            addParticipantSplitHalfDIRAPScores();
        }
    }

    /**
     * Writes an accuracy section and then a latency section, each with columnsPerBlock values for
     * every configured pair slot. Pairs that ran give their values; practice slots skipped by
     * passing early and test slots never reached give NA. Within a pair, the Rule A block's value
     * always comes before the Rule B block's.
     */
    private void addParticipantSummary()
    {
        boolean trialTypeLevel = TallaTia.getData().getOptionString("Level").contains("Trial-type");
        
        // ACCURACY STATS
        int columnsPerBlock = 0;
        // Per pair: two values per allowed type at trial-type level (3 types give 6), or two
        // whole-block values otherwise.
        if (trialTypeLevel)
            columnsPerBlock = numTrialTypes*2;
        else
            columnsPerBlock = 2;
        // When the first test pair is reached with practice slots left, each of those slots is
        // padded with NA.
        int pracCount = numPracticeBlockPairs;
        int testCount = numTestBlockPairs;
        for (BlockPairInfo info : blockPairInfoList)
        {
            if (info.isTest && pracCount > 0)
            {
                // empty practice blocks (skipped)
                while (pracCount > 0)
                {
                    // skip stats for this practice blocks (since they were skipped)
                    for (int i=0;i<columnsPerBlock;++i)
                    {
                        participant.addSummaryData("NA");
                    }
                    --pracCount;
                }
            }
            
            if (trialTypeLevel)
            {
                for (int i=0;i<4;++i)
                {
                    if (allowedTrialTypes[i])
                    {
                        // A pair starting on Rule B ran its Rule A block second, so secondBlock is
                        // written first. Training pairs write NA for the block they never ran, in
                        // that block's rule position.
                        if (info.startingRule == RULE_A)
                        {
                            participant.addSummaryData(""+info.firstBlock.trialAccuracyStat[i]);
                            if (!isTrainingIRAP)
                                participant.addSummaryData(""+info.secondBlock.trialAccuracyStat[i]);
                            else
                                participant.addSummaryData("NA");
                        }
                        else
                        {
                            if (!isTrainingIRAP)
                                participant.addSummaryData(""+info.secondBlock.trialAccuracyStat[i]);
                            else
                                participant.addSummaryData("NA");
                            participant.addSummaryData(""+info.firstBlock.trialAccuracyStat[i]);
                        }
                    }
                }
            }
            
            if (!trialTypeLevel)
            {
                if (info.startingRule == RULE_A)
                {
                    participant.addSummaryData(""+info.firstBlock.accuracyStat);
                    if (!isTrainingIRAP)
                        participant.addSummaryData(""+info.secondBlock.accuracyStat);
                    else
                        participant.addSummaryData("NA");
                }
                else
                {
                    if (!isTrainingIRAP)
                        participant.addSummaryData(""+info.secondBlock.accuracyStat);
                    else
                        participant.addSummaryData("NA");
                    participant.addSummaryData(""+info.firstBlock.accuracyStat);
                }
            }

            if (!info.isTest)
                --pracCount;
            else
                --testCount;
        }
        // Test slots never reached, for example all 3 after failed practice, get columnsPerBlock
        // NAs each.
        if (testCount > 0)
        {
            while (testCount > 0)
            {
                for (int i=0;i<columnsPerBlock;++i)
                    participant.addSummaryData("NA");
                --testCount;
            }
        }
        
        // LATENCY STATS
        pracCount = numPracticeBlockPairs;
        // The latency section repeats the same walk with the counters restored.
        testCount = numTestBlockPairs;
        for (BlockPairInfo info : blockPairInfoList)
        {
            if (info.isTest && pracCount > 0)
            {
                // empty practice blocks (skipped)
                while (pracCount > 0)
                {
                    // skip stats for this practice blocks (since they were skipped)
                    for (int i=0;i<columnsPerBlock;++i)
                    {
                        participant.addSummaryData("NA");
                    }
                    --pracCount;
                }
            }
            
            if (trialTypeLevel)
            {
                for (int i=0;i<4;++i)
                {
                    if (allowedTrialTypes[i])
                    {
                        if (info.startingRule == RULE_A)
                        {
                            participant.addSummaryData(""+info.firstBlock.trialLatencyStat[i]);
                            
                            if (!isTrainingIRAP)
                                participant.addSummaryData(""+info.secondBlock.trialLatencyStat[i]);
                            else
                                participant.addSummaryData("NA");
                        }
                        else
                        {
                            if (!isTrainingIRAP)
                                participant.addSummaryData(""+info.secondBlock.trialLatencyStat[i]);
                            else
                                participant.addSummaryData("NA");
                            participant.addSummaryData(""+info.firstBlock.trialLatencyStat[i]);
                        }
                    }
                }
            }
            
            if (!trialTypeLevel)
            {
                if (info.startingRule == RULE_A)
                {
                    participant.addSummaryData(""+info.firstBlock.latencyStat);
                    if (!isTrainingIRAP)
                        participant.addSummaryData(""+info.secondBlock.latencyStat);
                    else
                        participant.addSummaryData("NA");
                }
                else
                {
                    if (!isTrainingIRAP)
                        participant.addSummaryData(""+info.secondBlock.latencyStat);
                    else
                        participant.addSummaryData("NA");
                    participant.addSummaryData(""+info.firstBlock.latencyStat);
                }
            }

            if (!info.isTest)
                --pracCount;
            else
                --testCount;
        }
        if (testCount > 0)
        {
            while (testCount > 0)
            {
                for (int i=0;i<columnsPerBlock;++i)
                    participant.addSummaryData("NA");
                --testCount;
            }
        }
    }
    /**
     * For each stored pair and allowed type, computes a D score: the difference between the two
     * blocks' mean times to correct response, divided by the standard deviation of all those times
     * pooled, with the sign set so a positive score means Rule B was slower than Rule A. Writes
     * these with NA padding as the summary does, then per-type practice and test scores from
     * pooled pairs, then per-type means of the valid per-pair test scores.
     */
    private void addParticipantDIRAPScores()
    {
        int pracCount = numPracticeBlockPairs;
        int testCount = numTestBlockPairs;

        // Sums and counts of the valid test-pair scores per type, used for the means written last.
        double[] summedTestDScoresPerTrialType = {0,0,0,0};
        int[] countTestDScoresPerTrialType = {0,0,0,0};

        for (BlockPairInfo info : blockPairInfoList)
        {
            if (info.isTest && pracCount > 0)
            {
                // empty practice blocks (skipped)
                while (pracCount > 0)
                {
                    // skip stats for this practice blocks (since they were skipped)
                    for (int i=0;i<numTrialTypes;++i)
                    {
                        participant.addDIRAPScoresData("NA");
                    }
                    --pracCount;
                }
            }
            
            // add D-IRAP score (one per trial-type)
            for (int i=0;i<4;++i)
            {
                if (allowedTrialTypes[i])
                {
                    double sqSum = 0;
                    double sumA = 0;
                    int countA = 0;
                    ArrayList<Double> x = new ArrayList<>();
                    // Every trial of the type counts here, with no latency cap.
                    for (Trial trial : info.firstBlock.trials)
                    {
                         if (trial.trialType == i)
                        {
                            sumA += trial.timeToCorrectResponse;
                            x.add((double)trial.timeToCorrectResponse);
                            ++countA;
                        }
                    }

                    double sumB = 0;
                    int countB = 0;
                    for (Trial trial : info.secondBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            sumB += trial.timeToCorrectResponse;
                            x.add((double)trial.timeToCorrectResponse);
                            ++countB;
                        }
                    }

                    // Means per block, and for both blocks together.
                    double meanA = sumA/countA;
                    double meanB = sumB/countB;
                    double meanAB = (sumA+sumB)/(countA+countB);

                    double sum = 0;
                    int count = 0;
                    for (Double d : x)
                    {
                        sum = sum + (d-meanAB)*(d-meanAB);
                        System.out.println(""+count+" : val="+d+", sq="+(d-meanAB)*(d-meanAB));
                        ++count;
                    }
                    // Sample variance: the squared deviations from the pooled mean, divided by n −
                    // 1, where n is both blocks' trial counts added together.
                    double var = sum/(countA+countB-1);
                    double sd = Math.sqrt(var);
                    // Example: first-block times 1000 and 1200 and second-block times 1400 and
                    // 1600 give means 1100 and 1500 and a pooled mean of 1300. The squared
                    // deviations sum to 200000, so the variance is 200000 / 3 ≈ 66667, sd ≈ 258.2,
                    // and the score is 400 / 258.2 ≈ 1.549.
                    double score = (meanB - meanA)/sd;
                    
                    System.out.println("non inversed score"+score);
                    // Negated for the participants whose pairs selectNewRule starts on Rule B
                    // (e.g. "Rule B First", or "Counter Balance AB" with an even code), since their
                    // first block is Rule B instead of Rule A.
                    if (selectNewRule() == RULE_B)
                    {
                        score = -score;
                        System.out.println("inversed score"+score);
                    }
                    
                    String scoreStr;
                    // The score is written unless the spread is zero or both blocks hold exactly
                    // one trial of the type. Only written test-pair scores enter the per-type
                    // mean.
                    if (sd != 0 && !(countA==1 && countB==1))
                    {
                        scoreStr = String.format("%.3f", score);
                        if (info.isTest)
                        {
                            ++countTestDScoresPerTrialType[i];
                            summedTestDScoresPerTrialType[i] += score;
                        }
                    }
                    else
                    {
                        scoreStr = "NA";
                    }
                    participant.addDIRAPScoresData(scoreStr);
                    
                    System.out.println("D-IRAP:");
                    System.out.println("\tcountA: "+countA);
                    System.out.println("\tcountB: "+countB);
                    System.out.println("\tsumA: "+sumA);
                    System.out.println("\tsumB: "+sumB);
                    System.out.println("\tmeanA: "+meanA);
                    System.out.println("\tmeanB: "+meanB);
                    System.out.println("\tmeanAB: "+meanAB);
                    System.out.println("\tsqSum: "+sqSum);
                    System.out.println("\tvar: "+var);
                    System.out.println("\tsd: "+sd);
                    System.out.println("\tscore: "+score);
                }
            }
            
            if (!info.isTest)
                --pracCount;
            else
                --testCount;
        }

        // Test slots never reached get numTrialTypes NAs each, matching one pair's per-type
        // scores.
        if (testCount > 0)
        {
            while (testCount > 0)
            {
                for (int i=0;i<numTrialTypes;++i)
                {
                    participant.addDIRAPScoresData("NA");
                }
                --testCount;
            }
        }
        
        // Pooled scores: for each allowed type, the first-block times of all practice pairs form A
        // and their second-block times form B. Test pairs are pooled the same way, and the formula
        // above is applied to each pool.
        ArrayList<String> listDscoresPrac = new ArrayList<>();
        ArrayList<String> listDscoresTestRaw = new ArrayList<>();
        
        // gather data for aggregated D_prac and D_test scores
        for (int i=0;i<4;++i)
        {
            if (allowedTrialTypes[i])
            {
                ArrayList<Double> listPrac = new ArrayList<>();
                ArrayList<Double> listTest = new ArrayList<>();
                
                double sumAPrac = 0;
                double sumATest = 0;
                double sumBPrac = 0;
                double sumBTest = 0;
                
                int countAPrac = 0;
                int countATest = 0;
                int countBPrac = 0;
                int countBTest = 0;
                
                // All stored pairs contribute, so with three test pairs the test A pool holds each
                // type's first-block times from all three.
                for (BlockPairInfo info : blockPairInfoList)
                {
                    for (Trial trial : info.firstBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            if (!info.isTest)
                            {
                                sumAPrac += trial.timeToCorrectResponse;
                                listPrac.add((double)trial.timeToCorrectResponse);
                                ++countAPrac;
                            }
                            else
                            {
                                sumATest += trial.timeToCorrectResponse;
                                listTest.add((double)trial.timeToCorrectResponse);
                                ++countATest;
                            }
                        }
                    }
                    for (Trial trial : info.secondBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            if (!info.isTest)
                            {
                                sumBPrac += trial.timeToCorrectResponse;
                                listPrac.add((double)trial.timeToCorrectResponse);
                                ++countBPrac;
                            }
                            else
                            {
                                sumBTest += trial.timeToCorrectResponse;
                                listTest.add((double)trial.timeToCorrectResponse);
                                ++countBTest;
                            }
                        }
                    }
                }
                
                double meanAPrac = sumAPrac/countAPrac;
                double meanBPrac = sumBPrac/countBPrac;
                double meanABPrac = (sumAPrac+sumBPrac)/(countAPrac+countBPrac);

                double meanATest = sumATest/countATest;
                double meanBTest = sumBTest/countBTest;
                double meanABTest = (sumATest+sumBTest)/(countATest+countBTest);
                
                double sumPrac = 0;
                double sumTest = 0;
                int countPrac = 0;
                int countTest = 0;
                for (Double d : listPrac)
                {
                    sumPrac = sumPrac + (d-meanABPrac)*(d-meanABPrac);
                    ++countPrac;
                }
                for (Double d : listTest)
                {
                    sumTest = sumTest + (d-meanABTest)*(d-meanABTest);
                    ++countTest;
                }
                
                double varPrac = sumPrac/(countAPrac+countBPrac-1);
                double varTest = sumTest/(countATest+countBTest-1);
                double sdPrac = Math.sqrt(varPrac);
                double sdTest = Math.sqrt(varTest);
                double scorePrac = (meanBPrac - meanAPrac)/sdPrac;
                double scoreTest = (meanBTest - meanATest)/sdTest;
                
                // Same sign rule as for the per-pair scores.
                if (selectNewRule() == RULE_B)
                {
                    scorePrac = -scorePrac;
                    scoreTest = -scoreTest;
                }
                
                System.out.println("TrialType"+i);
                System.out.println("D-IRAP-Prac:");
                System.out.println("\tcountA: "+countAPrac);
                System.out.println("\tcountB: "+countBPrac);
                System.out.println("\tsumA: "+sumAPrac);
                System.out.println("\tsumB: "+sumBPrac);
                System.out.println("\tmeanA: "+meanAPrac);
                System.out.println("\tmeanB: "+meanBPrac);
                System.out.println("\tmeanAB: "+meanABPrac);
                System.out.println("\tvar: "+varPrac);
                System.out.println("\tsd: "+sdPrac);
                System.out.println("\tscore: "+scorePrac);
                
                System.out.println("D-IRAP-Test:");
                System.out.println("\tcountA: "+countATest);
                System.out.println("\tcountB: "+countBTest);
                System.out.println("\tsumA: "+sumATest);
                System.out.println("\tsumB: "+sumBTest);
                System.out.println("\tmeanA: "+meanATest);
                System.out.println("\tmeanB: "+meanBTest);
                System.out.println("\tmeanAB: "+meanABTest);
                System.out.println("\tvar: "+varTest);
                System.out.println("\tsd: "+sdTest);
                System.out.println("\tscore: "+scoreTest);
                
                String scorePracString;
                // Written as NA under the same spread and count test as the per-pair scores.
                if (sdPrac != 0 && !(countAPrac==1 && countBPrac==1))
                {
                    scorePracString = String.format("%.3f", scorePrac);
                }
                else
                {
                    scorePracString = "NA";
                }
                
                String scoreTestString;
                if (sdTest != 0 && !(countATest==1 && countBTest==1))
                {
                    scoreTestString = String.format("%.3f", scoreTest);
                }
                else
                {
                    scoreTestString = "NA";
                }
                
                listDscoresPrac.add(scorePracString);
                listDscoresTestRaw.add(scoreTestString);
            }
        }
        
        // output aggregated D_prac data
        for (String score : listDscoresPrac)
        {
            participant.addDIRAPScoresData(score);
        }
        
        // output aggregated D_test raw data
        for (String score : listDscoresTestRaw)
        {
            participant.addDIRAPScoresData(score);
        }
        
        // get trial-type D_test scores and aggregrate these into D_test score
        String trialTypeTestMeanString = "";
        // Mean of the per-pair test scores counted above: pair scores 0.4 and 0.6 give "0.500",
        // and a type with no valid score gives NA.
        for (int i = 0;i<4;++i)
        {
            if (allowedTrialTypes[i])
            {           
                if (countTestDScoresPerTrialType[i] > 0)
                {
                    double trialTypeTestMeanDouble = summedTestDScoresPerTrialType[i]/countTestDScoresPerTrialType[i];

                    trialTypeTestMeanString = String.format("%.3f", trialTypeTestMeanDouble);
                }
                else
                {
                    trialTypeTestMeanString = "NA";
                }
                participant.addDIRAPScoresData(trialTypeTestMeanString);
            }
        }
    }
    
    /**
     * Split-half D scores. Within each pair and type, trials in each block alternate by order into
     * an odd half (1st, 3rd, …) and an even half, and a score is computed for each half as in
     * addParticipantDIRAPScores. Per-pair halves go to the odd and even data with NA padding for
     * slots that never ran, followed by the pooled practice and test halves.
     */
    private void addParticipantSplitHalfDIRAPScores()
    {
        int pracCount = numPracticeBlockPairs;
        int testCount = numTestBlockPairs;
        for (BlockPairInfo info : blockPairInfoList)
        {
            if (info.isTest && pracCount > 0)
            {
                // empty practice blocks (skipped)
                while (pracCount > 0)
                {
                    // skip stats for this practice blocks (since they were skipped)
                    for (int i=0;i<numTrialTypes;++i)
                    {
                        participant.addDIRAPScoresOddData("NA");
                        participant.addDIRAPScoresEvenData("NA");
                    }
                    --pracCount;
                }
            }
            
            // add odd and even D-IRAP scores (one pair per trial-type)
            for (int i=0;i<4;++i)
            {
                if (allowedTrialTypes[i])
                {
                    // odd
                    double sqSum = 0;
                    double sumA = 0;
                    int countA = 0;
                    
                    // even
                    double sqSum2 = 0;
                    double sumA2 = 0;
                    int countA2 = 0;
                    
                    // odd_x and even_x pool each half's times from both blocks for that half's
                    // standard deviation.
                    ArrayList<Double> odd_x = new ArrayList<>();
                    ArrayList<Double> even_x = new ArrayList<>();
                    
                    // Example: a type's first-block times 900, 1000 and 1100 put 900 and 1100 in
                    // the odd half and 1000 in the even half.
                    boolean odd = true;
                    for (Trial trial : info.firstBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            if (odd)
                            {
                                sumA += trial.timeToCorrectResponse;
                                odd_x.add((double)trial.timeToCorrectResponse);
                                ++countA;
                            }
                            else
                            {
                                sumA2 += trial.timeToCorrectResponse;
                                even_x.add((double)trial.timeToCorrectResponse);
                                ++countA2;
                            }
                            odd = !odd;
                        }
                    }

                    double sumB = 0;
                    int countB = 0;
                    
                    double sumB2 = 0;
                    int countB2 = 0;
                    
                    // Resetting to odd makes the second block's first trial of the type join the
                    // odd half again.
                    odd = true;
                    for (Trial trial : info.secondBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            if (odd)
                            {
                                sumB += trial.timeToCorrectResponse;
                                odd_x.add((double)trial.timeToCorrectResponse);
                                ++countB;
                            }
                            else
                            {
                                sumB2 += trial.timeToCorrectResponse;
                                even_x.add((double)trial.timeToCorrectResponse);
                                ++countB2;
                            }
                            odd = !odd;
                        }
                    }

                    double meanA = sumA/countA;
                    double meanB = sumB/countB;
                    double meanAB = (sumA+sumB)/(countA+countB);
                    
                    double meanA2 = sumA2/countA2;
                    double meanB2 = sumB2/countB2;
                    double meanAB2 = (sumA2+sumB2)/(countA2+countB2);

                    double sum = 0;
                    int count = 0;
                    for (Double d : odd_x)
                    {
                        sum = sum + (d-meanAB)*(d-meanAB);
                        System.out.println(""+count+" : val="+d+", sq="+(d-meanAB)*(d-meanAB));
                        ++count;
                    }
                    // Each half's variance uses the deviations from that half's pooled mean,
                    // divided by its total count minus one.
                    double var = sum/(countA+countB-1);
                    double sd = Math.sqrt(var);
                    
                    double sum2 = 0;
                    int count2 = 0;
                    for (Double d : even_x)
                    {
                        sum2 = sum2 + (d-meanAB2)*(d-meanAB2);
                        System.out.println(""+count2+" : val="+d+", sq="+(d-meanAB2)*(d-meanAB2));
                        ++count2;
                    }
                    double var2 = sum2/(countA2+countB2-1);
                    double sd2 = Math.sqrt(var2);
                    
                    // Before the sign rule, each half's score is positive when its second-block
                    // mean is larger. Negation then makes a positive score mean Rule B was slower,
                    // as for the full scores.
                    double odd_score = (meanB - meanA)/sd;
                    double even_score = (meanB2 - meanA2)/sd2;
                    
                    if (selectNewRule() == RULE_B)
                    {
                        odd_score = -odd_score;
                        even_score = -even_score;
                    }
                    
                    System.out.println("D-IRAP odd:");
                    System.out.println("\tcountA: "+countA);
                    System.out.println("\tcountB: "+countB);
                    System.out.println("\tsumA: "+sumA);
                    System.out.println("\tsumB: "+sumB);
                    System.out.println("\tmeanA: "+meanA);
                    System.out.println("\tmeanB: "+meanB);
                    System.out.println("\tmeanAB: "+meanAB);
                    System.out.println("\tsqSum: "+sqSum);
                    System.out.println("\tvar: "+var);
                    System.out.println("\tsd: "+sd);
                    System.out.println("\tscore: "+odd_score);
                    
                    System.out.println("D-IRAP even:");
                    System.out.println("\tcountA: "+countA2);
                    System.out.println("\tcountB: "+countB2);
                    System.out.println("\tsumA: "+sumA2);
                    System.out.println("\tsumB: "+sumB2);
                    System.out.println("\tmeanA: "+meanA2);
                    System.out.println("\tmeanB: "+meanB2);
                    System.out.println("\tmeanAB: "+meanAB2);
                    System.out.println("\tsqSum: "+sqSum2);
                    System.out.println("\tvar: "+var2);
                    System.out.println("\tsd: "+sd2);
                    System.out.println("\tscore: "+even_score);
                    
                    // A half's score is written only when each of its blocks gave more than one
                    // trial. A type with 3 trials per block has 2 odd but only 1 even trial in
                    // each block, so its even score is NA.
                    System.out.println("Writing odd/even D-IRAP to Participant structure...");
                    // add to participant structure
                    if (count > 0 && countA > 1 && countB > 1)
                    {
                        participant.addDIRAPScoresOddData(String.format("%.3f", odd_score));
                        System.out.println("odd, wrote: "+String.format("%.3f", odd_score));
                    }
                    else
                    {
                        participant.addDIRAPScoresOddData("NA");
                        System.out.println("odd, wrote: NA");
                    }

                    if (count2 > 0 && countA2 > 1 && countB2 > 1)
                    {
                        participant.addDIRAPScoresEvenData(String.format("%.3f", even_score));
                        System.out.println("even, wrote: "+String.format("%.3f", even_score));
                    }
                    else
                    {
                        participant.addDIRAPScoresEvenData("NA");
                        System.out.println("even, wrote: NA");
                    }
                }
            }
            
            if (!info.isTest)
                --pracCount;
            else
                --testCount;
        }
        
        if (testCount > 0)
        {
            while (testCount > 0)
            {
                for (int i=0;i<numTrialTypes;++i)
                {
                    participant.addDIRAPScoresOddData("NA");
                    participant.addDIRAPScoresEvenData("NA");
                }
                --testCount;
            }
        }
        
        // Pooled halves: for each type, all practice first-block times and second-block times are
        // listed separately, test pairs likewise, and the lists are then split by position.
        ArrayList<String> listDscoresPracOdd = new ArrayList<>();
        ArrayList<String> listDscoresPracEven = new ArrayList<>();
        ArrayList<String> listDscoresTestOdd = new ArrayList<>();
        ArrayList<String> listDscoresTestEven = new ArrayList<>();
        
        // gather data for aggregated D_prac and D_test scores
        for (int i=0;i<4;++i)
        {
            if (allowedTrialTypes[i])
            {
                // Ai and Bi in pairs
                ArrayList<Double> listPracA = new ArrayList<>();
                ArrayList<Double> listPracB = new ArrayList<>();
                ArrayList<Double> listTestA = new ArrayList<>();
                ArrayList<Double> listTestB = new ArrayList<>();
                
                // Ai then Bi splitting into even and odd
                ArrayList<Double> listAPracOdd = new ArrayList<>();
                ArrayList<Double> listBPracOdd = new ArrayList<>();
                ArrayList<Double> listAPracEven = new ArrayList<>();
                ArrayList<Double> listBPracEven = new ArrayList<>();
                ArrayList<Double> listATestOdd = new ArrayList<>();
                ArrayList<Double> listBTestOdd = new ArrayList<>();
                ArrayList<Double> listATestEven = new ArrayList<>();
                ArrayList<Double> listBTestEven = new ArrayList<>();
                
                ArrayList<Double> listPracOdd = new ArrayList<>();
                ArrayList<Double> listPracEven = new ArrayList<>();
                ArrayList<Double> listTestOdd = new ArrayList<>();
                ArrayList<Double> listTestEven = new ArrayList<>();
                
                double sumAPracOdd = 0;
                double sumAPracEven = 0;
                double sumATestOdd = 0;
                double sumATestEven = 0;
                
                double sumBPracOdd = 0;
                double sumBPracEven = 0;
                double sumBTestOdd = 0;
                double sumBTestEven = 0;
                
                int countAPracOdd = 0;
                int countAPracEven = 0;
                int countATestOdd = 0;
                int countATestEven = 0;
                
                int countBPracOdd = 0;
                int countBPracEven = 0;
                int countBTestOdd = 0;
                int countBTestEven = 0;
                
                // The lists keep block order across pairs, first pair first.
                for (BlockPairInfo info : blockPairInfoList)
                {
                    for (Trial trial : info.firstBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            if (!info.isTest)
                            {
                                listPracA.add((double)trial.timeToCorrectResponse);
                            }
                            else
                            {
                                listTestA.add((double)trial.timeToCorrectResponse);
                            }
                        }
                    }
                    for (Trial trial : info.secondBlock.trials)
                    {
                        if (trial.trialType == i)
                        {
                            if (!info.isTest)
                            {
                                listPracB.add((double)trial.timeToCorrectResponse);
                            }
                            else
                            {
                                listTestB.add((double)trial.timeToCorrectResponse);
                            }
                        }
                    }
                }
                
                // Pairs the j-th Rule A latency with the j-th Rule B latency while both lists hold
                // one; a training pair runs no second block, so its B lists stay empty. Even j
                // (0, 2, …) forms the "odd" half, meaning the 1st, 3rd, … trials.
                for (int j=0;j<listPracA.size() && j<listPracB.size();++j)
                {  
                    if (j%2 == 0)
                    {
                        double b_val = listPracB.get(j);
                        double a_val = listPracA.get(j);
                        listAPracOdd.add(a_val);
                        listBPracOdd.add(b_val);
                        sumAPracOdd += a_val;
                        sumBPracOdd += b_val;
                        ++countAPracOdd;
                        ++countBPracOdd;
                    }
                    else
                    {
                        double b_val = listPracB.get(j);
                        double a_val = listPracA.get(j);
                        listAPracEven.add(a_val);
                        listBPracEven.add(b_val);
                        sumAPracEven += a_val;
                        sumBPracEven += b_val;
                        ++countAPracEven;
                        ++countBPracEven;
                    }
                }
                for (int j=0;j<listTestA.size() && j<listTestB.size();++j)
                {  
                    if (j%2 == 0)
                    {
                        double b_val = listTestB.get(j);
                        double a_val = listTestA.get(j);
                        listATestOdd.add(a_val);
                        listBTestOdd.add(b_val);
                        sumATestOdd += a_val;
                        sumBTestOdd += b_val;
                        ++countATestOdd;
                        ++countBTestOdd;
                    }
                    else
                    {
                        double b_val = listTestB.get(j);
                        double a_val = listTestA.get(j);
                        listATestEven.add(a_val);
                        listBTestEven.add(b_val);
                        sumATestEven += a_val;
                        sumBTestEven += b_val;
                        ++countATestEven;
                        ++countBTestEven;
                    }
                }
                
                // Means per half and side. The A and B halves are filled in pairs, so their counts
                // are always equal.
                double meanAPracOdd = sumAPracOdd/countAPracOdd;
                double meanAPracEven = sumAPracEven/countAPracEven;
                
                double meanBPracOdd = sumBPracOdd/countBPracOdd;
                double meanBPracEven = sumBPracEven/countBPracEven;
                
                double meanABPracOdd = (sumAPracOdd+sumBPracOdd)/(countAPracOdd+countBPracOdd);
                double meanABPracEven = (sumAPracEven+sumBPracEven)/(countAPracEven+countBPracEven);

                double meanATestOdd = sumATestOdd/countATestOdd;
                double meanATestEven = sumATestEven/countATestEven;
                
                double meanBTestOdd = sumBTestOdd/countBTestOdd;
                double meanBTestEven = sumBTestEven/countBTestEven;
                
                double meanABTestOdd = (sumATestOdd+sumBTestOdd)/(countATestOdd+countBTestOdd);
                double meanABTestEven = (sumATestEven+sumBTestEven)/(countATestEven+countBTestEven);
                
                double sumPracOdd = 0;
                double sumPracEven = 0;
                double sumTestOdd = 0;
                double sumTestEven = 0;
                
                // Each half's pooled list joins its A and B values, so the standard deviation
                // covers both sides.
                listPracOdd.addAll(listAPracOdd);
                listPracOdd.addAll(listBPracOdd);
                
                listPracEven.addAll(listAPracEven);
                listPracEven.addAll(listBPracEven);
                
                listTestOdd.addAll(listATestOdd);
                listTestOdd.addAll(listBTestOdd);
                
                listTestEven.addAll(listATestEven);
                listTestEven.addAll(listBTestEven);

                for (Double d : listPracOdd)
                {
                    sumPracOdd = sumPracOdd + (d-meanABPracOdd)*(d-meanABPracOdd);
                }
                for (Double d : listPracEven)
                {
                    sumPracEven = sumPracEven + (d-meanABPracEven)*(d-meanABPracEven);
                }
                for (Double d : listTestOdd)
                {
                    sumTestOdd = sumTestOdd + (d-meanABTestOdd)*(d-meanABTestOdd);
                }
                for (Double d : listTestEven)
                {
                    sumTestEven = sumTestEven + (d-meanABTestEven)*(d-meanABTestEven);
                }
                
                // Sample variance with n − 1 over both sides of the half.
                double varPracOdd = sumPracOdd/(countAPracOdd+countBPracOdd-1);
                double varPracEven = sumPracEven/(countAPracEven+countBPracEven-1);
                
                double varTestOdd = sumTestOdd/(countATestOdd+countBTestOdd-1);
                double varTestEven = sumTestEven/(countATestEven+countBTestEven-1);
                
                double sdPracOdd = Math.sqrt(varPracOdd);
                double sdPracEven = Math.sqrt(varPracEven);
                
                double sdTestOdd = Math.sqrt(varTestOdd);
                double sdTestEven = Math.sqrt(varTestEven);
                
                // Score per half, positive when the B mean is larger, before the sign rule below.
                double scorePracOdd = (meanBPracOdd - meanAPracOdd)/sdPracOdd;
                double scorePracEven = (meanBPracEven - meanAPracEven)/sdPracEven;
                
                double scoreTestOdd = (meanBTestOdd - meanATestOdd)/sdTestOdd;
                double scoreTestEven = (meanBTestEven - meanATestEven)/sdTestEven;
                
                if (selectNewRule() == RULE_B)
                {
                    scorePracOdd = -scorePracOdd;
                    scorePracEven = -scorePracEven;
                    
                    scoreTestOdd = -scoreTestOdd;
                    scoreTestEven = -scoreTestEven;
                }
                
                // Same NA rule as for the pooled full scores.
                String scorePracStringOdd;
                if (sdPracOdd != 0 && !(countAPracOdd==1 && countBPracOdd==1))
                {
                    scorePracStringOdd = String.format("%.3f", scorePracOdd);
                }
                else
                {
                    scorePracStringOdd = "NA";
                }
                
                String scoreTestStringOdd;
                if (sdTestOdd != 0 && !(countATestOdd==1 && countBTestOdd==1))
                {
                    scoreTestStringOdd = String.format("%.3f", scoreTestOdd);
                }
                else
                {
                    scoreTestStringOdd = "NA";
                }
                
                String scorePracStringEven;
                if (sdPracEven != 0 && !(countAPracEven==1 && countBPracEven==1))
                {
                    scorePracStringEven = String.format("%.3f", scorePracEven);
                }
                else
                {
                    scorePracStringEven = "NA";
                }
                
                String scoreTestStringEven;
                if (sdTestEven != 0 && !(countATestEven==1 && countBTestEven==1))
                {
                    scoreTestStringEven = String.format("%.3f", scoreTestEven);
                }
                else
                {
                    scoreTestStringEven = "NA";
                }
                
                listDscoresPracOdd.add(scorePracStringOdd);
                listDscoresPracEven.add(scorePracStringEven);
                
                listDscoresTestOdd.add(scoreTestStringOdd);
                listDscoresTestEven.add(scoreTestStringEven);
            }
        }
        
        // The odd data receive the practice odd scores and then the test odd scores; the even data
        // receive the practice even scores and then the test even scores.
        System.out.println("D_prac_odd : "+listDscoresPracOdd.toString());
        System.out.println("D_prac_even: "+listDscoresPracEven.toString());
        System.out.println("D_test_odd: "+listDscoresTestOdd.toString());
        System.out.println("D_test_even: "+listDscoresTestEven.toString());
        
        // output for aggregated D_prac and D_test (raw) data
        for (String score : listDscoresPracOdd)
            participant.addDIRAPScoresOddData(score);
        for (String score : listDscoresTestOdd)
            participant.addDIRAPScoresOddData(score);
        for (String score : listDscoresPracEven)
            participant.addDIRAPScoresEvenData(score);
        for (String score : listDscoresTestEven)
            participant.addDIRAPScoresEvenData(score);
    }
    
    /**
     * One trial: its type, its stimulus indices, and the measured response. Traditional trials use
     * label and target, natural trials use natural, and response indexes both response lists.
     */
    public class Trial
    {
        public int trialType;
        public int label;
        public int target;
        public int natural;
        public int response;
        
        /**
         * Response measures filled by calcStats. responseOrderNormal is set by handleKey after
         * each response, so the row records the sides the trial was shown with.
         */
        public boolean gotFirstTime = false;
        public boolean responseOrderNormal = true;
        public long timeToFirstResponse = 0;
        public long timeToCorrectResponse = 0;

        /**
         * Set by setStartTime when the trial is shown; calcStats measures from it.
         */
        private long startTime;
        /**
         * Makes the first-response fields write-once.
         */
        public boolean statsSet = false;
        
        public void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }
        
        /**
         * Example: start at 1000, a wrong press at 1800 and a correct press at 2300 give
         * gotFirstTime false, timeToFirstResponse 800 and timeToCorrectResponse 1300.
         */
        public void calcStats(boolean correct, long time)
        {
            if (!statsSet)
            {
                gotFirstTime = correct;
                timeToFirstResponse = time-startTime;
                statsSet = true;
            }
            if (correct)
                timeToCorrectResponse = time-startTime;
        }
    }
    
    /**
     * Marks the participant excluded when more than 10% of the trials in pairs marked as test have
     * a time to the correct response under TRIAL_EXCLUDE_LATENCY_CRITERIA_TIME ms; training pairs
     * are marked as test too. Example: 5 fast trials out of 48 is 10.4% and excludes, while 4 is
     * 8.3% and does not. With no such trials, 0/0 is NaN and the comparison leaves exclude false.
     */
    private void calculateParticipantStats()
    {
        float numTrials = 0;
        float numBadTrials = 0;
        for (BlockPairInfo info : blockPairInfoList)
        {
            if (info.isTest)
            {
                for (int i=0;i<2;++i)
                {
                    BlockInfo blockInfo = info.getBlockInfo(i);
                    for (int j=0;j<blockInfo.getNumTrails();++j)
                    {
                        if (blockInfo.getTrial(j).timeToCorrectResponse < TRIAL_EXCLUDE_LATENCY_CRITERIA_TIME)
                            ++numBadTrials;
                        ++numTrials;
                    }
                }                
            }
        }
        float percentage = numBadTrials/numTrials*100.0f;
        participant.exclude = percentage>10.0f;
    }
    
    /**
     * Copies the URL, replacing each '#' with the participant code; "a#b" with code 42 gives
     * "a42b".
     */
    private String formatUrlForPost(String url)
    {
        String result = "";
        for (int i=0;i<url.length();++i)
        {
            if (url.charAt(i) != '#')
                result+=url.charAt(i);
            else
                result+=participant.code;
        }
        return result;
    }
}
