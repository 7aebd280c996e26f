package tallatia;

import coms.ExperimentSetupData;
import coms.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

/**
 * This class controls behaviour of the main IRAP setup GUI
 */
public class FXMLDocumentController implements Initializable {
    
    //
    //  Properties to control display of image files in setup 
    //
    private final int IMAGE_THUMB_WIDTH = 100;  //!< width to display full-size images at (scaled to this size)
    private final int IMAGE_THUMB_HEIGHT = 100; //!< height to display full-size images at (scaled to this size)
    /**
     * Also copied unchanged into the stimuli data by updateStimuliData for image columns.
     */
    private final String NULL_IMAGE_PATH = "[null]";    //!< placeholder path for an image slot with no image

    /**
     * Set only by restoreOptionData; while it is true, updateTotalTrialsLabel does nothing.
     */
    private boolean blockUpdates = false;
    
    /**
     * Set in updateNumParticipantsLabel: true once the data holds at least one participant.
     */
    private boolean lockSetupEdits = false;         //!< flag to prevent any editing to experiment setup
                                                    //!< logic for this in checkSaveLock()
    private String END_SESSION_URL_DEFAULT = " "; //!< default url to set at end of session
    
    //******************************************************************
    // RUN TAB CONTROLS
    //******************************************************************
    //
    // Run tab
    //
    private @FXML FlowPane runFlowPane;
    private @FXML ImageView irapLogoImageView;
    
    private @FXML Label implicitTextField;
    
    private @FXML TextField fileTextField;  //!< name of file loaded
    
    private @FXML Button newFileButton;     //!< button to create a new experiment setup
    private @FXML Button loadFileButton;    //!< open an existing experiment file
    private @FXML Button saveFileButton;    //!< save experiment file
    private @FXML Button saveAsFileButton;  //!< save as a new experiment file
    
    private @FXML TextField localDataFolderTextField;   //!< directory to store data
    
    private @FXML Button testSessionButton; //!< opens the experiment launcher dialog
    
    //******************************************************************
    // TAB PANE CONTROLS
    //******************************************************************
    //
    // Tabpane and tabs
    //
    private @FXML TabPane tabPane;              //!< entire tabpane
    private @FXML Tab runTab;                   //!< run tab
    private @FXML Tab stimuliTab;               //!< stimuli tab
    private @FXML Tab optionsTab;               //!< options tab
    private @FXML Tab dataProcessingTab;        //!< data processing tab
    private @FXML Tab localisationTab;          //!< localisation tab
    
    //******************************************************************
    // STIMULI TAB CONTROLS
    //******************************************************************
    //
    // Radio buttons selecting IRAP type
    //
    private @FXML RadioButton irapTypeTraditionalRadioButton;   // IRAP type: traditional
    private @FXML RadioButton irapTypeNatLangRadioButton;       // IRAP type: natural language
    private final ToggleGroup irapTypeGroup = new ToggleGroup();// (one selection from this group)
    //
    // Preview stimuli buttons
    //
    private @FXML Button previewDataStimuli;    // preview button
    
    private @FXML TextField numParticipantsTextField;   //!< number of participants
    private @FXML TextField lockedTextField;     //!< Status: Locked or Unlocked
    //
    // Set the initial conditions for the stimuli sliding pane
    //
    // ...the amount to 'push' items which are not visible
    private final int PANE_OFF_SCREEN_X = -612;
    // Setup the initial drag positions of the split pane dividers
    private @FXML SplitPane stimuliSplitPane;
    /**
     * These are the divider fractions of the stimuli split pane; the divider listeners set them
     * back after any drag.
     */
    private final double stimuliSplitPaneDividerPosition0 = 0.1071;
    private final double stimuliSplitPaneDividerPosition1 = 0.6714;
    // The anchor panes which control the l/r switching of stimuli
    private @FXML AnchorPane stimuliTopAnchorPane;
    private @FXML AnchorPane stimuliMiddleAnchorPane;
    private @FXML AnchorPane stimuliBottomAnchorPane;
    //****
    //
    // Traditional IRAP stimuli (Label, Target, Response)
    //
    // Accordion for collapsable panes of traditional IRAP stimuli (Label, Target, Response)
    private @FXML Accordion traditionalStimulusAccordion;
    //
    // Panel for 'Label' column elements
    private @FXML TitledPane labelPane;                     //!< 'Label' title pane
    private @FXML ScrollPane labelScrollPane;               //!< scrollpane which contains the VBox below
    private @FXML RadioButton labelFormatTextRadioButton;   //!< choose text or images
    private @FXML RadioButton labelFormatImagesRadioButton; //!< 
    private final ToggleGroup labelFormatGroup = new ToggleGroup(); //!< only allow one selection at a time
    private @FXML VBox label1VBox;                         //!< column of labels (left column)
    private @FXML VBox label2VBox;                         //!< column of labels (right column)
    private @FXML Button labelAddButton;                    //!< Button to add a label row
    private @FXML Button labelRemoveButton;                 //!< Button to remove a label row
    //
    // Panel for 'Target' column elements
    private @FXML TitledPane targetPane;                    //!< 'Target' title pane
    private @FXML ScrollPane targetScrollPane;              //!< scrollpane which contains the VBox below
    private @FXML RadioButton targetFormatTextRadioButton;  //!< choose text or images
    private @FXML RadioButton targetFormatImagesRadioButton; //!< 
    private final ToggleGroup targetFormatGroup = new ToggleGroup();//!< only allow one selection at a time
    private @FXML VBox target1VBox;                         //!< column of targets (left column)
    private @FXML VBox target2VBox;                         //!< column of targets (right column)
    private @FXML Button targetAddButton;                   //!< Button to add a target row
    private @FXML Button targetRemoveButton;                //!< Button to remove a target row
    //****
    //
    // Natural-language IRAP stimuli (Trial-Type 1-4)
    //
    // Underlying pane for all of the trial type elements
    private @FXML Pane naturalPane;    
    // Scroll panes for each of the trial types
    private @FXML ScrollPane naturalTrialType1ScrollPane;           //!< Trial Type 1
    private @FXML ScrollPane naturalTrialType2ScrollPane;           //!< Trial Type 2
    private @FXML ScrollPane naturalTrialType3ScrollPane;           //!< Trial Type 3
    private @FXML ScrollPane naturalTrialType4ScrollPane;           //!< Trial Type 4
    // Radio button group to select type of stimuli
    private @FXML RadioButton naturalFormatTextRadioButton;         //!< choose text or images
    private @FXML RadioButton naturalFormatImagesRadioButton;       //!< 
    private final ToggleGroup naturalFormatGroup = new ToggleGroup();//!< only allow one selection at a time
    // Buttons to add/remove stimuli
    private @FXML Button naturalAddButton;                          //!< Button to add a trial-type row
    private @FXML Button naturalRemoveButton;                       //!< Button to remove a trial-type row
    // Accordion structure of trial types
    private @FXML Accordion naturalStimulusAccordion;               //!< the accordion structure containing the trial type panels below
    // Trial type panel
    private @FXML TitledPane trialType1TitledPane;                  //!< (one pane)
    private @FXML TitledPane trialType2TitledPane;                  //!<
    private @FXML TitledPane trialType3TitledPane;                  //!<
    private @FXML TitledPane trialType4TitledPane;                  //!<
    // panels which hold the stimuli
    private @FXML VBox trialType1VBox;                         //!< column of trial type 1
    private @FXML VBox trialType2VBox;                         //!< column of trial type 2
    private @FXML VBox trialType3VBox;                         //!< column of trial type 3
    private @FXML VBox trialType4VBox;                         //!< column of trial type 4
    //
    //****
    //
    // Elements shared for all stimuli panels
    //
    //
    // Panel for target response VBox variables
    private @FXML ScrollPane responseScrollPane;            //!< scrollpane which contains the VBox below
    private @FXML RadioButton responseFormatTextRadioButton;  //!< choose text or images
    private @FXML RadioButton responseFormatImagesRadioButton; //!< 
    private final ToggleGroup responseFormatGroup = new ToggleGroup();//!< only allow one selection at a time
    private @FXML VBox response1VBox;                         //!< column of responses (left column)
    private @FXML VBox response2VBox;                         //!< column of responses (right column)
    private @FXML Button responseAddButton;                 //!< Button to add a response row
    private @FXML Button responseRemoveButton;              //!< Button to remove a response row
    
    //******************************************************************
    // OPTIONS TAB CONTROLS
    //******************************************************************
    //
    // Accordion structure to contain options
    private @FXML Accordion optionsAccordion;
    //
    // IRAP rules options
    //
    private @FXML TitledPane optionsRulesPane;  //!< IRAP rules options
    // Rule sequence
    private @FXML RadioButton ruleOrderRuleAFirstRadioButton;       //!< Rule A is taught first
    private @FXML RadioButton ruleOrderRuleBFirstRadioButton;       //!< Rule B is taught first
    private @FXML RadioButton ruleOrderCounterBalABRadioButton;     //!< Rule A is counter-balanced with rule B
    private final ToggleGroup ruleSequenceGroup = new ToggleGroup();//!< only allow one selection at a time
    // Rules A and B
    private @FXML TextField ruleATextField;         //!< rule name: A
    private @FXML TextField ruleBTextField;         //!< rule name: B
    private @FXML CheckBox colouredRulesCheckBox;   //!< use colours to distinguish rules A and B
    // Response options
    private @FXML Button leftResponseButton;        //!< button to click, press left response key to switch
    private @FXML Button rightResponseButton;       //!< button to click, press right response key to switch
    private @FXML TextField leftResponseTextField;  //!< current key binding for left responses
    private @FXML TextField rightResponseTextField; //!< current key binding for right responses
    //****
    //
    // Interval mastery criteria options/definitions
    //
    private @FXML TitledPane optionsMasteryCriteriaPane; //!< mastery criteria i.e. when to move to next level of task
    // Level
    private @FXML RadioButton blockLevelRadioButton;    //!< IRAP responses presented in blocks
    private @FXML RadioButton trialTypeLevelRadioButton; //!< trial types as mastery targets
    private final ToggleGroup levelGroup = new ToggleGroup();   //!< only allow one selection at a time
    // Accuracy
    private @FXML TextField minPercentCorrectTextField;  //!< percent correct for each block before next block
    // Latency
    private @FXML TextField maxLatencyTextField;    //!< max latency per block before next block
    private @FXML RadioButton statMedianLatRadioButton; //!< Use median latency
    private @FXML RadioButton statMeanLatRadioButton;   //!< Use mean latency
    private final ToggleGroup latStatGroup = new ToggleGroup(); //!< only allow one selection at a time
    
    //****
    //
    // Description of IRAP rules
    //
    private @FXML VBox measurementIRAPRulesVBox;    //!< description and rules of measurement IRAP
    private @FXML VBox trainingIRAPRulesVBox;       //!< description and rules of training IRAP
    // Mandatory rule for training blocks
    private @FXML RadioButton trainingRuleARadioButton;         //!< rule A mandated training IRAP
    private @FXML RadioButton trainingRuleBRadioButton;         //!< rule B mandated training IRAP
    private @FXML RadioButton trainingRuleBalancedRadioButton;  //!< rules counterbalanced in training IRAP
    private final ToggleGroup trainingRulesGroup = new ToggleGroup();   //!< only allow one selection at a time
    //****
    //
    // IRAP block options
    //
    private @FXML TitledPane optionsBlocksPane; //!< IRAP block options
    // Presentation of blocks (Practice/Test)
    private @FXML CheckBox presentPracticeBlocksCheckBox;   //!< present practice blocks
    private @FXML Label maxNumPairsPracticeBlocksLabel;     //!< ...and their maximum length
    private @FXML TextField maxNumPairsPracticeBlocksTextField;
    private @FXML CheckBox presentTestBlocksCheckBox;       //!< present test blocks
    private @FXML Label numTestBlockPairsLabel;             //!< ...and enumerate them
    private @FXML TextField numTestBlockPairsTextField;
    private @FXML TextField intertrialWaitTextField;        //!< waiting period between trials
    
    //****
    //
    // IRAP measurement block options
    //
    private @FXML RadioButton measurementIRAPRadioButton;   //!< present a measurement IRAP
    private @FXML VBox measurementIRAPVbox;                 //!< vbox containing contents, for variable disabling
    //****
    //
    // IRAP training block options
    //
    private @FXML RadioButton trainingIRAPRadioButton;      //!< present a training IRAP
    private final ToggleGroup IRAPTrainingMeasurementGroup = new ToggleGroup(); //!< only allow one selection at a time
    private @FXML Label numTrainingBlocksLabel;
    private @FXML TextField numTrainingBlocksTextField;     //!< number of training blocks which the participant must complete
    //
    // Total number of trials
    //
    private @FXML TextField totalTrialsTextField;
    
    //****
    //
    // Attributes of stimuli (used on presentation)
    //
    private @FXML TitledPane optionsStimuli;                //!< stimuli attributes pane
    // Trial types to present or omit
    private @FXML RadioButton allTrialTypesRadioButton;     //!< present all trial types
    private @FXML RadioButton someTrialTypesRadioButton;    //!< omit some trial types
    private final ToggleGroup trialTypesGroup = new ToggleGroup();  //!< only allow one selection at a time
    private @FXML RadioButton trialType1RadioButton; //!< exclude trial-type 1 option
    private @FXML RadioButton trialType2RadioButton; //!< exclude trial-type 2 option
    private @FXML RadioButton trialType3RadioButton; //!< exclude trial-type 3 option
    private @FXML RadioButton trialType4RadioButton; //!< exclude trial-type 4 option
    private final ToggleGroup excludeTrialTypeGroup = new ToggleGroup(); //!< only allow one selection at a time
    // Target stimuli to present or omit
    private @FXML RadioButton targetsUsedAllRadioButton;    //!< use all targets
    private @FXML RadioButton targetsUsedSomeRadioButton;   //!< use some of the targets
    private final ToggleGroup targetsUsedGroup = new ToggleGroup();     //!< only allow one selection at a time
    private @FXML TextField targetsUsedTextField;           //!< enter number of targets to use
    private ChangeListener targetsUsedChangeListener;       //!< stored so it can be replaced when the target count changes
    //****
    //
    // Configure block options
    //
    //
    // Location (of 2) response options on screen
    //
    private @FXML RadioButton responseFixedRadioButton;     //!< fixed response option location on screen (i.e. left/right)
    private @FXML RadioButton responseRandomisedRadioButton; //!< response option location varies left/right
    private final ToggleGroup responseGroup = new ToggleGroup();    //!< only allow one selection at a time
    //
    // IRAP stimuli pairing system (standard/locking)
    //
    private @FXML RadioButton pairingStandardRadioButton;   //!< standard pairing of response-trial type for IRAP block
    private @FXML RadioButton pairingLockingRadioButton;    //!< a randomisation system which locks individual stimuli to be
                                                            //!< consistently presented on the same side of the IRAP block
    private final ToggleGroup pairingSystemGroup = new ToggleGroup();   //!< only allow one selection at a time
    private @FXML Label lockingMessageLabel;                 //!< info to user about why locking option not available     
    //
    // Maximum number of times same trial type can be repeated successively
    //
    private @FXML RadioButton trialTypeRepetition0;         //!< no repetitions
    private @FXML RadioButton trialTypeRepetition1;         //!< allow one repeat of trial type
    private @FXML RadioButton trialTypeRepetition2;         //!< allow two repeats of trial type
    private @FXML RadioButton trialTypeRepetition3;         //!< allow three repeats of trial type
    private @FXML RadioButton trialTypeRepetitionUnl;       //!< no restriction
    private final ToggleGroup trialTypeRepetitionGroup = new ToggleGroup(); //!< only allow one selection at a time
    //
    //****
    //
    // Feedback
    //
    private @FXML TitledPane optionsFeedback;                   //!< feedback pane
    private @FXML CheckBox feedbackDelayCheckBox;               //!< feedback delay message (True/False)
    private @FXML Label feedbackMessageLabel;                   //!< (label)
    private @FXML TextField feedbackMessageTextField;           //!< delay message
    private @FXML CheckBox latencyFeedbackCheckBox;             //!< present latency feedback (True/False)
    //****
    //
    // Accurate feedback
    //
    private @FXML CheckBox accuracyFeedbackCheckBox;            //!< present accuracy feedback (True/False)
    private @FXML CheckBox incorrectFeedbackCheckBox;           //!< feedback on incorrect response
    private @FXML RadioButton incorrectMessageRadioButton;      //!< select message for incorrect response feedback
    private @FXML RadioButton incorrectImageRadioButton;        //!< select image for incorrect response feedback
    private final ToggleGroup incorrectFeedbackGroup = new ToggleGroup();   //!< only allow one selection at a time
    private @FXML TextField incorrectMessageText;               //!< specific feedback message
    private @FXML CheckBox correctFeedbackCheckBox;             //!< feedback on correct response
    private @FXML RadioButton correctMessageRadioButton;        //!< select message for correct response feedback
    private @FXML RadioButton correctImageRadioButton;          //!< select image for correct response feedback
    private final ToggleGroup correctFeedbackGroup = new ToggleGroup(); //!< only allow one selection at a time
    private @FXML TextField correctMessageText;                 //!< specific feedback message
    private @FXML TextField correctFeedbackDuration;            //!< duration for which feedback is presented for correct response
    private @FXML Label correctDurationLabel;                   //!< enable/disable
    private @FXML VBox correctVBox;                             //!< container for correct feedback image
    private @FXML VBox incorrectVBox;                           //!< container for incorrect feedback image
    //****
    //
    // End of session
    //
    private @FXML TitledPane optionsSession;                    //!< options describing end of session
    private @FXML RadioButton endSessionMsgRadioButton;         //!< end session stays on device and shows msg
    private @FXML TextField endSessionMsgTextField;             //!< end session message
    private @FXML RadioButton endSessionURLRadioButton;         //!< end session redirects to URL
    private @FXML TextField endSessionURLTextField;         //!< end session redirect URL
    private final ToggleGroup endSessionGroup = new ToggleGroup();  //!< only allow one end state selection at a time
    //****
    //
    // D-IRAP scores on measurement IRAP
    //
    private @FXML CheckBox dIRAPScoresCheckBox; //!< present d-IRAP scores at end of measurement IRAP
    
    //****
    //
    // Miscellaneous displays/support variables
    //
    //
    // Info images
    //
    private @FXML ImageView experimentSettingsImageView; //!< amplify experiment settings image
    private @FXML ImageView irapTypeInfoImageView;       //!< amplify IRAP type image
    private @FXML ImageView labelImagesInfoImageView;    //!< amplify Label images info
    private @FXML ImageView targetImagesInfoImageView;   //!< amplify Target images info
    private @FXML ImageView naturalImagesInfoImageView;  //!< amplify Trial-type images info
    private @FXML ImageView responseImagesInfoImageView; //!< amplify response options images info
    private @FXML ImageView counterBalABInfoImageView;   //!< amplify rule-sequence counter balance info
    private @FXML ImageView ruleAInfoImageView;          //!< amplify rule-a info
    private @FXML ImageView ruleBInfoImageView;          //!< amplify rule-b info
    private @FXML ImageView colouredRulesInfoImageView;  //!< amplify coloured rules info
    private @FXML ImageView levelInfoImageView;          //!< amplify level info
    private @FXML ImageView latencyInfoImageView;        //!< amplify latency info
    private @FXML ImageView maxNumPracBlocksInfoImageView; //!< amplify max # practice blocks info
    private @FXML ImageView presentTheFollowingInfoImageView; //!< amplify present the following info
    private @FXML ImageView allTargetsInfoImageView; //!< amplify use all targets info
    private @FXML ImageView customStimuliPairingInfoImageView; //!< amplify stimuli pairing info
    private @FXML ImageView responseFixedInfoImageView; //!< amplify response options (fixed) info
    private @FXML ImageView responseRandomInfoImageView; //!< amplify response options (random) info
    private @FXML ImageView stimuliPairingStandardInfoImageView; //!< amplify stimuli pairing (standard) info
    private @FXML ImageView ltrLockingInfoImageView; //!< amplify stimuli pairing (locking) info
    private @FXML ImageView notFirstPairInfoImageView; //!< amplify not first pair info    
    private @FXML ImageView sendToURLInfoImageView;    //!< amplify send to URL image
    private @FXML ImageView dIRAPScoresImageView;      //!< amplify D-IRAP scores info
    
    //
    // For document header tooltip line length
    //
    private int TOOL_TIP_LINE_LEN = 60; //!< approx number of chars per line to display in tool tip
    
    //****
    //
    // Localisation tab controls
    //
    private @FXML ImageView resetLocalisationFieldsImageView; //!< amplify localisation settings image
    private @FXML ImageView feedbackFieldImageView; //!< amplify localisation settings image
    private @FXML ImageView ftpPostImageView; //!< amplify localisation settings image
    //
    // Popup dialog
    //
    private PopOver popOver = null;
    
    //
    // GUI items
    //
    private @FXML Button resetLocalisationButton; //!< button to trigger restoration of default text
    
    //
    // Fields used to provide localised text which is not pulled from the rule fields
    //
    private @FXML TextField localisedText1; //!< saving data indicator
    private @FXML TextField localisedText2; //!< "Press space to continue"
    private @FXML TextField localisedText3; //!< "The previously correct and incorrect answers have now been reversed."
    private @FXML TextField localisedText4; //!< instructional text
    private @FXML TextField localisedText5; //!< instructional text
    private @FXML TextField localisedText6; //!< feedback on last block results
    private @FXML TextField localisedText7; //!< feedback on last block results
    private @FXML TextField localisedText8; //!< feedback on last block results
    private @FXML TextField localisedText9; //!< feedback on last block results
    private @FXML TextField localisedText10; //!< welcome instructions
    private @FXML TextField localisedText11; //!< welcome instructions
    private @FXML TextField localisedText12; //!< welcome instructions
    private @FXML TextField localisedText13; //!< welcome instructions iii
    private @FXML TextField localisedText14; //!< welcome instructions iv
    private @FXML TextField localisedText15; //!< welcome instructions v
    private @FXML TextField localisedText16; //!< welcome instructions vi
    private @FXML TextField localisedText17; //!< welcome instructions vii
    
    /**
     * One chooser serves all dialogs. Each use resets its filters and title, while the initial
     * folder and file name carry over between uses.
     */
    final FileChooser fileChooser = new FileChooser();
    
    //
    // One VBox list through which we can figure out which stimuli panel another element belongs to
    //
    List<VBox> stimulusVBoxes = new ArrayList<VBox>();
    List<GridPane> stimulusImagesGridPanes = new ArrayList<GridPane>();
    // Image paths for each of the 10 stimuli VBoxes
    ArrayList[] imagePaths = new ArrayList[10];
    // Feedback image paths: [0] incorrect response, [1] correct response
    ArrayList<String> feedbackImagePaths = new ArrayList<String>(Arrays.asList("none", "none"));
        
    /**
     * Also stops the format listeners from rebuilding the columns. Callers set it around
     * programmatic loads and saves and clear it afterwards.
     */
    private boolean disableFormatRadioGroupBehaviour = false; //!< turn off the radiogroup format listeners (prevents query
                                                    //!< to user jumping in during program operation which does not
                                                    //!< require this dialog)
    
    //****************************************************************
    //
    // Functions
    //
    //****************************************************************
    //
    // restoreDefaultUISettings()
    //
    private void restoreDefaultUISettings() {
        // As in restoreOptionData: the listeners would copy half-reset columns into the data
        // (e.g. an image grid read under a text toggle) before resetStimuli rebuilds them.
        blockUpdates = true;
        //
        // Set all the fields to default values of program
        //
        // Run tab
        fileTextField.setText("[no file]");
        // "..." means no folder yet. updateOptionData copies it to "Local Path", and the image
        // buttons refuse to open a chooser while it is "...".
        localDataFolderTextField.setText("...");
        //
        // Set things back to default IRAP settings
        //
        this.irapTypeGroup.getToggles().get(this.irapTypeGroup.getToggles().indexOf(this.irapTypeTraditionalRadioButton)).setSelected(true);    // IRAP type: traditional
        
        this.labelFormatGroup.getToggles().get(this.labelFormatGroup.getToggles().indexOf(this.labelFormatTextRadioButton)).setSelected(true); // Labels: text
        this.targetFormatGroup.getToggles().get(this.targetFormatGroup.getToggles().indexOf(this.targetFormatTextRadioButton)).setSelected(true); // Targets: text
        this.naturalFormatGroup.getToggles().get(this.naturalFormatGroup.getToggles().indexOf(this.naturalFormatTextRadioButton)).setSelected(true); // Trial-Types: text
        this.responseFormatGroup.getToggles().get(this.responseFormatGroup.getToggles().indexOf(this.responseFormatTextRadioButton)).setSelected(true); // Responses: text

        this.ruleSequenceGroup.getToggles().get(this.ruleSequenceGroup.getToggles().indexOf(this.ruleOrderCounterBalABRadioButton)).setSelected(true); // Rule sequence: counter-balanced
        // A single space stands for an empty rule name; the focus listeners show it as empty while
        // editing and put it back when the field is left empty.
        this.ruleATextField.setText(" ");
        this.ruleBTextField.setText(" ");
        this.colouredRulesCheckBox.setSelected(true);
        this.levelGroup.getToggles().get(this.levelGroup.getToggles().indexOf(this.blockLevelRadioButton)).setSelected(true); // level: block
        this.minPercentCorrectTextField.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_MIN_PERCENT_CORRECT]);
        this.maxLatencyTextField.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_MAX_LATENCY]);
        this.latStatGroup.getToggles().get(this.latStatGroup.getToggles().indexOf(this.statMedianLatRadioButton)).setSelected(true); // Use median latency statistic
        this.presentPracticeBlocksCheckBox.setSelected(true); // present practice blocks: true
        this.maxNumPairsPracticeBlocksTextField.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_MAX_PRAC_BLOCK_PAIRS]);
        this.presentTestBlocksCheckBox.setSelected(true); // present test blocks: true
        this.numTestBlockPairsTextField.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_NUM_TEST_BLOCK_PAIRS]);
        this.intertrialWaitTextField.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_INTERTRIAL_WAIT_PERIOD]);
        this.trialTypesGroup.getToggles().get(this.trialTypesGroup.getToggles().indexOf(this.allTrialTypesRadioButton)).setSelected(true); // present all trial types: true
        this.excludeTrialTypeGroup.getToggles().get(this.excludeTrialTypeGroup.getToggles().indexOf(this.trialType1RadioButton)).setSelected(true); // exclude trial type 1: true
        this.trialTypeRepetitionGroup.getToggles().get(this.trialTypeRepetitionGroup.getToggles().indexOf(this.trialTypeRepetition0)).setSelected(true); // trial type repetition 0: true
        this.numTrainingBlocksTextField.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_NUM_TRAINING_BLOCKS]);
        this.targetsUsedGroup.getToggles().get(this.targetsUsedGroup.getToggles().indexOf(this.targetsUsedAllRadioButton)).setSelected(true); // use all targets: true
        this.responseGroup.getToggles().get(this.responseGroup.getToggles().indexOf(this.responseFixedRadioButton)).setSelected(true); // response options: fixed
        this.pairingSystemGroup.getToggles().get(this.pairingSystemGroup.getToggles().indexOf(this.pairingStandardRadioButton)).setSelected(true); // pairing: standard
        leftResponseTextField.setText("D");
        rightResponseTextField.setText("K");
        leftResponseButton.setText("Click to set left response key");
        rightResponseButton.setText("Click to set right response key");
        // If this changes the box, the accuracy listener resets the correct and incorrect boxes;
        // the explicit settings that follow decide the final state.
        accuracyFeedbackCheckBox.setSelected(true);
        correctFeedbackCheckBox.setSelected(false);
                        this.correctFeedbackGroup.getToggles().get(this.correctFeedbackGroup.getToggles().indexOf(this.correctMessageRadioButton)).setSelected(true); // correct response feedback: message
                        correctMessageText.setText("");
        incorrectFeedbackCheckBox.setSelected(true);
                        this.incorrectFeedbackGroup.getToggles().get(this.incorrectFeedbackGroup.getToggles().indexOf(this.incorrectMessageRadioButton)).setSelected(true); // incorrect response feedback: message
                        incorrectMessageText.setText("X");
        correctFeedbackDuration.setText(""+ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_CORRECT_DURATION]);
        // This value, not the empty string set above, is what the field holds after the reset.
        correctMessageText.setText("Right!");
        // This value, not the FIELD_NUM_TRAINING_BLOCKS default set above, is what the field holds
        // after the reset.
        numTrainingBlocksTextField.setText("3");

        // Only the feedback image grids are removed here; feedbackImagePaths keeps its entries.
        this.incorrectVBox.getChildren().clear(); // reset feedback image stimuli
        this.correctVBox.getChildren().clear(); // reset feedback image stimuli

        this.IRAPTrainingMeasurementGroup.getToggles().get(this.IRAPTrainingMeasurementGroup.getToggles().indexOf(this.measurementIRAPRadioButton)).setSelected(true); // IRAP type: measurement
        this.trainingRulesGroup.getToggles().get(this.trainingRulesGroup.getToggles().indexOf(this.trainingRuleARadioButton)).setSelected(true);     // training rule: rule A
                
        this.feedbackDelayCheckBox.setSelected(true);
        this.feedbackMessageTextField.setText("!");
        this.endSessionGroup.getToggles().get(this.endSessionGroup.getToggles().indexOf(this.endSessionMsgRadioButton)).setSelected(true); // end session; message
        endSessionMsgTextField.setText("Task complete - please alert the researcher.");
        this.endSessionURLTextField.setText(this.END_SESSION_URL_DEFAULT);

        // Rebuilds every stimulus column with one starting element each, according to the data
        // model's format numbers, after emptying imagePaths.
        this.resetStimuli(true);
        blockUpdates = false;
        updateTotalTrialsLabel();
}

    /**
     * Wires up every control and relies on TallaTia.getStage() being available. Order matters:
     * stimulusVBoxes before the format behaviours, imagePaths before updateStimuliData, and
     * updateOptionData last.
     */
    @Override
public void initialize(URL url, ResourceBundle rb) {
    
    TallaTia.getStage().setResizable(false);
    
    // Include any required behaviour when closing the app
        TallaTia.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
            // Hides any open PopOver with no fade when the main window is asked to close.
            public void handle(WindowEvent we) {
                System.out.println("Closing stage");
                if (popOver != null) {
                    System.out.println("popOver present, hiding and removing");
                    popOver.hide(Duration.millis(0)); 
                    popOver=null;
                }
            }
        });  
    
    //
    // Add clickable link to the website
    //
    implicitTextField.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            // prompt user before opening site
            Dialogs dialog = Dialogs.create()
                .owner(null)
                .title("Open website")
                .masthead(null)
                .message("Visit research-site.example?")
                .actions(Dialog.Actions.NO, Dialog.Actions.YES);
            Action response = dialog.showConfirm();
            // The chosen action is checked by its text; only an action whose text contains "Yes"
            // opens the site.
            if (response.textProperty().getValue().contains("Yes")) {
                try {
                    Utils.openURL("http://research-site.example"); // open site in browser
                } catch (Exception ex) {
                    Dialogs.create()
                    .owner(null)
                    .title("Error")
                    .masthead(null)
                    .message("Couldn't open web browser")
                    .showError();
                }
            }
        }
    });

    
    //
    // Setup action for changing left/right keys
    //
    leftResponseButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            // Only one key binding can be pending at a time. The scene has a single key-typed
            // handler, so clicking the other button replaces this one.
            leftResponseButton.setText("Press left response key...");
            rightResponseButton.setText("Click to set right response key");
            // set a one-time use key listener until a letter is selected
            TallaTia.getStage().getScene().setOnKeyTyped(new EventHandler<KeyEvent>() {
                @Override
                public void handle(final KeyEvent event) {
                    // Non-letter keys are ignored and leave the handler installed, so the prompt
                    // stays until a letter is typed. The letter is stored in upper case.
                    if (event.getCharacter().length() == 1) {
                        // only letters can be bound as response keys
                        if (Character.isLetter(event.getCharacter().charAt(0))) {
                            // set text field to hold value
                            leftResponseTextField.setText(event.getCharacter().toUpperCase());
                            // update button label
                            leftResponseButton.setText("Click to set left response key");
                            // remove the listener for keys
                            TallaTia.getStage().getScene().setOnKeyTyped(null);
                            // Removing the handler first makes the binding one-shot; focus then
                            // moves off the button.
                            leftResponseButton.getParent().requestFocus();
                            // prevent react to key press
                            event.consume();
                        }
                    }
                } 
            });
        }
    });
    rightResponseButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            leftResponseButton.setText("Click to set left response key");
            rightResponseButton.setText("Press right response key...");
            // set a one-time use key listener until a letter is selected
            TallaTia.getStage().getScene().setOnKeyTyped(new EventHandler<KeyEvent>() {
                @Override
                public void handle(final KeyEvent event) {
                    if (event.getCharacter().length() == 1) {
                        // only letters can be bound as response keys
                        if (Character.isLetter(event.getCharacter().charAt(0))) {
                            // set text field to hold value
                            rightResponseTextField.setText(event.getCharacter().toUpperCase());
                            // update button label
                            rightResponseButton.setText("Click to set right response key");
                            // remove the listener for keys 
                            TallaTia.getStage().getScene().setOnKeyTyped(null);
                            rightResponseButton.getParent().requestFocus();
                            // prevent react to key press
                            event.consume();
                        }
                    }
                } 
            });
        }
    });
    
    // The data folder field is cleaned of tabs and newlines when it loses focus.
    this.addOptionUpdateBehaviourOnly(this.localDataFolderTextField);
    
    //
    // New file action (handle button)
    //
    newFileButton.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            
            // The chooser is shared with the other handlers, so its filters and title are reset on
            // every use.
            fileChooser.getExtensionFilters().clear();
            fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("TXT files (tab delimited)", "*.txt"));
    
            fileChooser.setTitle("New IRAP file");          
            
            // Only an existing directory is used as the start folder.
            if (TallaTia.getData().getOptionString("Local Path") != null)  {
                File file = new File(TallaTia.getData().getOptionString("Local Path"));
                if (file.isDirectory()) {
                    fileChooser.setInitialDirectory(file);
                }
            }
            
            // default file name
            fileChooser.setInitialFileName("Untitled.txt");
            
            // A cancelled dialog also reaches the error branch below.
            File file = fileChooser.showSaveDialog(TallaTia.getStage());
            if (file != null) {
                // stop urgent dialog being triggered
                disableFormatRadioGroupBehaviour = true;
                
                System.out.println("save new file: " + file.getAbsolutePath());
                // Order matters: clear the data, reset the GUI to defaults, then set the file name
                // and folder. Done the other way, the reset would put "..." back into the folder
                // field.
                TallaTia.getData().clear(); // flush any data already existing
                restoreDefaultUISettings(); // restore default settings (including empty stimuli lists)
                
                fileTextField.setText(file.getName());
                localDataFolderTextField.setText(file.getParent());
                
                // Copies the fresh GUI state, including the new folder as "Local Path", into the
                // data before the forced save.
                updateStimuliData(); // ensure data-model is up to date with any loaded images
                updateOptionData();
                
                TallaTia.getData().save(file,true); // force-save
                updateNumParticipantsLabel();
                
                // re-enable dialog
                disableFormatRadioGroupBehaviour = false;
            }    
            else {
                System.out.println("save file: [NULL]");
                Dialogs.create()
                .owner(null)
                .title("Error")
                .masthead(null)
                .message("Couldn't create new file")
                .showError();
            }
        }
    });
    
    //
    // Load file action (handle button)
    //
    loadFileButton.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            
            fileChooser.getExtensionFilters().clear();
            fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("TXT files (tab delimited)", "*.txt"));
            
            System.out.println("Before load, imagePaths have:");
            for (int i=0;i<10;i++) {
                System.out.println("[" + i +"] " + imagePaths[i].size() + " images");
            }
            
            fileChooser.setTitle("Open IRAP file");          
            
            if (TallaTia.getData().getOptionString("Local Path") != null)  {
                File file = new File(TallaTia.getData().getOptionString("Local Path"));
                if (file.isDirectory()) {
                    fileChooser.setInitialDirectory(file);
                }
            }
            
            File file = fileChooser.showOpenDialog(TallaTia.getStage());
            if (file != null) {
                // stop urgent dialog being triggered
                disableFormatRadioGroupBehaviour = true;
                
                System.out.println("open file: " + file.getAbsolutePath());
                fileTextField.setText(file.getName());
                int result = TallaTia.getData().load(file);
                
                if (result == ExperimentSetupData.LOAD_FILE_NO_ERROR) {
                    TallaTia.getData().display();
                    // Rebuilds the GUI from the loaded data; disableFormatRadioGroupBehaviour is
                    // set so the format toggles change without prompts.
                    restoreOptionData();
                    updateNumParticipantsLabel();
                    updateTotalTrialsLabel();
                    
                    // re-enable dialog
                    disableFormatRadioGroupBehaviour = false;
                } else {
                    // re-enable dialog
                    disableFormatRadioGroupBehaviour = false;
                    // drop the rejected file's participants, so the count and the lock follow the data
                    TallaTia.getData().clearParticipants();
                    updateNumParticipantsLabel();
                    String message = "Couldn't load file, ";
                    if (result == ExperimentSetupData.LOAD_FILE_ERROR_UNKNOWN) { message += "unknown error"; }
                    else if (result == ExperimentSetupData.LOAD_FILE_ERROR_NO_FILE) { message += "file could not be found or does not exist"; }
                    else if (result == ExperimentSetupData.LOAD_FILE_ERROR_BAD_FORMAT) { message += "file is not an IRAP TXT file"; }
                    else if (result == ExperimentSetupData.LOAD_FILE_ERROR_OLD_VERSION) { message += "IRAP file version is < 3.0"; }
                    
                    Dialogs.create()
                    .owner(null)
                    .title("Error")
                    .masthead(null)
                    .message(message)
                    .showError();
                }
            }    
            else
                System.out.println("open file: [NULL]");
            System.out.println("After load, imagePaths have:");
            for (int i=0;i<10;i++) {
                System.out.println("[" + i +"] " + imagePaths[i].size() + " images");
            }
        }
    });
    
    //
    // Save file action (handle button)
    //
    saveFileButton.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            
            // Once participant data exists, a save is allowed only when the settings equal those
            // on file; otherwise checkSaveLock offers the alternatives.
            if (checkSaveLock())
                saveFile();
        }});
    
    //
    // Save as... file action (handle button)
    //
    saveAsFileButton.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            
            // Goes to saveAsNewFile directly, without checkSaveLock, because the copy drops
            // participant data.
            saveAsNewFile(true);
        }});
    
    //
    // Test session button
    //
    testSessionButton.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            
            // containsData is the test for a file that has been opened or saved; the comparison
            // below needs that file's path.
            if (TallaTia.getData().containsData()) {
                //
                // ensure any changes to setup are saved before proceeding
                //
                updateStimuliData();
                updateOptionData();
                
                // Compares the GUI state, just copied into the data, with a fresh load of the
                // file, so unsaved edits block the launch.
                ExperimentSetupData data = TallaTia.getData();
                ExperimentSetupData fileData = new ExperimentSetupData();
                fileData.load(new File(data.getFilePath()));
                
                if (!data.isTheSame(fileData)) {
                    Dialogs.create()
                    .owner(null)
                    .title("Error")
                    .masthead(null)
                    .message("Changes have been made to the experiment settings. Please save file before launching experiment using \"Save\" or \"Save As...\"")
                    .showError();
                    // Returns without launching; nothing is saved here.
                    return;
                }
                
                launchExperiment();
            }
            else {
                    Dialogs.create()
                    .owner(null)
                    .title("Error")
                    .masthead(null)
                    .message("No file loaded or initial save not completed!")
                    .showError();   
                }
        }
    });
    
    //
    // Split panel controls
    //
    // - these keep the dividers fixed at their positions
    //
    stimuliSplitPane.getDividers().get(0).positionProperty().addListener(new ChangeListener() {
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            // Pins divider 0 in place. Setting the same position again raises no further change
            // event, so the listener does not loop.
            stimuliSplitPane.getDividers().get(0).setPosition(stimuliSplitPaneDividerPosition0);
        }
    });
    
    stimuliSplitPane.getDividers().get(1).positionProperty().addListener(new ChangeListener() {
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            // Pins divider 1 in the same way.
            stimuliSplitPane.getDividers().get(1).setPosition(stimuliSplitPaneDividerPosition1);
        }
    });

    //
    // Scroll panes for local panels
    //
    this.labelScrollPane.setFitToWidth(true);
    this.targetScrollPane.setFitToWidth(true);
    this.naturalTrialType1ScrollPane.setFitToWidth(true);
    this.naturalTrialType2ScrollPane.setFitToWidth(true);
    this.naturalTrialType3ScrollPane.setFitToWidth(true);
    this.naturalTrialType4ScrollPane.setFitToWidth(true);
    this.responseScrollPane.setFitToWidth(true);
    
    //
    // IRAP type radio button selections
    //
    this.irapTypeTraditionalRadioButton.setToggleGroup(this.irapTypeGroup);
    this.irapTypeNatLangRadioButton.setToggleGroup(this.irapTypeGroup);
    this.irapTypeGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
        @Override
        public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
            VBox vBox = null;           
            if (new_toggle == irapTypeTraditionalRadioButton) {
                // Traditional shows the accordion, and its targets-used maximum comes from the
                // first target column; natural language uses the first trial-type column.
                animateStiumliPaneChange(naturalPane, traditionalStimulusAccordion);
                vBox = target1VBox;
            } else {
                animateStiumliPaneChange(traditionalStimulusAccordion, naturalPane);
                vBox = trialType1VBox;
            }
            // The targets-used cap is refreshed before total trials are recounted, because the
            // count reads that field.
            if (vBox != null) updateTargetsUsedTextField(vBox);
            updateTotalTrialsLabel();
	}	
    });
    
    //
    // Preview data stimuli
    //
    previewDataStimuli.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            // Syncs the GUI into the data model so it holds the current edits when the preview
            // opens.
            updateStimuliData();
            updateOptionData();
            openStimuliPreview();
        }});
    
    //
    // Group all the VBoxes for panels for stimuli
    //
    this.stimulusVBoxes.addAll(Arrays.asList(this.label1VBox, this.label2VBox, this.target1VBox, this.target2VBox, this.trialType1VBox, this.trialType2VBox, this.trialType3VBox, this.trialType4VBox, this.response1VBox, this.response2VBox));
    
    //
    // Setup Label format behaviour
    //
    // Set expanded pane to 'Label' on load
    this.traditionalStimulusAccordion.setExpandedPane(this.labelPane);
    // The stimulus VBoxes must already be in stimulusVBoxes here, because the format behaviour
    // below names its first text fields by their position in that list. The list order (label 1-2,
    // target 1-2, trial-type 1-4, response 1-2) is the index shared by imagePaths, allStimuli and
    // the format numbers.
    this.labelFormatTextRadioButton.setToggleGroup(this.labelFormatGroup);
    this.labelFormatImagesRadioButton.setToggleGroup(this.labelFormatGroup);
    this.addFormatRadioGroupBehaviour(this.labelFormatGroup, this.labelFormatTextRadioButton, new Pane[]{this.label1VBox,this.label2VBox}, false);
    this.addExpansionBahaviour(this.labelAddButton, this.labelRemoveButton, this.labelFormatGroup, this.labelFormatTextRadioButton, new Pane[]{this.label1VBox,this.label2VBox}, false);
    //
    // Setup Target format behaviour
    //
    this.targetFormatTextRadioButton.setToggleGroup(this.targetFormatGroup);
    this.targetFormatImagesRadioButton.setToggleGroup(this.targetFormatGroup);
    this.addFormatRadioGroupBehaviour(this.targetFormatGroup, this.targetFormatTextRadioButton, new Pane[]{this.target1VBox,this.target2VBox}, false);
    this.addExpansionBahaviour(this.targetAddButton, this.targetRemoveButton, this.targetFormatGroup, this.targetFormatTextRadioButton, new Pane[]{this.target1VBox,this.target2VBox}, false);
    //
    // Setup Natural Language format behaviour
    //
    this.naturalStimulusAccordion.setExpandedPane(this.trialType1TitledPane);
    this.naturalFormatTextRadioButton.setToggleGroup(this.naturalFormatGroup);
    this.naturalFormatImagesRadioButton.setToggleGroup(this.naturalFormatGroup);
    this.addFormatRadioGroupBehaviour(this.naturalFormatGroup, this.naturalFormatTextRadioButton, new Pane[]{this.trialType1VBox,this.trialType2VBox,this.trialType3VBox,this.trialType4VBox}, true);
    this.addExpansionBahaviour(this.naturalAddButton, this.naturalRemoveButton, this.naturalFormatGroup, this.naturalFormatTextRadioButton, new Pane[]{this.trialType1VBox,this.trialType2VBox,this.trialType3VBox,this.trialType4VBox}, true);
    //
    // Setup Response format behaviour
    //
    this.responseFormatTextRadioButton.setToggleGroup(this.responseFormatGroup);
    this.responseFormatImagesRadioButton.setToggleGroup(this.responseFormatGroup);
    this.addFormatRadioGroupBehaviour(this.responseFormatGroup, this.responseFormatTextRadioButton, new Pane[]{this.response1VBox,this.response2VBox}, false);
    this.addExpansionBahaviour(this.responseAddButton, this.responseRemoveButton, this.responseFormatGroup, this.responseFormatTextRadioButton, new Pane[]{this.response1VBox,this.response2VBox}, false);

    //
    // Initialise image path lists
    //
    for (int i=0;i<10;i++) {
        this.imagePaths[i] = new ArrayList<String>();
    }
    
    //
    // Initial viewing settings
    //
    this.updateStimuliData(); // reinitialise stimuli data structures (text and images)
    
    //
    // Initial state of options panes, etc
    //
    // Show the blocks option pane
    this.optionsAccordion.setExpandedPane(optionsBlocksPane);
    //
    // Setup rule sequence behaviour
    //
    this.ruleOrderRuleAFirstRadioButton.setToggleGroup(this.ruleSequenceGroup);
    this.ruleOrderRuleBFirstRadioButton.setToggleGroup(this.ruleSequenceGroup);
    this.ruleOrderCounterBalABRadioButton.setToggleGroup(this.ruleSequenceGroup);
    this.addOptionUpdateBehaviourOnly(this.ruleSequenceGroup);
    this.addOptionUpdateBehaviourOnly(this.ruleATextField);
    this.addOptionUpdateBehaviourOnly(this.ruleBTextField);
    // Shows the single-space placeholder as empty while editing and restores it when the field is
    // left empty.
    this.ruleATextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
            if (!newPropertyValue)
            {
                if (ruleATextField.getText().isEmpty()) {
                    ruleATextField.setText(" ");
                }
            } else {
                // empty it on focus if that's what it is...
                if (ruleATextField.getText().equals(" ")) {
                    ruleATextField.setText("");
                }
            }
        }
    });
    this.ruleBTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
            if (!newPropertyValue)
            {
                if (ruleBTextField.getText().isEmpty()) {
                    ruleBTextField.setText(" ");
                }
            } else {
                // empty it on focus if that's what it is...
                if (ruleBTextField.getText().equals(" ")) {
                    ruleBTextField.setText("");
                }
            }
        }
    });
    //
    // Setup training rule behaviour
    //
    this.trainingRuleARadioButton.setToggleGroup(this.trainingRulesGroup);
    this.trainingRuleBRadioButton.setToggleGroup(this.trainingRulesGroup);
    this.trainingRuleBalancedRadioButton.setToggleGroup(this.trainingRulesGroup);
    //
    // Setup level/mastery behaviour
    //
    this.blockLevelRadioButton.setToggleGroup(this.levelGroup);
    this.trialTypeLevelRadioButton.setToggleGroup(this.levelGroup);
    this.addTextFieldNumberValidation(this.minPercentCorrectTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_MIN_PERCENT_CORRECT], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_MIN_PERCENT_CORRECT],
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_MIN_PERCENT_CORRECT]);
    this.addTextFieldNumberValidation(this.maxLatencyTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_MAX_LATENCY], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_MAX_LATENCY], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_MAX_LATENCY]);
    this.statMedianLatRadioButton.setToggleGroup(this.latStatGroup);
    this.statMeanLatRadioButton.setToggleGroup(this.latStatGroup);
    //
    // Setup block options listener
    //
    this.presentPracticeBlocksCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                // Practice and test blocks cannot both be off. Unchecking one while the other is
                // off checks it again, which re-enters this listener with true.
                if (new_val) {
                    maxNumPairsPracticeBlocksLabel.setDisable(false);
                    maxNumPairsPracticeBlocksTextField.setDisable(false);
                }
                else {
                    if (!presentTestBlocksCheckBox.isSelected()) {
                        presentPracticeBlocksCheckBox.setSelected(true);
                        //Info
                        if (TallaTia.getData().getOptionString("Training IRAP").contains("No")) {
                            // The message appears only for a measurement setup, judged from the
                            // data model's "Training IRAP" option as last written by
                            // updateOptionData, not from the radio buttons.
                            Dialogs dialog = Dialogs.create().owner(null).title("Information").masthead(null).message("Either practice or test blocks must be active to create valid measurement IRAP");
                            dialog.showInformation();
                            return;
                        }
                    }
                    else { 
                        maxNumPairsPracticeBlocksLabel.setDisable(true);
                        maxNumPairsPracticeBlocksTextField.setDisable(true);
                    }
                }
            }
    });
    this.addTextFieldNumberValidation(this.maxNumPairsPracticeBlocksTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_MAX_PRAC_BLOCK_PAIRS], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_MAX_PRAC_BLOCK_PAIRS], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_MAX_PRAC_BLOCK_PAIRS]);
    this.presentTestBlocksCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                if (new_val) {
                    numTestBlockPairsLabel.setDisable(false);
                    numTestBlockPairsTextField.setDisable(false);
                }
                else {
                    // Same rule as the practice-block listener above.
                    if (!presentPracticeBlocksCheckBox.isSelected()) {
                        presentTestBlocksCheckBox.setSelected(true);
                        //Info
                        if (TallaTia.getData().getOptionString("Training IRAP").contains("No")) {
                            Dialogs dialog = Dialogs.create().owner(null).title("Information").masthead(null).message("Either practice or test blocks must be active to create valid measurement IRAP");
                            dialog.showInformation();
                            return;
                        }
                    }
                    else {
                        numTestBlockPairsLabel.setDisable(true);
                        numTestBlockPairsTextField.setDisable(true);
                    }
                }
            }
    });
    this.addTextFieldNumberValidation(this.numTestBlockPairsTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_NUM_TEST_BLOCK_PAIRS], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_NUM_TEST_BLOCK_PAIRS], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_NUM_TEST_BLOCK_PAIRS]);
    this.addTextFieldNumberValidation(this.intertrialWaitTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_INTERTRIAL_WAIT_PERIOD], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_INTERTRIAL_WAIT_PERIOD], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_INTERTRIAL_WAIT_PERIOD]);
    //
    // IRAP measurement/training behaviour
    //
    this.measurementIRAPRadioButton.setToggleGroup(this.IRAPTrainingMeasurementGroup);
    this.trainingIRAPRadioButton.setToggleGroup(this.IRAPTrainingMeasurementGroup);
    this.IRAPTrainingMeasurementGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
        @Override
        public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
            // Training mode disables the measurement-only controls and forces D-IRAP scores off;
            // measurement mode forces them on.
            if (IRAPTrainingMeasurementGroup.getSelectedToggle() == measurementIRAPRadioButton) {
                numTrainingBlocksLabel.setDisable(true);
                numTrainingBlocksTextField.setDisable(true);
                
                measurementIRAPVbox.setDisable(false);    
                    
                trainingIRAPRulesVBox.setDisable(true);
                measurementIRAPRulesVBox.setDisable(false);    
                
                dIRAPScoresCheckBox.setDisable(false);
                dIRAPScoresCheckBox.setSelected(true); // make sure d-irap is selected by default
            }
            else {
                numTrainingBlocksLabel.setDisable(false);
                numTrainingBlocksTextField.setDisable(false);
                
                measurementIRAPVbox.setDisable(true);
                
                trainingIRAPRulesVBox.setDisable(false);
                measurementIRAPRulesVBox.setDisable(true);    

                dIRAPScoresCheckBox.setDisable(true);
                dIRAPScoresCheckBox.setSelected(false); // d-irap scores not used for training IRAP

            }
        }
    });
    
    this.addTextFieldNumberValidation(this.numTrainingBlocksTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_NUM_TRAINING_BLOCKS], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_NUM_TRAINING_BLOCKS], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_NUM_TRAINING_BLOCKS]);
    //
    // Stimuli trial type selection behaviour
    //
    this.allTrialTypesRadioButton.setToggleGroup(this.trialTypesGroup);
    this.someTrialTypesRadioButton.setToggleGroup(this.trialTypesGroup);
    this.trialTypesGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
        @Override
        public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
            // The four exclude buttons are editable only when some trial types are omitted.
            if (trialTypesGroup.getSelectedToggle() != allTrialTypesRadioButton) {
                trialType1RadioButton.setDisable(false);
                trialType2RadioButton.setDisable(false);
                trialType3RadioButton.setDisable(false);
                trialType4RadioButton.setDisable(false);
            }
            else {
                trialType1RadioButton.setDisable(true);
                trialType2RadioButton.setDisable(true);
                trialType3RadioButton.setDisable(true);
                trialType4RadioButton.setDisable(true);
            }
            updateTotalTrialsLabel();
        }
    });
    // restoreOptionData selects the stored exclude value minus one, so "1" is index 0; keep this
    // registration order.
    this.trialType1RadioButton.setToggleGroup(this.excludeTrialTypeGroup);
    this.trialType2RadioButton.setToggleGroup(this.excludeTrialTypeGroup);
    this.trialType3RadioButton.setToggleGroup(this.excludeTrialTypeGroup);
    this.trialType4RadioButton.setToggleGroup(this.excludeTrialTypeGroup);

    // Registration order fixes the toggle indexes 0-4 that restoreOptionData uses for "0"-"3" and
    // "Unlimited".
    this.trialTypeRepetition0.setToggleGroup(this.trialTypeRepetitionGroup);
    this.trialTypeRepetition1.setToggleGroup(this.trialTypeRepetitionGroup);
    this.trialTypeRepetition2.setToggleGroup(this.trialTypeRepetitionGroup);
    this.trialTypeRepetition3.setToggleGroup(this.trialTypeRepetitionGroup);
    this.trialTypeRepetitionUnl.setToggleGroup(this.trialTypeRepetitionGroup);
    
    this.correctMessageRadioButton.setToggleGroup(correctFeedbackGroup);    
    this.correctImageRadioButton.setToggleGroup(correctFeedbackGroup);    
    this.incorrectMessageRadioButton.setToggleGroup(incorrectFeedbackGroup);    
    this.incorrectImageRadioButton.setToggleGroup(incorrectFeedbackGroup);    
    // Each feedback group gets two listeners, and both react the same way to any of its buttons.
    // Each clears the pane before rebuilding it, so the pane ends with at most one grid.
    this.addAccuracyFeedbackBehaviour(correctFeedbackGroup, correctImageRadioButton, new Pane[]{correctVBox});
    this.addAccuracyFeedbackBehaviour(incorrectFeedbackGroup, incorrectImageRadioButton, new Pane[]{incorrectVBox});
    this.addAccuracyFeedbackBehaviour(correctFeedbackGroup, correctMessageRadioButton, new Pane[]{correctVBox});
    this.addAccuracyFeedbackBehaviour(incorrectFeedbackGroup, incorrectMessageRadioButton, new Pane[]{incorrectVBox});

    this.targetsUsedAllRadioButton.setToggleGroup(this.targetsUsedGroup);
    this.targetsUsedSomeRadioButton.setToggleGroup(this.targetsUsedGroup);
    this.targetsUsedGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
        @Override
        public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
            if (targetsUsedGroup.getSelectedToggle() != targetsUsedAllRadioButton) {
                targetsUsedTextField.setDisable(false);
            }
            else {
                targetsUsedTextField.setDisable(true);
            }
            updateTotalTrialsLabel();
        }
    });
    // The listener is kept so that updateTargetsUsedTextField can remove it before installing one
    // with a new start value.
    targetsUsedChangeListener = this.addTextFieldNumberValidationForTargetsUsed(this.targetsUsedTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_CUSTOM_NUM_TARGETS], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_CUSTOM_NUM_TARGETS], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_CUSTOM_NUM_TARGETS]);
    //
    // Response option behaviour
    //
    this.responseFixedRadioButton.setToggleGroup(this.responseGroup);
    this.responseRandomisedRadioButton.setToggleGroup(this.responseGroup);
    this.addOptionUpdateBehaviourOnly(this.responseGroup);
    //
    // Pairing system behaviour
    //
    this.pairingStandardRadioButton.setToggleGroup(this.pairingSystemGroup);
    this.pairingLockingRadioButton.setToggleGroup(this.pairingSystemGroup);
    this.addOptionUpdateBehaviourOnly(this.pairingSystemGroup);
    
    this.addTextFieldNumberValidation(this.correctFeedbackDuration, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_CORRECT_DURATION], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_CORRECT_DURATION], 
            ExperimentSetupData.VALUE_DEFAULT[ExperimentSetupData.FIELD_CORRECT_DURATION]);
    this.latencyFeedbackCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // The delay and message options apply only while latency feedback is on.
            if (newValue) {
                feedbackDelayCheckBox.setDisable(false);
                feedbackMessageLabel.setDisable(false);
                feedbackMessageTextField.setDisable(false);                
            }
            else {
                feedbackDelayCheckBox.setDisable(true);
                feedbackMessageLabel.setDisable(true);
                feedbackMessageTextField.setDisable(true);                
            }
        }
    });
    this.accuracyFeedbackCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // Turning accuracy feedback on resets to incorrect-on and correct-off; turning it off
            // clears and disables both.
            if (newValue) {
                incorrectFeedbackCheckBox.setDisable(false);
                incorrectFeedbackCheckBox.setSelected(true);
                correctFeedbackCheckBox.setDisable(false);
                correctFeedbackCheckBox.setSelected(false);
            }
            else {
                incorrectFeedbackCheckBox.setDisable(true);
                incorrectFeedbackCheckBox.setSelected(false);
                correctFeedbackCheckBox.setDisable(true);
                correctFeedbackCheckBox.setSelected(false);
            }
        }
    });

    this.incorrectFeedbackCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                incorrectMessageRadioButton.setDisable(false);
                incorrectMessageText.setDisable(false);
                incorrectImageRadioButton.setDisable(false);
            }
            else {
                incorrectMessageRadioButton.setDisable(true);
                incorrectMessageText.setDisable(true);
                incorrectImageRadioButton.setDisable(true);
            }
        }
    });

    this.correctFeedbackCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                correctMessageRadioButton.setDisable(false);
                correctMessageText.setDisable(false);
                correctImageRadioButton.setDisable(false);
                correctDurationLabel.setDisable(false);
                correctFeedbackDuration.setDisable(false);                
            }
            else {
                correctMessageRadioButton.setDisable(true);
                correctMessageText.setDisable(true);
                correctImageRadioButton.setDisable(true);
                correctDurationLabel.setDisable(true);
                correctFeedbackDuration.setDisable(true);  
            }
        }
    });
    
    this.leftResponseTextField.setText("D");
    this.rightResponseTextField.setText("K");
    
    // Rule fields may be left blank; blank is kept as a single space.
    this.addTextFieldSpecificBehaviour(this.ruleATextField, " ", false, true);
    this.addTextFieldSpecificBehaviour(this.ruleBTextField, " ", false, true);
    
    // When left empty the field gets its default back, and on focus the default text is cleared.
    this.addTextFieldSpecificBehaviour(this.incorrectMessageText, "X", true, false); // cannot be left empty
    this.addTextFieldSpecificBehaviour(this.correctMessageText, "Right!", true, false); // cannot be left empty
    this.addOptionUpdateBehaviourOnly(this.feedbackDelayCheckBox);
    this.addTextFieldSpecificBehaviour(this.feedbackMessageTextField, "!", false, false); // cannot be left empty

    this.endSessionMsgRadioButton.setToggleGroup(endSessionGroup);
    this.endSessionURLRadioButton.setToggleGroup(endSessionGroup);
    this.addOptionUpdateBehaviourOnly(endSessionMsgTextField);
    // The URL may be left blank and then holds a single space.
    this.addTextFieldSpecificBehaviour(endSessionURLTextField, this.END_SESSION_URL_DEFAULT, false, true);
    this.endSessionGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
        @Override
        public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
            // Only the chosen end-of-session field is editable.
            if (endSessionGroup.getSelectedToggle() == endSessionMsgRadioButton) {
                endSessionMsgTextField.setDisable(false);
                endSessionURLTextField.setDisable(true);
            }
            else {
                endSessionMsgTextField.setDisable(true);
                endSessionURLTextField.setDisable(false);
            }
        }
    });
    
    // With clearWhenFocused false and allowEmpty true, the focus listener never uses the default
    // string; an emptied field becomes a single space. The defaults restored by the reset button
    // are the strings set further down.
    this.addTextFieldSpecificBehaviour(this.localisedText2,"Press space to continue", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText3,"The previously correct and incorrect answers have now been reversed.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText4,"Press 'd' for", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText5,"Press 'k' for", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText6,"Your scores on the previous block", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText7,"Goal scores", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText8,"Accuracy", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText9,"Speed", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText1,"Saving data...", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText10,"This task will present sets of words or images.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText11,"You will be asked to relate the words or images.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText12,"If you make a mistake you'll see a red X. Provide the correct response to continue.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText13,"Respond as accurately as you can. When you've learned to be accurate you'll naturally speed up too", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText14,"Continue responding both as accurately and quickly as you can.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText15,"Continue responding as accurately as you can. You'll naturally go quickly when your responses are accurate.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText16,"Learn to accurately follow the rule before attempting to respond quickly.", false, true);
    this.addTextFieldSpecificBehaviour(this.localisedText17,"Learn to accurately follow the rule before attempting to respond quickly.", false, true);
    
    this.resetLocalisationButton.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent e) {
            // prompt user before possible loss of program data
                Dialogs dialog = Dialogs.create().owner(null)
                    .title("Reset localisation")
                    .masthead(null)
                    .message("Are you sure you want to reset the localisation settings to their defaults in English?")
                    .actions(Dialog.Actions.NO, Dialog.Actions.YES);
                    Action response = dialog.showConfirm();
                    // Only "Yes" resets. The texts below are the English defaults, written back
                    // into every localisation field.
                    if (response.textProperty().getValue().contains("Yes")) {
                        //
                        // If yes, reset 
                        //
                        localisedText2.setText("Press space to continue");
                        localisedText3.setText("The previously correct and incorrect answers have now been reversed.");
                        localisedText4.setText("Press 'd' for");
                        localisedText5.setText("Press 'k' for");
                        localisedText6.setText("Your scores on the previous block");
                        localisedText7.setText("Goal scores");
                        localisedText8.setText("Accuracy");
                        localisedText9.setText("Speed");
                        localisedText1.setText("Saving data...");
                        localisedText10.setText("This task will present sets of words or images.");
                        localisedText11.setText("You will be asked to relate the words or images. ");
                        localisedText12.setText("If you make a mistake you'll see a red X. Provide the correct response to continue.");
                        localisedText13.setText("Respond as accurately as you can. When you've learned to be accurate you'll naturally speed up too.");
                        localisedText14.setText("Continue responding both as accurately and quickly as you can.");
                        localisedText15.setText("Continue responding as accurately as you can. You'll naturally go quickly when your responses are accurate.");
                        localisedText16.setText("Learn to accurately follow the rule before attempting to respond quickly.");
                        localisedText17.setText("Learn to accurately follow the rule before attempting to respond quickly.");
                    }
                }});
    
    // Writes the initial GUI state into the options. Handlers that read options, such as "Local
    // Path" in the image buttons and "Training IRAP" in the block listeners, then see the GUI
    // defaults before any file is opened.
    this.updateOptionData();
}
    
    /**
    * Adds format switching (text/images) to a stimulus column. Changing
    * format asks the user to confirm, as all current data is discarded.
    */
    private void addFormatRadioGroupBehaviour(final ToggleGroup group, final RadioButton textRadioButton, final Pane[] panes, final boolean large)
    {
        // Each column starts with one text field named like "Target 1 #1"; large columns get wider
        // fields.
        for (Pane pane : panes) {
            TextField textField = new TextField();
            // The field must be in the pane before it is named, because
            // getStimuliTextFieldTypeString walks up its parents to find the stimulus VBox.
            pane.getChildren().add(textField);
            addTextFieldSpecificBehaviour(textField, getStimuliTextFieldTypeString(textField)+" #",true,false);
            if (large) textField.setPrefWidth(550.0);
            textField.setText(getStimuliTextFieldTypeString(textField)+" #1");
        }
        
        // While disableFormatRadioGroupBehaviour is set, this listener returns without prompting
        // and without rebuilding the panes. Code that changes the toggle programmatically must
        // rebuild the columns itself, as restoreOptionData does with resetStimuli.
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override 
            public void changed(ObservableValue<? extends Toggle> ov,
                    Toggle old_toggle, Toggle new_toggle) {
                // If listener is turned off simply return
                if (disableFormatRadioGroupBehaviour) return;
                Dialogs dialog = Dialogs.create().owner(null)
                    .title("Change stimulus format")
                    .masthead(null)
                    .message("If you change stimulus format current data will be erased for this stimulus. Continue with change?")
                    .actions(Dialog.Actions.NO, Dialog.Actions.YES);
                    Action response = dialog.showConfirm();
                    // On "No" the previous toggle is re-selected with the flag set, so the revert
                    // neither prompts again nor clears the columns.
                    if (response.textProperty().getValue().contains("No")) {
                        // if user does not wish to continue
                        disableFormatRadioGroupBehaviour=true;
                        group.getToggles().get(group.getToggles().indexOf(old_toggle)).setSelected(true);
                        disableFormatRadioGroupBehaviour=false; // reenable listener
                        return;   
                    }
                    // Remove any existing elements
                    for (Pane pane : panes) {
                        // Switching discards everything in these columns; a column never holds
                        // text fields and an image grid at the same time.
                        pane.getChildren().clear();
                        imagePaths[stimulusVBoxes.indexOf(pane)].clear();
                    }
                    if (new_toggle == textRadioButton) {
                        //
                        // Switch to text field
                        //
                        for (Pane pane : panes) {
                            TextField textField = new TextField();
                            pane.getChildren().add(textField);
                            addTextFieldSpecificBehaviour(textField, getStimuliTextFieldTypeString(textField)+" #",true,false);
                            if (large) textField.setPrefWidth(550.0);
                            textField.setText(getStimuliTextFieldTypeString(textField)+" #1");
                        }
                    } else {
                        //
                        // Switch to images
                        //
                        for (Pane pane : panes) {
                            GridPane gridPane = new GridPane();
                            // Placeholder gridpane: one image which points to 'no images'
                            gridPane.setHgap(20);
                            gridPane.setVgap(20);
                            gridPane.add(createNewToggleButtonWithImage(), 0, 0);
                            // The grid must be attached before the lookup below, which finds the
                            // column by searching the VBoxes for this grid.
                            pane.getChildren().add(gridPane);
                            int imagePathsIdx = getImagePathNum(gridPane);
                            // One placeholder per new button keeps imagePaths aligned with the
                            // grid.
                            imagePaths[imagePathsIdx].add(NULL_IMAGE_PATH);
                            System.out.println("adding imagePath at " + imagePathsIdx + ", now size: " + imagePaths[imagePathsIdx].size());
                        }
                    }
                    //
                    // Update the 'count'
                    //
                    VBox vBox = null;
                    // Only the first target or trial-type column sets the targets-used maximum.
                    // Label and response columns do not affect it.
                    if (Arrays.asList(panes).contains(target1VBox)) {
                        vBox = target1VBox;
                    }
                    else if (Arrays.asList(panes).contains(trialType1VBox)) {
                        vBox = trialType1VBox;
                    }
                    if (vBox != null) {
                        updateTargetsUsedTextField(vBox);
                    }
                    //
                    // END: Update the 'count'
                    //
                    updateTotalTrialsLabel();
            }
        });
        
    }
    
    private void addAccuracyFeedbackBehaviour(final ToggleGroup group, final RadioButton textRadioButton, final Pane[] panes)
    {
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override 
            public void changed(ObservableValue<? extends Toggle> ov,
                    Toggle old_toggle, Toggle new_toggle) {
                // Image mode disables the message text and message mode enables it.
                if (new_toggle == correctImageRadioButton) {
                    correctMessageText.setDisable(true);   
                } else if (new_toggle == correctMessageRadioButton) {
                    correctMessageText.setDisable(false);                      
                } else if (new_toggle == incorrectImageRadioButton) {
                    incorrectMessageText.setDisable(true);   
                } else if (new_toggle == incorrectMessageRadioButton) {
                    incorrectMessageText.setDisable(false);                      
                }
                // Remove any existing elements
                for (Pane pane : panes) {
                    // The image grid is always removed and is rebuilt only for an image selection.
                    pane.getChildren().clear();
                }
                    if (new_toggle == correctImageRadioButton || new_toggle == incorrectImageRadioButton) {
                        //
                        // Switch to images
                        //
                        for (Pane pane : panes) {
                            GridPane gridPane = new GridPane();
                            // Placeholder gridpane: one image which points to 'no images'
                            gridPane.setHgap(20);
                            gridPane.setVgap(20);
                            // The button preloads the image stored for correct or incorrect
                            // feedback.
                            if (new_toggle == correctImageRadioButton)
                                gridPane.add(createNewToggleButtonWithImageAccuracyFeedback(true), 0, 0);
                            else
                                gridPane.add(createNewToggleButtonWithImageAccuracyFeedback(false), 0, 0);
                            pane.getChildren().add(gridPane);
                        }
                    }
            }
        });
        
    }
    
    
    
    /**
    * Set the correct pane for the stimuli on screen, moving the other off-screen
    */
    private void animateStiumliPaneChange(Node lastPane, Node newPane){
        // The hidden pane is only moved off-screen, not removed, so its columns keep their
        // contents while the other IRAP type is shown.
        lastPane.setTranslateX(PANE_OFF_SCREEN_X);
        newPane.setTranslateX(0);
    }
    
    /**
    * Add behaviour for 'add' and 'remove' buttons for columns of stimuli
    * @param group used to determine whether to link to text fields and gridpane of images
    * @param large holds whether the stimuli are large - used to determine # images in grid
    */
    private void addExpansionBahaviour(Button addButton, Button removeButton, final ToggleGroup group, final RadioButton textRadioButton, final Pane[] panes, final boolean large)    
    {  
        // Text columns get one more field each; image columns get one more button per grid, with a
        // placeholder path.
        addButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent e) {
                    // Text fields
                    //
                    if (group.getSelectedToggle() == textRadioButton) {
                        for (Pane pane : panes) {
                            addStimuliTextField(pane);
                        }
                    } 
                    else 
                        for (Pane pane : panes) {
                        for (Node node : pane.getChildren()) {
                            if (node instanceof GridPane){
                                GridPane gridPane = (GridPane) node;
                                addImageToGridPane(gridPane, large, true);
                        }
                    }
                }
                //
                // Update the 'count'
                //
                VBox vBox = null;
                if (Arrays.asList(panes).contains(target1VBox)) {
                    vBox = target1VBox;
                }
                else if (Arrays.asList(panes).contains(trialType1VBox)) {
                    vBox = trialType1VBox;
                }
                if (vBox != null) {
                    updateTargetsUsedTextField(vBox);
                }
                //
                // END: Update the 'count'
                //
                updateTotalTrialsLabel();
        }});
        
        removeButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent e) {
                    // Text fields
                    //
                    if (group.getSelectedToggle() == textRadioButton) {
                        for (Pane pane : panes) {
                            removeStimuliTextField(pane); 
                        }
                    } 
                    else 
                        for (Pane pane : panes) {
                        for (Node node : pane.getChildren()) {
                            if (node instanceof GridPane){
                                GridPane gridPane = (GridPane) node;
                                // Keeps at least one image per column. The last button and the
                                // last imagePaths entry are removed together so the list stays
                                // aligned.
                                if (gridPane.getChildrenUnmodifiable().size() > 1) {
                                    Node removeNode = gridPane.getChildren().get(gridPane.getChildrenUnmodifiable().size()-1);
                                    gridPane.getChildren().remove(removeNode);
                                    int imagePathsIdx = getImagePathNum(gridPane);
                                    System.out.println("removing image from gridpane "+imagePathsIdx);
                                    System.out.println("size before: " + imagePaths[imagePathsIdx].size());
                                    imagePaths[imagePathsIdx].remove(imagePaths[imagePathsIdx].size()-1);
                                    System.out.println("size after: " + imagePaths[imagePathsIdx].size());
                                }
                            }
                        }
                    }
                    //
                    // Update the 'count'
                    //
                    VBox vBox = null;
                    if (Arrays.asList(panes).contains(target1VBox)) {
                        vBox = target1VBox;
                    }
                    else if (Arrays.asList(panes).contains(trialType1VBox)) {
                        vBox = trialType1VBox;
                    }
                    if (vBox != null) {
                        updateTargetsUsedTextField(vBox);
                    }
                    //
                    // END: Update the 'count'
                    //
                    updateTotalTrialsLabel();
        }
    });
        
    }
    
    /**
     * Caps the targets-used field at the number of elements in the given first column: its text
     * fields, or the image buttons in its grids. An empty column leaves the field untouched.
     */
    private void updateTargetsUsedTextField (VBox vBox) {
        // Get the number of possible targets in this section
        int maxTargets = 0;
        for (Node node : vBox.getChildrenUnmodifiable()) {
            if (node instanceof TextField) 
                maxTargets++;
            else if (node instanceof GridPane) {
                for (Node imageNode : (((GridPane) node).getChildrenUnmodifiable())) {
                    if (imageNode instanceof ToggleButton) 
                        maxTargets++;
                }
            }
        }
        // Limit the number of used targets to maxTargets and replace its validation listener
        if (maxTargets <= 0) {
            return;
        }
        int currentValue = Utils.safeParseInt(targetsUsedTextField.getText());
        // For example, 8 entered with 5 targets present becomes 5. The cap applies only now. The
        // new listener still clamps to the FIELD_CUSTOM_NUM_TARGETS range and uses the capped value
        // as its fallback.
        if (currentValue > maxTargets) currentValue = maxTargets;
        
        // The old listener is removed first so that one focus change does not run several
        // validators. The new registration also writes currentValue into the field.
        targetsUsedTextField.focusedProperty().removeListener(this.targetsUsedChangeListener);
        
        targetsUsedChangeListener = this.addTextFieldNumberValidationForTargetsUsed(this.targetsUsedTextField, 
            ExperimentSetupData.VALUE_MIN[ExperimentSetupData.FIELD_CUSTOM_NUM_TARGETS], 
            ExperimentSetupData.VALUE_MAX[ExperimentSetupData.FIELD_CUSTOM_NUM_TARGETS], 
            currentValue);
        
    }
    
    /**
     * Recomputes the total-trials field and decides whether locking pairing is allowed.
     */
    private void updateTotalTrialsLabel() {
        // blockUpdates is set only while restoreOptionData or restoreDefaultUISettings runs. Returning here also skips the
        // GUI-to-data sync that this method performs.
        if (blockUpdates) return;
        // Every call rewrites the stimuli and the options in the data model from the current GUI,
        // so the counts below reflect what is on screen.
        updateStimuliData();
        updateOptionData();
        // "All" trial types counts 4; "Some" counts 3, since exactly one trial type is excluded.
        int numTrialTypes = (TallaTia.getData().getOptionString("Trial-types").contains("All") ? 4 : 3);
        int numStimuli = 1;

        // Determine the number of targets to use
        if (TallaTia.getData().getOptionString("Use all targets").contains("Yes")){
            if (TallaTia.getData().getOptionString("IRAP type").contains("Traditional")) numStimuli = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1).size();
            else numStimuli = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1).size();
        } else {
            numStimuli = Utils.safeParseInt(targetsUsedTextField.getText());
        }
        
        System.out.println("Updating total trials feedback number");
        System.out.println("\tnumTrialTypes: " + numTrialTypes);
        System.out.println("\tnumStimuli: " + numStimuli);
        
        // For example, 6 targets with one trial type excluded gives 3 * 6 = 18.
        totalTrialsTextField.setText(""+(numTrialTypes * numStimuli));
        
        //
        // Check if locking is possible
        //
        boolean enableLocking = true;
        
        // Locking needs equal counts. Traditional requires the label 1, target 1 and response 1
        // columns to match (3/3/3 passes, 3/4/3 does not). Natural language requires trial type 1
        // and response 1 to match.
        if (TallaTia.getData().getOptionString("IRAP type").contains("Traditional")){
            int numElement1 = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1).size();
            int numElement2 = TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1).size();
            if (numElement1 != numElement2 || numElement1 != TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_RESPONSE_1).size()) {
                enableLocking = false;
            }
        } else {
            if (TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_NATURAL_1).size() != TallaTia.getData().allStimuli.get(ExperimentSetupData.STIMULUS_RESPONSE_1).size()) {
                enableLocking = false;
            }
        }
        
        if (enableLocking){
            lockingMessageLabel.setVisible(false);
            pairingLockingRadioButton.setDisable(false);
        } else {
            // When locking is not possible, standard pairing is forced, so a loaded "Locking"
            // setting is replaced as soon as the counts differ.
            lockingMessageLabel.setVisible(true);
            pairingLockingRadioButton.setDisable(true);
            
            pairingLockingRadioButton.setToggleGroup(pairingSystemGroup);
            this.addOptionUpdateBehaviourOnly(pairingSystemGroup);
            
            int selectedToggleIndex = pairingSystemGroup.getToggles().indexOf(pairingStandardRadioButton);
            
            pairingSystemGroup.getToggles().get(selectedToggleIndex).setSelected(true);
        }
        //
        // End: Check if locking is possible
        //
    }
    
    /**
     * Appends a placeholder image button at the next free cell, with 2 columns per row, or 4 when
     * large. With 5 existing cells, large gives row 1, col 1 and not large gives row 2, col 1.
     * Pass addImagePath false when imagePaths already holds the entry, as during restore.
     */
    private Node addImageToGridPane(GridPane gridPane, boolean large, boolean addImagePath)
    {
        //
        // Find the next open space in the grid
        //
        int numCells = gridPane.getChildrenUnmodifiable().size();
        int row = numCells / (!large ? 2 : 4);
        int col = numCells % (!large ? 2 : 4);
        Node image = createNewToggleButtonWithImage();
        if (addImagePath){
            int imagePathsIdx = getImagePathNum(gridPane);
            imagePaths[imagePathsIdx].add(NULL_IMAGE_PATH);
        }
        System.out.println("addImageToGridPane (is large? " + (large?"Yes":"No")+ ") " + col + ", " + row);
        gridPane.add(image, col, row);
        return image;
    }
    
    /**
     * Empties imagePaths and every stimulus VBox. With addInitial, each column gets one text field
     * or one placeholder image, chosen by its format number in the data model. Without it, image
     * columns get an empty grid for restoreOptionData to fill, and text columns stay empty.
     */
    private void resetStimuli(boolean addInitial)
    {
        //
        // Flush stimuli data
        //
        for (int i=0;i<10;i++) {
            this.imagePaths[i].clear();
        }
        //
        // Delete stimuli and stimuli-related data
        //
        int vBoxNum = 0;
        for (VBox vBox : this.stimulusVBoxes){
            vBox.getChildren().clear();
            if (addInitial) {
                if (TallaTia.getData().getFormatNumForStimuliNum(vBoxNum) == ExperimentSetupData.FORMAT_TEXT) { 
                    // if text-based
                    
                    TextField textField = new TextField();
                    vBox.getChildren().add(textField);
                    addTextFieldSpecificBehaviour(textField, getStimuliTextFieldTypeString(textField)+" #",true, false);
                    // expand box if required
                    if (TallaTia.getData().imageVBoxIsLarge(vBoxNum)) textField.setPrefWidth(550.0);
                    textField.setText(getStimuliTextFieldTypeString(textField)+" #1");

                } else {    
                    // if image-based
                    GridPane gridPane = new GridPane();
                    // Placeholder gridpane: one image which points to 'no images'
                    gridPane.setHgap(20);
                    gridPane.setVgap(20);
                    gridPane.add(createNewToggleButtonWithImage(), 0, 0);
                    // The grid is not attached yet (it is added at the end of this branch), so the
                    // index comes from the loop counter instead of a lookup.
                    int imagePathsIdx=vBoxNum;
                    System.out.println("(initial) adding imagePath at " + imagePathsIdx);
                    System.out.println("now size: " + imagePaths[imagePathsIdx].size());
                    imagePaths[imagePathsIdx].add(NULL_IMAGE_PATH);
                    vBox.getChildren().add(gridPane);
                }
            } else {
                // Add an empty grid pane for image-based stimuli
                if (TallaTia.getData().getFormatNumForStimuliNum(vBoxNum) != ExperimentSetupData.FORMAT_TEXT) { 
                    GridPane gridPane = new GridPane();
                    gridPane.setHgap(20);
                    gridPane.setVgap(20);
                    vBox.getChildren().add(gridPane);
                }
            }
            vBoxNum++;
        }
    }
    
    /**
     * Creates an image button that shows the bundled noimage.png until a file is chosen.
     * Thumbnails are scaled to fit 100x100, keeping their aspect ratio.
     */
    private Node createNewToggleButtonWithImage(){
        ToggleButton imageButton;
        ImageView imageView;
        imageView = new ImageView(new Image(TallaTia.class.getResourceAsStream("/tallatia/noimage.png"), IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT, true, true));
        imageButton = new ToggleButton("", imageView);
        
        // Add handler to choose the image for this button
        imageButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent e) {
                //
                // Raise error if no initial data-save is done
                //
                if (TallaTia.getData().getOptionString("Local Path").equals("...")) {
                    // Images are stored by file name relative to the settings folder, so the
                    // folder must be known first; "..." means no file has been saved yet.
                    Dialogs dialog = Dialogs.create().owner(null)
                        .title("Error")
                        .masthead(null)
                        .message("You must save IRAP settings before loading images. Note that images must reside in the same directory as your IRAP settings file.");
                        dialog.showInformation();
                    return;
                }
                //
                //  Find folder to load from and add as initial directory
                //
                if (!TallaTia.getData().getOptionString("Local Path").equals("...")) {
                    fileChooser.setInitialDirectory(
                        new File(TallaTia.getData().getOptionString("Local Path")));
                }
                fileChooser.getExtensionFilters().clear();
                fileChooser.getExtensionFilters().addAll(
                    new ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.JPG", "*.JPEG", "*.PNG", "*.GIF"),
                    new ExtensionFilter("JPG", "*.jpg", "*.JPG"),
                    new ExtensionFilter("JPEG", "*.jpeg", "*.JPEG"),
                    new ExtensionFilter("PNG", "*.png", "*.PNG"),
                    new ExtensionFilter("GIF", "*.gif", "*.GIF"));
                fileChooser.setTitle("Open image File");
                File file = fileChooser.showOpenDialog(TallaTia.getStage());
                if (file != null) {
                    //
                    // Load image into cell (if it's correct folder)
                    //
                    if (!file.getParent().equals(TallaTia.getData().getOptionString("Local Path"))) {
                        Dialogs dialog = Dialogs.create().owner(null)
                            .title("Error")
                            .masthead(null)
                            .message("You must load images which reside in the same directory as your IRAP settings file: " + TallaTia.getData().getOptionString("Local Path"));
                            dialog.showInformation();
                        return;
                    }
                    try (FileInputStream in = new FileInputStream(file)) {
                        // If the file can't be opened, the thumbnail and imagePaths stay as they
                        // were.
                        imageView.setImage(new Image(
                            in, IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT, true, true));
                        // Set the image path for the data structures
                        addImagePath(imageButton, file.getName());
                        
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.out.println("set image");
                }
                else
                    System.out.println("couldn't set image");
            }});
        return imageButton;
    }
    
    
    /**
     * Builds a feedback image button for correct (true) or incorrect (false) feedback, preloaded
     * from feedbackImagePaths; "none" means no image.
     */
    private Node createNewToggleButtonWithImageAccuracyFeedback(Boolean isCorrectFeedback){
        ToggleButton imageButton;
        ImageView imageView;
        
        // load current image settings path, and create new file
        ExperimentSetupData data = TallaTia.getData();
        String filename = "";
        if (isCorrectFeedback) {
            filename = this.feedbackImagePaths.get(1);
        }
        else {
            filename = this.feedbackImagePaths.get(0);
        }
        
        // Stored names are relative to "Local Path".
        final String filepath = data.getOptionString("Local Path") + "/" + filename;
        System.out.println("loading image for button at " + filepath );
        File file = new File(filepath);
        imageView = new ImageView(new Image(TallaTia.class.getResourceAsStream("/tallatia/noimage.png"), IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT, true, true));
        imageButton = new ToggleButton("", imageView);
        // Only a stored name other than "none" is loaded.
        if (!filename.equals("none"))
            try (FileInputStream in = new FileInputStream(file)) {
                imageView.setImage(new Image(
                    in, IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT, true, true));
                // Set the image path for the data structures
                addImagePathFeedbackImage(file.getName(),isCorrectFeedback);
            } catch (IOException ex) {
                // A file that can no longer be opened falls back to "none", and that is what the
                // next save writes.
                addImagePathFeedbackImage("none", isCorrectFeedback);
                System.out.println("image not longer loadable, removed it from array path: is now " + feedbackImagePaths);
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        // Add handler to choose the image for this button
        imageButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent e) {
                //
                // Raise error if no initial data-save is done
                //
                if (TallaTia.getData().getOptionString("Local Path").equals("...")) {
                    Dialogs dialog = Dialogs.create().owner(null)
                        .title("Error")
                        .masthead(null)
                        .message("You must save IRAP settings before loading images. Note that images must reside in the same directory as your IRAP settings file.");
                        dialog.showInformation();
                    return;
                }
                //
                //  Find folder to load from and add as initial directory
                //
                if (!TallaTia.getData().getOptionString("Local Path").equals("...")) {
                    fileChooser.setInitialDirectory(
                        new File(TallaTia.getData().getOptionString("Local Path")));
                }
                fileChooser.getExtensionFilters().clear();
                fileChooser.getExtensionFilters().addAll(
                    new ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.JPG", "*.JPEG", "*.PNG", "*.GIF"),
                    new ExtensionFilter("JPG", "*.jpg", "*.JPG"),
                    new ExtensionFilter("JPEG", "*.jpeg", "*.JPEG"),
                    new ExtensionFilter("PNG", "*.png", "*.PNG"),
                    new ExtensionFilter("GIF", "*.gif", "*.GIF"));
                fileChooser.setTitle("Open image File");
                File file = fileChooser.showOpenDialog(TallaTia.getStage());
                if (file != null) {
                    //
                    // Load image into cell (if it's correct folder)
                    //
                    if (!file.getParent().equals(TallaTia.getData().getOptionString("Local Path"))) {
                        Dialogs dialog = Dialogs.create().owner(null)
                            .title("Error")
                            .masthead(null)
                            .message("You must load images which reside in the same directory as your IRAP settings file: " + TallaTia.getData().getOptionString("Local Path"));
                            dialog.showInformation();
                        return;
                    }
                    try (FileInputStream in = new FileInputStream(file)) {
                        imageView.setImage(new Image(
                            in, IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT, true, true));
                        // Set the image path for the data structures
                        addImagePathFeedbackImage(file.getName(),isCorrectFeedback);
                        
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.out.println("set feedback image");
                }
                else
                    System.out.println("couldn't set image");
            }});
        return imageButton;
    }
    
    /**
     * Stores a chosen file name in imagePaths at the button's grid position. The rule:
     * imagePaths[i] holds one entry per image button in column i, in row-major order, with
     * NULL_IMAGE_PATH for buttons that have no image. set() needs that entry to exist already.
     */
    private void addImagePath(ToggleButton imageButton, String path)
    {
        // calculate the row&col values
        int width = getGridPaneNumCols(((GridPane) (imageButton.getParent())));
        int row = GridPane.getRowIndex(imageButton).intValue();
        int col = GridPane.getColumnIndex(imageButton);
        final int imagePathIdx = getImagePathNum(imageButton);
        // Row-major index: width 2, row 1, col 1 gives 3. Width is taken from the buttons present,
        // not from the large flag. Buttons are only added or removed at the end, so rows past 0
        // only exist once row 0 is full, and the index still matches.
        imagePaths[imagePathIdx].set(row*width + col,path);
        
        System.out.println("addImagePath: width:"+width+", row:"+row+", col:"+col+", path:"+path);
    }
    
    /**
     * Index [0] is incorrect feedback and [1] is correct, matching the option keys written in
     * updateOptionData.
     */
    private void addImagePathFeedbackImage(String path, Boolean isCorrectFeedback) {
        if (!isCorrectFeedback) {
            this.feedbackImagePaths.set(0, path);
            System.out.println("added wrong answer Feedback image, array is now: " + this.feedbackImagePaths);
        } else {
            feedbackImagePaths.set(1, path);
            System.out.println("added correct Feedback image, array is now: " + this.feedbackImagePaths);
        }
    }
    
    /**
     * Returns the highest column index in use plus one; an empty grid gives 1. Every child must
     * have a column index set, as gridPane.add(node, col, row) does, because a null index would
     * fail when unboxed.
     */
    private int getGridPaneNumCols(GridPane gridPane)
    {
        
        int max=0;
        for (Node node : gridPane.getChildrenUnmodifiable()) {
            max = Math.max(max,GridPane.getColumnIndex(node));
        }
        return max + 1;
    }
    
    // Find the index of the stimuli VBox containing this image button
    private int getImagePathNum(ToggleButton imageButton)
    {
        // Searches the stimulus VBoxes in order; the position found is the imagePaths index. A
        // button that sits in no stimulus grid gives 10, clamped to 9, so it is booked against the
        // last column's list.
        int count = 0;
        for (VBox vBox : this.stimulusVBoxes) {
            for (Node node : vBox.getChildren()) {
                if (node instanceof GridPane){
                    GridPane gridPane = (GridPane) node;
                    if (gridPane.getChildren().contains(imageButton)){
                        return count;
                    }
                }
            }
            count++;
        }
        // Clamp to the last index when not found
        return count < 10 ? count : 9;
    }    
    /**
     * The grid must already be a child of its VBox. Otherwise the loop runs to 10 and the result
     * is clamped to 9.
     */
    private int getImagePathNum(GridPane gridPane)
    {
        int count = 0;
        for (VBox vBox : this.stimulusVBoxes) {
            if (vBox.getChildren().contains(gridPane)) {
                break;
            }
            count++;
        }
        // Clamp to the last index when not found
        return count < 10 ? count : 9;
    }
    
    
    private int getNumRows(GridPane gridPane)
    {
        int count = 0;
        for (Node node : gridPane.getChildren()) {
            if (node instanceof ToggleButton)
                count++;
        }
        return count/2;
    }
    
    /**
     * Appends a stimulus field named by its column and position; the third field in target column
     * 1 gets "Target 1 #3". Returns null for a null pane.
     */
    private TextField addStimuliTextField(Pane pane)
    {
        if (pane != null) {
            TextField newTextField = new TextField();
            pane.getChildren().addAll(newTextField);
            addTextFieldSpecificBehaviour(newTextField, getStimuliTextFieldTypeString(newTextField)+" #",true, false);
            newTextField.setText(getStimuliTextFieldTypeString(newTextField)+" #"+pane.getChildren().size());
            return newTextField;
        }
        return null;
    }
    
    /**
     * Removes the last field but never the only one, and returns whether a field was removed.
     */
    private boolean removeStimuliTextField(Pane pane)
    {
        if (pane != null && pane.getChildren().size() > 1) {     
            pane.getChildren().remove(pane.getChildren().size()-1);
            return true;
        }
        return false;
    }
    
    /**
     * On focus gained, text starting with defaultStr is cleared when clearWhenFocused is set. On
     * focus lost, an empty field becomes " " when allowEmpty is set, otherwise defaultStr, and
     * then tabs and newlines are stripped.
     */
    private void addTextFieldSpecificBehaviour(final TextField textField, final String defaultStr, final boolean clearWhenFocused, final boolean allowEmpty)
    {
        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
            if (newPropertyValue)
            {
                // This is a prefix test. With the default "Target 1 #", both "Target 1 #4" and
                // user text such as "Target 1 #x" are cleared.
                if (clearWhenFocused && textField.getText().startsWith(defaultStr)) {
                        textField.setText("");
                }
                // The single-space placeholder is cleared on focus whatever clearWhenFocused says.
                if (textField.getText().equals(" ")) textField.setText("");
            } else {
                if (textField.getText().isEmpty()) {
                    if (allowEmpty) 
                        textField.setText(" ");
                    else 
                        textField.setText(defaultStr);
                } 
                // Use in case clipboard has manually inserted tabs etc from user copy/paste
                textField.setText(cleanStringForCSV(textField.getText()));
            }
        }});
    }
    
    private void addOptionUpdateBehaviourOnly(final ToggleGroup toggleGroup)
    {
        toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {}
        });
    }
    
    private void addOptionUpdateBehaviourOnly(final CheckBox checkBox)
    {
        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                }
        });
    }
    
    /**
     * Cleaning runs only on focus loss, so a pasted tab or newline stays until the field is left.
     */
    private void addOptionUpdateBehaviourOnly(final TextField textField)
    {
        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue)
                {
                    // only have to clean it when defocused
                    // Use in case clipboard has manually inserted tabs etc from user copy/paste
                    textField.setText(cleanStringForCSV(textField.getText()));
                }
            }
        });
    }   
    
    private void addOptionUpdateBehaviourOnly(final TextArea textArea)
    {
        textArea.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue)
                {
                    // only have to clean it when defocused
                    // Use in case clipboard has manually inserted tabs etc from user copy/paste
                    textArea.setText(cleanStringForCSV(textArea.getText()));
                }
            }
        });
    }   
    
    /**
     * Sets the field to defaultV now and returns the focus listener so the caller can remove it
     * later. On focus loss an empty field becomes "0" without clamping; other input is clamped to
     * [min, max], so 150 with 0..100 becomes 100.
     */
    private ChangeListener addTextFieldNumberValidation(final TextField textField, final int min, final int max, final int defaultV)
    {
        textField.setText(""+defaultV);
        ChangeListener changeListener = new ChangeListener<Boolean>() {
            int defaultVal = defaultV;
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue)
                {
                    if (textField.getText().isEmpty()) {
                        textField.setText("0");
                    } else {
                        try{
                            int val = Utils.safeParseInt(textField.getText());
                            if (val < min) val = min;
                            else if (val > max) val = max;
                            textField.setText(""+val);
                        } catch (NumberFormatException e) {
                            // Reached only when Utils.safeParseInt throws NumberFormatException.
                            textField.setText(""+this.defaultVal);
                        }
                    }
                }
            }
        };
        textField.focusedProperty().addListener(changeListener);
        return changeListener;
    }
    
    /**
     * Runs the same checks as addTextFieldNumberValidation, then recounts total trials.
     */
    private ChangeListener addTextFieldNumberValidationForTargetsUsed(final TextField textField, final int min, final int max, final int defaultV)
    {
        textField.setText(""+defaultV);
        ChangeListener changeListener = new ChangeListener<Boolean>() {
            int defaultVal = defaultV;
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue)
                {
                    if (textField.getText().isEmpty()) {
                        textField.setText("0");
                    } else {
                        try{
                            int val = Utils.safeParseInt(textField.getText());
                            if (val < min) val = min;
                            else if (val > max) val = max;
                            textField.setText(""+val);
                        } catch (NumberFormatException e) {
                            textField.setText(""+this.defaultVal);
                        }
                    }
                    // Recounts after each edit, because the total depends on this value whenever
                    // not all targets are used.
                    updateTotalTrialsLabel();
                }
            }
        };
        textField.focusedProperty().addListener(changeListener);
        return changeListener;
    }
    
    /**
     * Names a stimulus field from its VBox position in stimulusVBoxes, two VBoxes per row. idx 0-1
     * gives Label 1-2, 2-3 Target 1-2, 4-7 Trial-type 1-4, 8-9 Response 1-2. For example, idx 5
     * gives row 2 and "Trial-type 2".
     */
    private String getStimuliTextFieldTypeString(TextField textField)
    {
        boolean searching = true;
        Node parent = textField.getParent();
        int idx = 0;
        // The field must have a VBox ancestor. A detached field has a null parent, and the loop
        // fails on parent.getParent(). A VBox outside stimulusVBoxes gives idx -1, row 0 and the
        // name "Label 0".
        while (searching) {
            if (parent instanceof VBox) {
                searching = false;
                int row;
                idx = stimulusVBoxes.indexOf(parent);
                row = (idx / 2);
                if (row == 0) return "Label "+(idx+1);
                else if (row == 1) return "Target "+(idx-2+1);
                else if (row == 2 || row == 3) return "Trial-type "+(idx-4+1);
                else return "Response "+(idx-8+1);
            }
            parent = parent.getParent();
        }
        // Shouldn't happen in normal usage
        return "None";
    }
    
    /**
    * Updates all the data which defines the stimuli used in the experiment
    * across every section.
    */
    private void updateStimuliData()
    {
        // Rebuilds data.allStimuli from the GUI. Text columns must hold only TextFields, since
        // each child is cast. Image columns copy imagePaths, placeholders included.
        System.out.println("updateStimuliData");
        ExperimentSetupData data = TallaTia.getData();
        // Clear existing stimuli data in preparation for reset
        data.clearStimuliData();
        // Temporarily store formats
        int[] formatTypes = new int[12];
        // Need to change to numeric value
        if (labelFormatGroup.getSelectedToggle() == labelFormatTextRadioButton) {
            // Each group of columns (label, target, trial-type, response) shares one format.
            formatTypes[0] = ExperimentSetupData.FORMAT_TEXT;
            formatTypes[1] = ExperimentSetupData.FORMAT_TEXT;
            data.traditionalLabelType = ExperimentSetupData.FORMAT_TEXT;
        }
        else {
            formatTypes[0] = ExperimentSetupData.FORMAT_IMAGE;
            formatTypes[1] = ExperimentSetupData.FORMAT_IMAGE;
            data.traditionalLabelType = ExperimentSetupData.FORMAT_IMAGE;
        }
        if (targetFormatGroup.getSelectedToggle() == targetFormatTextRadioButton) {
            formatTypes[2] = ExperimentSetupData.FORMAT_TEXT;
            formatTypes[3] = ExperimentSetupData.FORMAT_TEXT;
            data.traditionalTargetType = ExperimentSetupData.FORMAT_TEXT;
        }
        else {
            formatTypes[2] = ExperimentSetupData.FORMAT_IMAGE;
            formatTypes[3] = ExperimentSetupData.FORMAT_IMAGE;
            data.traditionalTargetType = ExperimentSetupData.FORMAT_IMAGE;
        }
        if (naturalFormatGroup.getSelectedToggle() == naturalFormatTextRadioButton) {
            formatTypes[4] = ExperimentSetupData.FORMAT_TEXT;
            formatTypes[5] = ExperimentSetupData.FORMAT_TEXT;
            formatTypes[6] = ExperimentSetupData.FORMAT_TEXT;
            formatTypes[7] = ExperimentSetupData.FORMAT_TEXT;
            data.naturalType = ExperimentSetupData.FORMAT_TEXT;
        }
        else {
            formatTypes[4] = ExperimentSetupData.FORMAT_IMAGE;
            formatTypes[5] = ExperimentSetupData.FORMAT_IMAGE;
            formatTypes[6] = ExperimentSetupData.FORMAT_IMAGE;
            formatTypes[7] = ExperimentSetupData.FORMAT_IMAGE;
            data.naturalType = ExperimentSetupData.FORMAT_IMAGE;
        }
        if (responseFormatGroup.getSelectedToggle() == responseFormatTextRadioButton) {
            formatTypes[8] = ExperimentSetupData.FORMAT_TEXT;
            formatTypes[9] = ExperimentSetupData.FORMAT_TEXT;
            data.responseType = ExperimentSetupData.FORMAT_TEXT;
        }
        else {
            formatTypes[8] = ExperimentSetupData.FORMAT_IMAGE;
            formatTypes[9] = ExperimentSetupData.FORMAT_IMAGE;
            data.responseType = ExperimentSetupData.FORMAT_IMAGE;
        }
        //
        // now populate text fields and imagePath directories
        //
        for (int i=0;i<10;i++) {
            List list = data.allStimuli.get(i);
            // A text column reads its field texts in display order; an image column copies
            // imagePaths.
            if (formatTypes[i] == ExperimentSetupData.FORMAT_TEXT) {
                // text
                VBox vBox = this.stimulusVBoxes.get(i);
                for (Node node : vBox.getChildren()) {
                    list.add(((TextField)(node)).getText());
                }
            }
            else {
                // image
                System.out.println("["+i+"] Adding " + this.imagePaths[i].size() + " images");
                list.addAll(this.imagePaths[i]); 
            }
        }
    }
    
    /**
    * Synchronise current options GUI state with the internal data representation
    */
    private void updateOptionData()
    {
        // Clears every option and writes it again from the GUI, so an option not written here is
        // gone after the call. restoreOptionData reads the keys and values back with contains(),
        // so a key or value changed on one side must also change on the other.
        ExperimentSetupData data = TallaTia.getData();
        data.clearOptionsData();
        //
        // Update all of the states to simple string representations
        //
        // Version
        data.options.put("Version", TallaTia.APPLICATION_VERSION);
        // Filename
        if (TallaTia.getData().containsData()) {
            File file = new File(TallaTia.getData().getFilePath());
            data.options.put("Filename", file.getName());
        } else {
            data.options.put("Filename", "nofile");
        }
        // Local Path comes from the folder field; "..." there means no file has been saved yet.
        data.options.put("Local Path", this.localDataFolderTextField.getText());
        // Training IRAP
        data.options.put("Training IRAP", (IRAPTrainingMeasurementGroup.getSelectedToggle() == this.trainingIRAPRadioButton) ? "Yes" : "No");
        // Training rule
        if (this.trainingRulesGroup.getSelectedToggle() == this.trainingRuleARadioButton) {
            data.options.put("Training IRAP rule", "Rule A");
        }
        else if (this.trainingRulesGroup.getSelectedToggle() == this.trainingRuleBRadioButton) {
            data.options.put("Training IRAP rule", "Rule B");
        }
        else if (this.trainingRulesGroup.getSelectedToggle() == this.trainingRuleBalancedRadioButton) {
            data.options.put("Training IRAP rule", "Counter Balance AB");
        }
        // Num training blocks
        data.options.put("Num of training blocks", this.numTrainingBlocksTextField.getText());
        // IRAP type
        data.options.put("IRAP type", (this.irapTypeGroup.getSelectedToggle() == this.irapTypeTraditionalRadioButton) ? "Traditional" : "Natural language");
        // Rule sequence
        if (this.ruleSequenceGroup.getSelectedToggle() == ruleOrderRuleAFirstRadioButton) {
            data.options.put("Rule order", "Rule A First");
        } else if (this.ruleSequenceGroup.getSelectedToggle() == ruleOrderRuleBFirstRadioButton) {
            data.options.put("Rule order", "Rule B First");
        } else {
            data.options.put("Rule order", "Counter Balance AB");
        }
        // Rule A
        if (this.ruleATextField.getText().equals("")) {
            // An empty rule name is stored as a single space.
            data.options.put("Rule A"," ");
        } else {
            data.options.put("Rule A", ruleATextField.getText());
        }
        // Rule B
        if (this.ruleBTextField.getText().equals("")) {
            data.options.put("Rule B", " ");
        } else {
            data.options.put("Rule B", ruleBTextField.getText());
        }
        // Colour rules
        data.options.put("Colour rules", colouredRulesCheckBox.isSelected() ? "Yes" : "No");
        // Response options
        data.options.put("Left response key", leftResponseTextField.getText());
        data.options.put("Right response key", rightResponseTextField.getText());
        // Level
        data.options.put("Level", (levelGroup.getSelectedToggle() == blockLevelRadioButton) ? "Block" : "Trial-type");
        // Min % correct
        data.options.put("Min % correct", minPercentCorrectTextField.getText());
        // Max latency
        data.options.put("Max latency", maxLatencyTextField.getText());
        // Latency stat
        data.options.put("Latency stat", (this.latStatGroup.getSelectedToggle() == this.statMedianLatRadioButton) ? "Median" : "Mean");
        // Present practice blocks
        if (measurementIRAPRadioButton.isSelected())
        {
            // A training setup always stores "No" for both block kinds, whatever the check boxes
            // show.
            data.options.put("Present practice blocks", presentPracticeBlocksCheckBox.isSelected() ? "Yes" : "No");
                    // Present test blocks
            data.options.put("Present test blocks", presentTestBlocksCheckBox.isSelected() ? "Yes" : "No");
        }
        else {
            data.options.put("Present practice blocks", "No");
            data.options.put("Present test blocks", "No");
        }
        // Max Num practice block pairs    
        data.options.put("Max num of practice blocks", maxNumPairsPracticeBlocksTextField.getText());
        // Num test block pairs
        data.options.put("Num test block pairs", numTestBlockPairsTextField.getText());
        // Intertrial wait period
        data.options.put("Intertrial wait period", intertrialWaitTextField.getText());
        // Trial-types
        data.options.put("Trial-types", (trialTypesGroup.getSelectedToggle() == allTrialTypesRadioButton) ? "All" : "Some");
        // Exclude trial-type
        if (this.excludeTrialTypeGroup.getSelectedToggle() == this.trialType1RadioButton) {
            data.options.put("Exclude trial-type","1");
        }
        else if (this.excludeTrialTypeGroup.getSelectedToggle() == this.trialType2RadioButton) {
            data.options.put("Exclude trial-type","2");
        }
        else if (this.excludeTrialTypeGroup.getSelectedToggle() == this.trialType3RadioButton) {
            data.options.put("Exclude trial-type","3");
        }
        else if (this.excludeTrialTypeGroup.getSelectedToggle() == this.trialType4RadioButton) {
            data.options.put("Exclude trial-type","4");
        }
        // Use all targets
        data.options.put("Use all targets", targetsUsedGroup.getSelectedToggle() == this.targetsUsedAllRadioButton ? "Yes" : "No");
        // Used targets
        data.options.put("Used targets", targetsUsedTextField.getText());
        // Response option location
        data.options.put("Response option location", (this.responseGroup.getSelectedToggle() == this.responseFixedRadioButton) ? "Fixed" : "Randomised");
        // Stimuli pairing
        data.options.put("Stimuli Paring System", (this.pairingSystemGroup.getSelectedToggle() == this.pairingStandardRadioButton) ? "Standard" : "Locking");
        // Max trial-type repetition
        if (this.trialTypeRepetitionGroup.getSelectedToggle() == this.trialTypeRepetition0) {
            data.options.put("Max trial-type repetition", "0");
        }
        else if (this.trialTypeRepetitionGroup.getSelectedToggle() == this.trialTypeRepetition1) {
            data.options.put("Max trial-type repetition", "1");
        }
        else if (this.trialTypeRepetitionGroup.getSelectedToggle() == this.trialTypeRepetition2) {
            data.options.put("Max trial-type repetition", "2");
        }
        else if (this.trialTypeRepetitionGroup.getSelectedToggle() == this.trialTypeRepetition3) {
            data.options.put("Max trial-type repetition", "3");
        }
        else if (this.trialTypeRepetitionGroup.getSelectedToggle() == this.trialTypeRepetitionUnl) {
            data.options.put("Max trial-type repetition", "Unlimited");
        }
        // Present feedback on latency
        data.options.put("Feedback", latencyFeedbackCheckBox.isSelected() ? "Yes" : "No");
        
        // Feedback delay
        data.options.put("Feedback delay", (feedbackDelayCheckBox.isSelected() ? "Yes" : "No"));
        // Feedback text
        data.options.put("Feedback message", feedbackMessageTextField.getText());
        
        // Show incorrect response feedback
        data.options.put("Show incorrect response feedback", (incorrectFeedbackCheckBox.isSelected() ? "Yes" : "No"));
        // Show correct response feedback
        data.options.put("Show correct response feedback", (correctFeedbackCheckBox.isSelected() ? "Yes" : "No"));
        // Incorrect response feedback text
        data.options.put("Incorrect response feedback text", incorrectMessageText.getText());
        // Correct response feedback text
        data.options.put("Correct response feedback text", correctMessageText.getText());
        // Correct response feedback duration
        data.options.put("Correct response feedback duration", correctFeedbackDuration.getText());
        // Correct response feedback type (message/image)
        data.options.put("Correct response feedback type", correctMessageRadioButton.isSelected() ? "Message" : "Image");
        // Incorrect response feedback type (message/image)
        data.options.put("Incorrect response feedback type", incorrectMessageRadioButton.isSelected() ? "Message" : "Image");
        // Correct response feedback image path
        data.options.put("Correct response feedback image", this.feedbackImagePaths.get(1));
        // Incorrect response feedback image path
        data.options.put("Incorrect response feedback image", this.feedbackImagePaths.get(0));
        
        // End-session state
        data.options.put("Post-session transfer", (this.endSessionGroup.getSelectedToggle() == this.endSessionMsgRadioButton) ? "Message" : "URL");
        // End-session message text
        data.options.put("End of session message", (this.endSessionMsgTextField.getText().isEmpty() ? "..." : this.endSessionMsgTextField.getText()));
        // End-session redirect URL
        data.options.put("End of session URL", (this.endSessionURLTextField.getText().isEmpty() ? "..." : this.endSessionURLTextField.getText()));
        // D-IRAP scores
        data.options.put("D-IRAP Scores", (this.dIRAPScoresCheckBox.isSelected() ? "Yes" : "No"));
        // Auto increment participant code
        data.options.put("Auto Inc Participant Data", (data.autoIncParticipantCode ? "Yes" : "No"));
        
        
        // Localised text
        
        data.options.put("Localised text 2", localisedText2.getText());
        // These are map entries, so the order of the writes doesn't matter.
        data.options.put("Localised text 3", localisedText3.getText());
        data.options.put("Localised text 4", localisedText4.getText());
        data.options.put("Localised text 5", localisedText5.getText());
        data.options.put("Localised text 6", localisedText6.getText());
        data.options.put("Localised text 7", localisedText7.getText());
        data.options.put("Localised text 8", localisedText8.getText());
        data.options.put("Localised text 9", localisedText9.getText());
        data.options.put("Localised text 1", localisedText1.getText());
        data.options.put("Localised text 10", localisedText10.getText());
        data.options.put("Localised text 11", localisedText11.getText());
        data.options.put("Localised text 12", localisedText12.getText());
        data.options.put("Localised text 13", localisedText13.getText());
        data.options.put("Localised text 14", localisedText14.getText());
        data.options.put("Localised text 15", localisedText15.getText());
        data.options.put("Localised text 16", localisedText16.getText());
        data.options.put("Localised text 17", localisedText17.getText());
    }
    
    /**
     * Restores the GUI state from the loaded experiment data.
     */
    private void restoreOptionData()
    {
        // Rebuilds the GUI from the data model. Callers set disableFormatRadioGroupBehaviour
        // first, so format toggles change without prompts, and this method rebuilds the columns
        // itself.
        ExperimentSetupData data = TallaTia.getData();
        // Listeners on the toggles and fields set below call updateTotalTrialsLabel. That method
        // copies the GUI back into the data model through updateOptionData, which would overwrite
        // loaded values that have not been read yet. This flag makes it return at once until
        // restoring is done.
        blockUpdates = true;
        
        //
        // Explicitly restore every value
        //
        
        // Restore location of loaded file (folder)
        this.localDataFolderTextField.setText(data.getOptionString("Local Path"));
        // Restore the IRAP type selection
        int selectedToggleIndex = this.irapTypeGroup.getToggles().indexOf(data.getOptionString("IRAP type").contains("Traditional") ? this.irapTypeTraditionalRadioButton : this.irapTypeNatLangRadioButton);
        this.irapTypeGroup.getToggles().get(selectedToggleIndex).setSelected(true);        
        // traditional var type select
                
            // Every format toggle is restored, whichever IRAP type is shown, because
            // resetStimuli rebuilds every column from the file's formats.
            selectedToggleIndex = this.labelFormatGroup.getToggles().indexOf((data.getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1) == ExperimentSetupData.FORMAT_TEXT) ? this.labelFormatTextRadioButton : this.labelFormatImagesRadioButton);            
            (this.labelFormatGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
            System.out.println("SET LABEL FORMAT TO --- " + ((data.getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1) == ExperimentSetupData.FORMAT_TEXT) ? "Text":"Images") );
            selectedToggleIndex = this.targetFormatGroup.getToggles().indexOf((data.getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_1) == ExperimentSetupData.FORMAT_TEXT) ? this.targetFormatTextRadioButton : this.targetFormatImagesRadioButton);
            (this.targetFormatGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
            //
            // Natural-language var type select
            //
            selectedToggleIndex = this.naturalFormatGroup.getToggles().indexOf((data.getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_NATURAL_1) == ExperimentSetupData.FORMAT_TEXT) ? this.naturalFormatTextRadioButton : this.naturalFormatImagesRadioButton);
            (this.naturalFormatGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Response var type select
        selectedToggleIndex = this.responseFormatGroup.getToggles().indexOf((data.getFormatNumForStimuliNum(ExperimentSetupData.STIMULUS_RESPONSE_1) == ExperimentSetupData.FORMAT_TEXT) ? this.responseFormatTextRadioButton : this.responseFormatImagesRadioButton);
        (this.responseFormatGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Columns are emptied only after all format toggles are set, because resetStimuli chooses
        // a text field or a grid per column from the data's format numbers.
        selectedToggleIndex = this.irapTypeGroup.getToggles().indexOf(data.getOptionString("IRAP type").contains("Traditional") ? this.irapTypeTraditionalRadioButton : this.irapTypeNatLangRadioButton);
        this.irapTypeGroup.getToggles().get(selectedToggleIndex).setSelected(true);
        // reset the format states 
        this.resetStimuli(false); // sets the items types according to data
        
        //
        // Copy data from the loaded file into the GUI text fields/imagePaths structures
        //
        System.out.println("Debug display of data (2):");
        data.display();
        // Restore stimuli values
        for (int i=0; i<10; i++) {
            List<String> list = data.allStimuli.get(i);
            if (data.getFormatNumForStimuliNum(i) == ExperimentSetupData.FORMAT_TEXT) {
                // if text-based
                System.out.println("[" + i + "] Loading text...");
                VBox vBox = stimulusVBoxes.get(i);
                for (String text : list) {
                    // The field is created with a default name, which the loaded text then
                    // overwrites.
                    TextField textField = addStimuliTextField(vBox);
                    textField.setText(text);
                }
            } else {
                // If image-based
                System.out.println("[" + i + "] Loading images...");
                // imagePaths is replaced as a whole by the loaded names, so the buttons added
                // below do not add placeholders of their own.
                this.imagePaths[i].clear();
                this.imagePaths[i].addAll(list);
                // load image values
                VBox vBox = stimulusVBoxes.get(i);
                for (String fileName : list){                
                    for (Node node : vBox.getChildren()) {
                        if (node instanceof GridPane){
                            ToggleButton toggleButton = (ToggleButton) addImageToGridPane((GridPane) node, data.imageVBoxIsLarge(i), false);
                            // Names are resolved against "Local Path". A file that can't be opened
                            // keeps the placeholder thumbnail, but its name stays in imagePaths
                            // and is saved again.
                            File file = new File(data.getOptionString("Local Path")+"/"+fileName);
                            System.out.println("Trying to load file: "+fileName);
                            try (FileInputStream in = new FileInputStream(file)) {
                                ((ImageView)(toggleButton.getGraphic())).setImage(new Image(
                                    in, IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT, true, true));
                                // Writes the loaded name at the button's position, matching the
                                // entry already copied into imagePaths.
                                addImagePath(toggleButton, file.getName());
                            } catch (IOException ex) {
                                System.out.println("Couldn't load!");
                            }
                        }
                    }
                }
            }
        }
        System.out.println("After stimuli restore, num imagePath items:");
        for (int i=0;i<10;i++) {
            System.out.println("[" + i +"] " + this.imagePaths[i].size());
        }
        
        //
        // Update all of the values in the options from the internal representation
        //
        RadioButton ruleSequenceRadioButton; 
        if (data.getOptionString("Rule order").contains("Rule A First")) {
            ruleSequenceRadioButton = ruleOrderRuleAFirstRadioButton;
        } else if (data.getOptionString("Rule order").contains("Rule B First")) {
            ruleSequenceRadioButton = ruleOrderRuleBFirstRadioButton;
        } else {
            ruleSequenceRadioButton = ruleOrderCounterBalABRadioButton;
        }
        selectedToggleIndex = this.ruleSequenceGroup.getToggles().indexOf(ruleSequenceRadioButton);
        (this.ruleSequenceGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        
        ruleATextField.setText(data.getOptionString("Rule A"));
        ruleBTextField.setText(data.getOptionString("Rule B"));
        // Colour rules
        colouredRulesCheckBox.setSelected(data.options.get("Colour rules").contains("Yes"));
        // Response options
        leftResponseTextField.setText(data.getOptionString("Left response key"));
        rightResponseTextField.setText(data.getOptionString("Right response key"));
        // Level
        selectedToggleIndex = this.levelGroup.getToggles().indexOf(data.getOptionString("Level").contains("Block") ? this.blockLevelRadioButton : this.trialTypeLevelRadioButton);
        this.levelGroup.getToggles().get(selectedToggleIndex).setSelected(true);
        // Min % correct
        minPercentCorrectTextField.setText(data.getOptionString("Min % correct"));
        // Max latency
        maxLatencyTextField.setText(data.getOptionString("Max latency"));
        // Latency stat
        selectedToggleIndex = this.latStatGroup.getToggles().indexOf(data.getOptionString("Latency stat").contains("Median") ? this.statMedianLatRadioButton : this.statMeanLatRadioButton);
        this.latStatGroup.getToggles().get(selectedToggleIndex).setSelected(true);
        // Present practice blocks
        presentPracticeBlocksCheckBox.setSelected(data.options.get("Present practice blocks").contains("Yes"));
        // Max Num practice block pairs    
        maxNumPairsPracticeBlocksTextField.setText(data.getOptionString("Max num of practice blocks"));
        // Present test blocks
        presentTestBlocksCheckBox.setSelected(data.options.get("Present test blocks").contains("Yes"));
        // Num test block pairs
        numTestBlockPairsTextField.setText(data.getOptionString("Num test block pairs"));
        // Intertrial wait period
        intertrialWaitTextField.setText(data.getOptionString("Intertrial wait period"));
        
        
        // Training IRAP
        selectedToggleIndex = this.IRAPTrainingMeasurementGroup.getToggles().indexOf((data.getOptionString("Training IRAP").contains("Yes") ? this.trainingIRAPRadioButton : this.measurementIRAPRadioButton));
        (this.IRAPTrainingMeasurementGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Num training blocks
        numTrainingBlocksTextField.setText(data.getOptionString("Num of training blocks"));
        // Training rule
        selectedToggleIndex = 0;
        // Restoring the training/measurement selection above fires its listener, which forces the
        // D-IRAP check box. The saved D-IRAP value is applied further down, so it is the one that
        // stays.
        String str = data.getOptionString("Training IRAP rule");
        if (str.contains("Rule A")) {
            selectedToggleIndex = this.trainingRulesGroup.getToggles().indexOf(this.trainingRuleARadioButton);
        }
        else if (str.contains("Rule B")) {
            selectedToggleIndex = this.trainingRulesGroup.getToggles().indexOf(this.trainingRuleBRadioButton);
        }
        else if (str.contains("Counter Balance AB")) {
            selectedToggleIndex = this.trainingRulesGroup.getToggles().indexOf(this.trainingRuleBalancedRadioButton);
        }
        this.trainingRulesGroup.getToggles().get(selectedToggleIndex).setSelected(true);

        
        // Trial-types
        selectedToggleIndex = this.trialTypesGroup.getToggles().indexOf((data.getOptionString("Trial-types").contains("All") ? this.allTrialTypesRadioButton : this.someTrialTypesRadioButton));
        (this.trialTypesGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Exclude trial-type
        selectedToggleIndex = Utils.safeParseInt(data.getOptionString("Exclude trial-type")) - 1;
        (this.excludeTrialTypeGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Max trial-type repetitions
        if (data.options.get("Max trial-type repetition").contains("Unlimited")) {
            // Index 4 is the "Unlimited" button; the values "0" to "3" map directly to indexes
            // 0-3.
            selectedToggleIndex = 4;
        }
        else {
            selectedToggleIndex = Utils.safeParseInt(data.getOptionString("Max trial-type repetition"));            
        }
        (this.trialTypeRepetitionGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Use all targets
        selectedToggleIndex = this.targetsUsedGroup.getToggles().indexOf((data.getOptionString("Use all targets").contains("Yes") ? this.targetsUsedAllRadioButton : this.targetsUsedSomeRadioButton));
        (this.targetsUsedGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Used targets
        targetsUsedTextField.setText(data.getOptionString("Used targets"));
        // Response option location
        selectedToggleIndex = this.responseGroup.getToggles().indexOf((data.getOptionString("Response option location").contains("Fixed") ? this.responseFixedRadioButton : this.responseRandomisedRadioButton));
        (this.responseGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // Stimuli pairing
        selectedToggleIndex = this.pairingSystemGroup.getToggles().indexOf((data.getOptionString("Stimuli Paring System").contains("Standard") ? this.pairingStandardRadioButton : this.pairingLockingRadioButton));
        (this.pairingSystemGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        
        // Present feedback on latency
        latencyFeedbackCheckBox.setSelected(data.getOptionString("Feedback").contains("Yes"));
        // Feedback delay
        feedbackDelayCheckBox.setSelected(data.getOptionString("Feedback delay").contains("Yes"));
        // Feedback text
        feedbackMessageTextField.setText(data.getOptionString("Feedback message"));
        
        // Accuracy feedback
        incorrectFeedbackCheckBox.setSelected(data.options.get("Show incorrect response feedback").contains("Yes"));
        correctFeedbackCheckBox.setSelected(data.options.get("Show correct response feedback").contains("Yes"));
        incorrectMessageText.setText(data.getOptionString("Incorrect response feedback text"));
        correctMessageText.setText(data.getOptionString("Correct response feedback text"));
        correctFeedbackDuration.setText(data.getOptionString("Correct response feedback duration"));
        // Feedback paths are restored before the feedback type buttons. Selecting Image builds its
        // button from feedbackImagePaths, so the paths must be in place first.
        this.feedbackImagePaths.set(0, data.getOptionString("Incorrect response feedback image"));
        this.feedbackImagePaths.set(1, data.getOptionString("Correct response feedback image"));

        // Both buttons of each group are set from the same stored value, so only the one matching
        // the saved text ends up selected.
        correctMessageRadioButton.setSelected(data.options.get("Correct response feedback type").contains("Message"));
        correctImageRadioButton.setSelected(data.options.get("Correct response feedback type").contains("Image"));
        incorrectMessageRadioButton.setSelected(data.options.get("Incorrect response feedback type").contains("Message"));
        incorrectImageRadioButton.setSelected(data.options.get("Incorrect response feedback type").contains("Image"));
        
        // End of session
        selectedToggleIndex = this.endSessionGroup.getToggles().indexOf((data.getOptionString("Post-session transfer").contains("Message") ? this.endSessionMsgRadioButton : this.endSessionURLRadioButton));
        (this.endSessionGroup.getToggles().get(selectedToggleIndex)).setSelected(true);
        // end session message
        endSessionMsgTextField.setText(data.getOptionString("End of session message"));
        // end session redirect URL
        this.endSessionURLTextField.setText(data.getOptionString("End of session URL"));
        // D-IRAP scores
        this.dIRAPScoresCheckBox.setSelected(data.options.get("D-IRAP Scores").contains("Yes"));

        
        // Localised text
        localisedText2.setText(data.getOptionString("Localised text 2"));
        localisedText3.setText(data.getOptionString("Localised text 3"));
        localisedText4.setText(data.getOptionString("Localised text 4"));
        localisedText5.setText(data.getOptionString("Localised text 5"));
        localisedText6.setText(data.getOptionString("Localised text 6"));
        localisedText7.setText(data.getOptionString("Localised text 7"));
        localisedText8.setText(data.getOptionString("Localised text 8"));
        localisedText9.setText(data.getOptionString("Localised text 9"));
        localisedText1.setText(data.getOptionString("Localised text 1"));
        localisedText10.setText(data.getOptionString("Localised text 10"));
        localisedText11.setText(data.getOptionString("Localised text 11"));
        localisedText12.setText(data.getOptionString("Localised text 12"));
        localisedText13.setText(data.getOptionString("Localised text 13"));
        localisedText14.setText(data.getOptionString("Localised text 14"));
        localisedText15.setText(data.getOptionString("Localised text 15"));
        localisedText16.setText(data.getOptionString("Localised text 16"));
        localisedText17.setText(data.getOptionString("Localised text 17"));
        
        
        // Updates are re-enabled before one final recount, which also resyncs the data model from
        // the fully restored GUI.
        blockUpdates = false;
        updateTotalTrialsLabel();
    }
    
    /**
     * Opens the preview in its own non-resizable window; callers sync the data model first.
     */
    public void openStimuliPreview() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLStimuliPreview.fxml"));
 
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Stimuli Preview");
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            stage.show();
        }
        catch(IOException ee) {
            System.out.println("Couldn't load Stimuli Preview");
            ee.printStackTrace();
        }
    }
    
    
    /**
     * Tabs become spaces and newlines are dropped, because the settings file is tab-delimited
     * text. For example, "a\tb\nc" becomes "a bc".
     */
    private String cleanStringForCSV(String str)
    {
        String newStr = "";
        for (char c : str.toCharArray()) {
            if (c == '\t') {
                newStr += ' ';
            }
            else if (c == '\n') {
               newStr += "";
            }
            else {
                newStr += c;
            }
        }
        return newStr;
    }
    
    /**
     * Gives the launcher its own stage and this controller.
     */
    public void launchExperiment() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLLauncher.fxml"));
 
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Begin Experimental Session");
            
            Scene scene = new Scene(root);
            // The stylesheet and icon are resolved as classpath resources.
            scene.getStylesheets().add("tallatia/setupStyle.css");
            
            stage.getIcons().add(new Image("tallatia/icon_GO_IRAP_48x48.png"));
            
            stage.setScene(scene);
            
            ((FXMLLauncherController)loader.getController()).setSelfStage(stage);
            ((FXMLLauncherController)loader.getController()).setParentController(this);
            
            stage.show();
        }
        catch(IOException ee) {
            System.out.println("Couldn't load experiment launcher");
            ee.printStackTrace();
        }
    }
    
    /**
     * Any participant data locks the setup and switches to the run tab; zero participants unlock
     * it.
     */
    public void updateNumParticipantsLabel() {
        this.numParticipantsTextField.setText(""+TallaTia.getData().getNumParticipants());
        System.out.println("Updated num participants label!");
        // Lock the setup from future changes when data has been captured.
        lockSetupEdits = TallaTia.getData().getNumParticipants() > 0;
        if (lockSetupEdits){
            lockedTextField.setText("Locked");
            lockedTextField.setStyle("-fx-text-fill:red;");
        } else {
            lockedTextField.setText("Unlocked");
            lockedTextField.setStyle("-fx-text-fill:black;");
        }
        // if edits are locked, switch to the run tab
        if (lockSetupEdits) {
            tabPane.getSelectionModel().select(runTab);
        }
    }
    
    /**
    * Prevent participant data being saved into files of new settings
    */
    public boolean checkSaveLock() {
        // Unlocked setups always pass.
        if (lockSetupEdits == false) return true;
        // Make sure data is up to date before comparing with the file
        updateOptionData();
        updateStimuliData();
        
        ExperimentSetupData data = TallaTia.getData();
        ExperimentSetupData fileData = new ExperimentSetupData();
        fileData.load(new File(data.getFilePath()));
        
        // Compares the GUI state just copied into the data with a fresh load of the file on disk.
        if (!data.isTheSame(fileData)) {
            List<Dialogs.CommandLink> links = Arrays.asList(
                    new Dialogs.CommandLink("Save as new file...", "Save the settings only as a new file, discarding any participant data collected."),
                    new Dialogs.CommandLink("Revert to previous saved settings", "Keep the settings which were used when participant data was collected."),
                    new Dialogs.CommandLink("Don't save", "Don't save changes. Can't collect participant data in this state."));

            Action response = Dialogs.create()
                .owner(TallaTia.getStage())
                .title("Settings are locked to previous state!")
                .masthead("Changes to settings cannot be saved when participant data has been collected. How do you want to proceed?")
                .message("Using...")
                .showCommandLinks(links.get(0), links);

            // Save as writes the copy without participant data.
            if (response == links.get(0)) {
                this.saveAsNewFile(false);
            } else if (response == links.get(1)) {
                // Set to reflect settings on file
                disableFormatRadioGroupBehaviour=true;
                // Revert makes the file's data the program's data and rebuilds the GUI from it,
                // with format prompts suppressed.
                TallaTia.setData(fileData);
                restoreOptionData();
                updateNumParticipantsLabel();
                updateTotalTrialsLabel();
                disableFormatRadioGroupBehaviour=false;
            }
            // Returns false for every choice, so the plain save is skipped even after a save-as or
            // a revert.
            return false; // do not save just yet
        }
        return true;
    }
    
    private void saveAsNewFile(boolean askForConfirmation) {
        // Save a copy of this experiment as a new file, maintaining settings
        
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("TXT files (tab delimited", "*.txt"));
        // Needs a file that has already been opened or saved.
        if (TallaTia.getData().containsData()){
            
            boolean doProceed = true;
            
            if (askForConfirmation) {
                Dialogs dialog = Dialogs.create().owner(null)
                    .title("Important Information")
                    .masthead(null)
                    .message("Would you like to create a copy of the experiment settings? This will not copy existing data into the new experiment file.")
                    .actions(Dialog.Actions.NO,Dialog.Actions.YES);
                Action response = dialog.showConfirm();
                doProceed = (response.textProperty().getValue().contains("Yes"));
            }
                
         
            if (doProceed) {
                System.out.println("Save as response = OK");
                
                
                fileChooser.setTitle("Save IRAP file as...");
                if (TallaTia.getData().getOptionString("Local Path") != null) {
                    File file = new File(TallaTia.getData().getOptionString("Local Path"));
                    if (file.isDirectory()) {fileChooser.setInitialDirectory(file); }
                }
                if (TallaTia.getData().containsData())
                    fileChooser.setInitialFileName(TallaTia.getData().getFileName());
                File file = fileChooser.showSaveDialog(TallaTia.getStage());               
                if (file != null) {
                    // Participants are removed only once a file was chosen, so a cancelled dialog
                    // keeps them.
                    TallaTia.getData().clearParticipants(); // remove participant data when saving a new copy of the file
                    // stop urgent dialog being triggered
                    disableFormatRadioGroupBehaviour=true;                                  
                    
                    // As in saveFile, the folder field is updated before the sync, so "Local Path"
                    // in the saved data is the chosen folder.
                    fileTextField.setText(file.getName());
                    localDataFolderTextField.setText(file.getParent());

                    updateStimuliData();
                    updateOptionData();
                    
                    TallaTia.getData().save(file,true);
                    System.out.println("saved as file: " + file.getAbsolutePath());
                
                    updateNumParticipantsLabel();
                    
                    // re-enable dialog
                    disableFormatRadioGroupBehaviour=false;
                } else {
                    System.out.println("save file: [NULL]");
                    Dialogs.create()
                    .owner(null)
                    .title("Error")
                    .masthead(null)
                    .message("Couldn't save file")
                    .showError();
                }
            }
        }   
        else {
            Dialogs.create()
            .owner(null)
            .title("Error")
            .masthead(null)
            .message("Inital save not completed!")
            .showError();                       
        }
        
    }
    
    /**
     * Saves to the current file, or asks for a file name when the data has none.
     */
    private void saveFile() {
        fileChooser.getExtensionFilters().clear();
            fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("TXT files (tab delimited)", "*.txt"));
            
            System.out.println("Before save, imagePaths have:");
            for (int i=0;i<10;i++) {
                System.out.println("[" + i +"] " + this.imagePaths[i].size() + " images");
            }
        //
        // Update data internally from GUI
        //
        
        updateStimuliData();
        // Both syncs must come before save(true), which writes to the known file and returns false
        // when there is none.
        updateOptionData();
        
        // if there is already a file, save without opening a dialog
        if (TallaTia.getData().save(true)) {
            updateNumParticipantsLabel();
        }
        else {
            fileChooser.setTitle("Save IRAP file as...");
            if (TallaTia.getData().getOptionString("Local Path") != null) {
                File dirPath = new File(TallaTia.getData().getOptionString("Local Path"));
                if (dirPath.isDirectory()) {fileChooser.setInitialDirectory(dirPath);}
            }
            File file = fileChooser.showSaveDialog(TallaTia.getStage());
            if (file != null) {
                // stop urgent dialog being triggered
                disableFormatRadioGroupBehaviour=true;
                
               // The folder field is updated before the second sync, so "Local Path" in the saved
               // data is the chosen folder.
               localDataFolderTextField.setText(file.getParent());
               fileTextField.setText(file.getName());
               
               updateStimuliData();
               updateOptionData();
                
                System.out.println("save file: " + file.getAbsolutePath());
                TallaTia.getData().save(file,true);
            
                updateNumParticipantsLabel();
                
                // re-enable dialog
                disableFormatRadioGroupBehaviour=false;
            }    
            else {
                System.out.println("save file: [NULL]");
                Dialogs.create()
                .owner(null)
                .title("Error")
                .masthead(null)
                .message("Couldn't save file")
                .showError();
            }
        }
    }
    
}
