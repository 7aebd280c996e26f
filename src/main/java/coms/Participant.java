/*
 * Holds one study participant's details and result lists, and writes them to or rebuilds them from
 * a tab-separated results file. serialise writes one row per 22 trial cells, each led by the
 * participant's six info cells. The summary and D-IRAP cells are added to the end of the last row.
 * deserialise reads the same layout back through a token reader and returns the token after the
 * participant's last cell. The static helpers write the matching header names and give column
 * counts from the block-pair and trial-type counts. Several of them also depend on the "Level" and
 * "D-IRAP Scores" options read from TallaTia.
 */
package coms;

import tallatia.TallaTia;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
Participant
Class representing a participant in the study.
Contains participant ID, age, gender, and result data.
Also contains code for serialising/deserialising participant data.
DO NOT ALTER THE ORDER THAT DATA IS WRITTEN TO FILE
as this will break deserialisation of existing files.
 */
public class Participant
{
  //the following string is the first string written in the first cell of participant trial data rows, used to detect what type of data is currently being read from file
  public static final String FIRST_CELL = "trial";
  /**
   * Counts the six cells writeSelfData writes: the marker, code, date, note, gender and age.
   */
  private static final int INFO_DATA_COLUMN_WIDTH = 6;//(number of data columns written for participant data)
  /**
   * serialise starts a new row after this many trial cells, and deserialise reads exactly this
   * many per row, so both sides rely on the same value.
   */
  private static final int TRIAL_DATA_COLUMN_WIDTH = 22;//(number of data columns written for trial data)
  public static final int GENDER_MALE = 0;
  public static final int GENDER_FEMALE = 1;
  public static final int GENDER_OTHER = 2;
  /**
   * Indexed by the GENDER_ constants, so gender must stay in 0..2 or getGenderString throws
   * ArrayIndexOutOfBoundsException.
   */
  private final String[] genderStrings =
  {
    "Male",
    "Female",
    "Third"
  };
  /**
   * Index into trialData. Because each row adds 22 cells, index 21 is always the last trial cell
   * of the first row.
   */
  private final int TRIAL_DATA_IDX_EXCLUDE = 21;
  
  public int lastCode;
  public int code;
  public String note;
  public int gender;
  public int age;
  public Date startTimeAndDate;
  public boolean exclude;

  /**
   * Flat list of trial cells. serialise and deserialise treat every 22 consecutive entries as one
   * file row.
   */
  public List<String> trialData;
  public List<String> summaryData;
  public List<String> dIRAPScoresData;
  public List<String> dIRAPScoresOddData;
  public List<String> dIRAPScoresEvenData;
  
  //constructor used when loading a participant from file
  public Participant(int lastCode_)
  {
    // Stays as set here. The other fields are overwritten by deserialise.
    lastCode = lastCode_;
    code = 0;
    note = "";
    gender = GENDER_MALE;
    age = 0;
    exclude = false;
    startTimeAndDate = new Date();
    trialData = new ArrayList<String>();
    summaryData = new ArrayList<String>();
    dIRAPScoresData = new ArrayList<String>();
    dIRAPScoresOddData = new ArrayList<String>();
    dIRAPScoresEvenData = new ArrayList<String>();
  }
  /**
   * Builds a participant from entered details. gender should be one of the GENDER_ constants so it
   * can be written as text later.
   */
  public Participant(int lastCode_, int code_, String note_, int gender_, int age_)
  {
    lastCode = lastCode_;
    code = code_;
    note = note_;
    gender = gender_;
    age = age_;
    exclude = false;
    startTimeAndDate = new Date();
    trialData = new ArrayList<String>();
    summaryData = new ArrayList<String>();
    dIRAPScoresData = new ArrayList<String>();
    dIRAPScoresOddData = new ArrayList<String>();
    dIRAPScoresEvenData = new ArrayList<String>();
  }

  public String getGenderString()
  {
    return genderStrings[gender];
  }
  public void addTrialData(String data)
  {
    trialData.add(data);
  }
  public void addSummaryData(String data)
  {
    summaryData.add(data);
  }
  public void addDIRAPScoresData(String data)
  {
    dIRAPScoresData.add(data);
  }
  public void addDIRAPScoresOddData(String data)
  {
    dIRAPScoresOddData.add(data);
  }
  public void addDIRAPScoresEvenData(String data)
  {
    dIRAPScoresEvenData.add(data);
  }

  /**
   * Sets the time that writeSelfData writes into every row for this participant.
   */
  public void setDateToNow()
  {
    //mark time and date
    startTimeAndDate = new Date();
    System.out.println("Participant:setDateToNow: "+startTimeAndDate.toString());
  }
  
  /**
   * Row layout for 44 trial cells: info + cells 0..21, newline, info + cells 22..43, then the
   * summary and D-IRAP cells on that same second row. With no trial cells, one row holds only the
   * info and the trailing lists.
   */
  public void serialise(BufferedWriter bw,  int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes, int numTargetsUsed) throws IOException
  {
    /*
    trialData is a list of entries making up the trial rows; each row starts with the participant data
    (first cell "trial") followed by TRIAL_DATA_COLUMN_WIDTH trial data cells.
    summaryData and the D-IRAP score lists are written after the last trial row.
    */
    //write trial data rows
    int tokenCount = 0;
    // The first row's info cells are written before the loop. The check inside the loop then
    // writes each later row's info only once 22 cells have filled the current row.
    writeSelfData(bw);
    for(String str : trialData)
    {
      // The check comes before the write, so a row break happens only when another cell follows.
      // This keeps the trailing lists on the last trial row instead of starting a new one.
      if(tokenCount == Participant.TRIAL_DATA_COLUMN_WIDTH)
      {
        bw.write("\n");
        tokenCount = 0;
        writeSelfData(bw);
      }
      bw.write(str+"\t");
      ++tokenCount;
    }
    //write summary data
    for(String str : summaryData)
    {
      bw.write(str+"\t");
    }
    
    //write dIRAP data
    for(String str : dIRAPScoresData)
    {
      bw.write(str+"\t");
    }
    
    System.out.println("serialising dIRAP split: odd="+dIRAPScoresOddData.size()+", even="+dIRAPScoresEvenData.size());
    //write dIRAP split half data
    for(String str : dIRAPScoresOddData)
    {
      bw.write(str+"\t");
    }
    for(String str : dIRAPScoresEvenData)
    {
      bw.write(str+"\t");
    }
    
    // One newline ends the participant. The next participant or content starts on a new row.
    bw.write("\n");
  }

  /**
   * An IOException is logged here and not rethrown, so serialise goes on writing the remaining
   * cells.
   */
  private void writeSelfData(BufferedWriter bw)
  {
    try
    {
      bw.write(FIRST_CELL+"\t");
      bw.write(""+code+"\t");
      // Uses the default-locale date-time format. deserialise parses with the same format, so both
      // must run under matching locale settings.
      bw.write(DateFormat.getDateTimeInstance().format(startTimeAndDate)+"\t");
      bw.write(note+"\t");
      bw.write(getGenderString()+"\t");
      bw.write(""+age+"\t");
    } catch (IOException ex)
    {
      Logger.getLogger(Participant.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
  /**
   * Matches when a stored name contains the token, tested in array order. "Female" skips "Male"
   * and gives 1, and "Male" gives 0. An empty token matches "Male" first. Text that matches no
   * name leaves GENDER_MALE.
   */
  private void setGenderString(String genderStr)
  {
    gender = GENDER_MALE;
    for(int i = 0; i < genderStrings.length; ++i)
    {
      if(genderStrings[i].contains(genderStr))
      {
        gender = i;
        break;
      }
    }
  }

  /**
   * The current token must be the first cell of this participant's first row. The count arguments
   * must equal the ones used when the file was written, because they set how many summary and
   * D-IRAP cells are read.
   */
  public String deserialise(CSVTokenReader tokenReader,int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes, int numTargetsUsed) throws IOException, InterruptedException
  {
    //deserialises participant data from file, in the order written by serialise
    clearData();
    System.out.println("Participant : deserialise");
    // The code treats each getNextToken call as moving one cell along, so every read below must
    // match, one for one, a cell written by serialise.
    String token = tokenReader.getCurrentToken();
    
    // numRows feeds only the log line. The loop below stops on the marker cell, not on a row
    // count.
    int numBlocks = numPracBlockPairs + numTestBlockPairs;
    int numRows = numBlocks * 2 * numTrialTypes * numTargetsUsed;
    System.out.println("reading trial data (numRows ="+numRows+"), current token: "+token);
    boolean firstTrialRow = true;
    // Uses contains, not equals. Any cell holding "trial" starts another row, and the first cell
    // that lacks it ends trial reading.
    while(token.contains(FIRST_CELL))
    {
      //token is the first column of the data line, which is the word trial, this is tossed away as it is only used to identify which data line we are reading
      System.out.println("Wasting first row cell: "+token);
      token = tokenReader.getNextToken();

      // Only the first row's info is parsed. Later rows repeat the same info, so it is skipped.
      if(firstTrialRow)
      {
        code = Utils.safeParseInt(token);
        token = tokenReader.getNextToken();
        try
        {
          startTimeAndDate = DateFormat.getDateTimeInstance().parse(token);
        }
        catch (ParseException ex)
        {
          Logger.getLogger(Participant.class.getName()).log(Level.SEVERE, null, ex);
        }
        token = tokenReader.getNextToken();
        note = token;
        token = tokenReader.getNextToken();
        setGenderString(token);
        token = tokenReader.getNextToken();
        age = Utils.safeParseInt(token);
        
        firstTrialRow = false;
        // Five reads after the marker move past code, date, note, gender and age, leaving token on
        // the first trial cell.
        token = tokenReader.getNextToken();
      }
      else
      {
        //skip the repeated participant data on subsequent rows
        tokenReader.getNextToken();
        tokenReader.getNextToken();
        tokenReader.getNextToken();
        tokenReader.getNextToken();
        token = tokenReader.getNextToken();
      }
      
      System.out.print("Trial data: ");
      // After 22 reads, token holds the next row's marker or, after the last row, the first
      // summary cell.
      for(int i = 0; i < TRIAL_DATA_COLUMN_WIDTH; ++i)
      {
        System.out.print(token+"\t");
        trialData.add(token);
        token = tokenReader.getNextToken();
      }
      System.out.println("");
    }
    
    // Reads column 21 (fastTrials) of the first trial row. If no trial row was read, trialData is empty and get
    // throws.
    exclude = trialData.get(TRIAL_DATA_IDX_EXCLUDE).contains("1");

    // Summary cells follow the last trial cell on the same row. Their count comes from the current
    // "Level" option.
    int summaryDataLen = getSummaryDataLength(numPracBlockPairs,numTestBlockPairs,numTrialTypes);
    System.out.println("reading summary data (len="+summaryDataLen+"), current token: "+token);
    for(int i = 0; i < summaryDataLen; ++i)
    {
      if(i == 0)
      {
        System.out.println("First summary data: "+token);
      }
      summaryData.add(token);
      token = tokenReader.getNextToken();
    }
    // When this option is "No" the D-IRAP cells are not read, so the returned token would sit on
    // the first D-IRAP cell if the file contains them.
    if(TallaTia.getData().getOptionString("D-IRAP Scores").contains("Yes"))
    {
      int dIRAPDataLen = getDIRAPScoresDataLength(numPracBlockPairs,numTestBlockPairs,numTrialTypes);
      // The odd/even total is split in half. With 1 practice pair, 3 test pairs and 4 trial types:
      // (4*4*2 + 4*4) / 2 = 24 cells each for odd and even.
      int dIRAPDataLenOddEven = getDIRAPScoresDataLengthOddEven(numPracBlockPairs,numTestBlockPairs,numTrialTypes)/2;
      System.out.println("reading dIRAPData data (len="+dIRAPDataLen+"), current token: "+token);
      for(int i = 0; i < dIRAPDataLen; ++i)
      {
        if(i == 0)
        {
          System.out.println("First D-IRAP data: "+token);
        }
        dIRAPScoresData.add(token);
        token = tokenReader.getNextToken();
      }
      
      // Odd-half cells are read before even-half cells, the same order serialise writes them.
      for(int i = 0; i < dIRAPDataLenOddEven; ++i)
      {
        if(i == 0)
        {
          System.out.println("First D-IRAP Odd data: "+token);
        }
        dIRAPScoresOddData.add(token);
        token = tokenReader.getNextToken();
      }
      
      for(int i = 0; i < dIRAPDataLenOddEven; ++i)
      {
        if(i == 0)
        {
          System.out.println("First D-IRAP Even data: "+token);
        }
        dIRAPScoresEvenData.add(token);
        token = tokenReader.getNextToken();
      }
    }
    // Logs what was loaded and changes no state.
    System.out.println("Participant " + code + " data:");
    System.out.println("Note: "+note);
    System.out.println("Gender: "+getGenderString());
    System.out.println("Age: "+age);
    int tokenCount = 0;
    for(String str : trialData)
    {
      System.out.print(str+",");
      ++tokenCount;
      if(tokenCount == TRIAL_DATA_COLUMN_WIDTH)
      {
        System.out.print("\n");
        tokenCount = 0;
      }
    }
    System.out.println("\t"+"summary data:");
    for(String str : summaryData)
    {
      System.out.print(str+",");
    }
    System.out.print("\n");
    System.out.println("\t"+"dIRAP data:");
    for(String str : dIRAPScoresData)
    {
      System.out.print(str+",");
    }
    System.out.print("\n");
    System.out.println("\t"+"dIRAP odd data:");
    for(String str : dIRAPScoresOddData)
    {
      System.out.print(str+",");
    }
    System.out.print("\n");
    System.out.println("\t"+"dIRAP even data:");
    for(String str : dIRAPScoresEvenData)
    {
      System.out.print(str+",");
    }
    System.out.print("\n\n");

    // The token after this participant's last cell is returned so the caller can go on from there.
    return token;
  }
  
  /**
   * The lists are emptied but the info fields are kept. deserialise calls this first so repeated
   * loads do not pile up entries.
   */
  public void clearData()
  {
    trialData.clear();
    summaryData.clear();
    dIRAPScoresData.clear();
    dIRAPScoresOddData.clear();
    dIRAPScoresEvenData.clear();
  }
  
  //method for retrieving column lengths of the data columns written to file for a participant
  public static int getFullHeaderLength(int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes)
  {
    // Example with the D-IRAP option on, 1 practice pair, 3 test pairs, 4 trial types and
    // trial-type level: 6 + 22 + 64 + 28 + 48 = 168 columns.
    int calculatedWidth = INFO_DATA_COLUMN_WIDTH + getTrialHeaderLength() + getSummaryDataLength(numPracBlockPairs,numTestBlockPairs,numTrialTypes);
    if(TallaTia.getData().getOptionString("D-IRAP Scores").contains("Yes"))
    {
      calculatedWidth += getDIRAPScoresDataLength(numPracBlockPairs,numTestBlockPairs,numTrialTypes);
      calculatedWidth += getDIRAPScoresDataLengthOddEven(numPracBlockPairs,numTestBlockPairs,numTrialTypes);
    }
    return calculatedWidth;
  }
  //method for retrieving the number of data columns written for the trial data of all trials
  public static int getTrialDataLength(int numPracBlockPairs, int numTestBlockPairs, int numTargetsPerBlock)
  {
    // Each block pair has two blocks, each with numTargetsPerBlock trials of 22 cells. For 1+3
    // pairs and 6 targets: 22*4*6*2 = 1056.
    return TRIAL_DATA_COLUMN_WIDTH * (numPracBlockPairs + numTestBlockPairs) * numTargetsPerBlock * 2;
  }
  public static int getTrialDataLengthPerBlockPair(int numTargetsPerBlock)
  {
    // Same as getTrialDataLength for a single block pair: 22*6*2 = 264 for 6 targets.
    return TRIAL_DATA_COLUMN_WIDTH * numTargetsPerBlock * 2;
  }
  public static int getTrialHeaderLength()
  {
    return TRIAL_DATA_COLUMN_WIDTH;
  }
  //method for retrieving the number of data columns written for the summary data
  public static int getSummaryDataLength(int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes)
  {
    if(TallaTia.getData().getOptionString("Level").contains("Block"))
    {
      System.out.println("Block summary length= "+(2 * (numPracBlockPairs + numTestBlockPairs) * 2));
      // Two stats times block pairs times two rules, matching the names written by
      // writeSummaryHeaderLine at block level. For 1+3 pairs: 2*4*2 = 16.
      return 2 * (numPracBlockPairs + numTestBlockPairs) * 2;// stats summary table: * 2 per stat type (accuracy, latency)
    }
    else
    {
      System.out.println("trial summary length = "+(2 * (numPracBlockPairs + numTestBlockPairs) * 2 * (numTrialTypes+1)));
      // Adds a factor of the trial-type count. For 1+3 pairs and 4 types: 2*4*2*4 = 64. The log
      // line above multiplies by numTrialTypes+1, so its figure differs from the returned value.
      return 2 * (numPracBlockPairs + numTestBlockPairs) * 2 * numTrialTypes;// stats summary table: * 2 per stat type (accuracy, latency)
    }
  }

  public static int getDIRAPScoresDataLength(int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes)
  {
      // One score per block pair per trial type, plus practice, raw test and mean test per type,
      // as in writeDIRAPScoresHeaderLine. For 1+3 pairs and 4 types: 16 + 12 = 28.
      return ((numPracBlockPairs + numTestBlockPairs) * numTrialTypes) +  (numTrialTypes * 3);
  }
  public static int getDIRAPScoresDataLengthOddEven(int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes)
  {
    // Covers both halves together: per half, one score per block pair per type plus practice and
    // test per type. For 1+3 pairs and 4 types: 32 + 16 = 48.
    return ((numPracBlockPairs + numTestBlockPairs) * numTrialTypes * /*2 split halfs =*/ 2) +  (numTrialTypes * 4 /*2 split halfs * (test + practice)*/);
  }
  public static int getDIRAPScoresSplitHalfDataLength(int numPracBlockPairs, int numTestBlockPairs, int numTrialTypes)
  {
    // Gives the same value as getDIRAPScoresDataLengthOddEven for any arguments.
    return ((numPracBlockPairs + numTestBlockPairs) * numTrialTypes * /*2 split halfs =*/ 2) +  (numTrialTypes * 4 /*2 split halfs * (test + practice)*/);
  }
  
  /**
   * Writes 28 names: six info columns and 22 trial columns, in the order writeSelfData and the
   * trial cells are written.
   */
  public static void writeTrialDataHeaderLine(BufferedWriter bw) throws IOException
  {
    bw.write(FIRST_CELL+"\t");
    bw.write("participantCode"+"\t");
    bw.write("participantDate"+"\t");
    bw.write("participantNote"+"\t");
    bw.write("participantGender"+"\t");
    bw.write("participantAge"+"\t");
    bw.write("startingRule"+"\t");
    bw.write("isTestBlock"+"\t");
    bw.write("blockPairNumber"+"\t");
    bw.write("currentRule"+"\t");
    bw.write("trialNumber"+"\t");
    bw.write("trialType"+"\t");
    bw.write("labelNum"+"\t");
    bw.write("label"+"\t");
    bw.write("targetNum"+"\t");
    bw.write("target"+"\t");
    bw.write("naturalNum"+"\t");
    bw.write("natural"+"\t");
    bw.write("responseOnLeft"+"\t");
    bw.write("response1Num"+"\t");
    bw.write("response1"+"\t");
    bw.write("response2Num"+"\t");
    bw.write("response2"+"\t");

    // The last five names are response timing, accuracy and the fastTrials flag. fastTrials is the
    // last trial column, which deserialise reads as the exclusion flag.
    bw.write("timeToFirstAnswer"+"\t");
    bw.write("timeToIncorrectResponse"+"\t");
    bw.write("timeToCorrectResponse"+"\t");
    bw.write("accuracy"+"\t");
    bw.write("fastTrials"+"\t");
  }
  
  /**
   * allowedTrialTypes needs at least four entries whenever "Level" contains "Trial-type". The
   * loops go stat, then block pair, then trial type or block, then rule, and the data must follow
   * the same order.
   */
  public static void writeSummaryHeaderLine(int numPracBlockPairs, int numTestBlockPairs, boolean[] allowedTrialTypes, BufferedWriter bw) throws IOException
  {
    final int numBlockPairs = numPracBlockPairs + numTestBlockPairs;
    final String[] statNames = {"Accuracy", "Latency"};
    final String[] blockTypes = new String[2];
    // Only the label changes, so column counts stay the same with or without the training option.
    if(TallaTia.getData().getOptionString("Training IRAP").contains("Yes"))
    {
      blockTypes[0] =
              "Prac";
      blockTypes[1] =
              "Training";
    }
    else
    {
      blockTypes[0] =
              "Prac";
      blockTypes[1] =
              "Test";
    }
    final String[] ruleNames = {"A", "B"};
    String topStr;
    for(int stat = 0; stat < statNames.length; ++stat)
    {
      for(int blockPair = 0; blockPair < numBlockPairs; ++blockPair)
      {
        topStr = statNames[stat];
        // Block pairs below numPracBlockPairs are practice and the rest are test. Test numbering
        // restarts at 1, so with one practice pair, pair index 1 gives "Test1".
        topStr += blockTypes[blockPair < numPracBlockPairs ? 0 : 1];
        topStr += (blockPair < numPracBlockPairs ? blockPair + 1 : blockPair - numPracBlockPairs + 1);
        //data types 0-3 are the trial types, data type 4 is the whole block
        for(int trialType = 0, dataType = 0; dataType < 5; ++dataType)
        {
          // dataType walks the four possible trial types. trialType counts only allowed ones, so
          // allowed {yes, no, yes, yes} are labelled TrialType1, 2 and 3, as in
          // "AccuracyPrac1ATrialType2".
          if(dataType < 4 && TallaTia.getData().getOptionString("Level").contains("Trial-type"))
          {
            if(allowedTrialTypes[dataType])
            {
              for(int rule = 0; rule < ruleNames.length; ++rule)
              {
                String str = topStr + ruleNames[rule] + "TrialType" + (trialType + 1);
                bw.write(str + "\t");
              }
              ++trialType;
            }
          }
          else if(dataType == 4 && TallaTia.getData().getOptionString("Level").contains("Block"))
          {
            // Index 4 stands for the whole block, giving names such as "LatencyTest2BBlock".
            for(int rule = 0; rule < ruleNames.length; ++rule)
            {
              String str = topStr + ruleNames[rule] + "Block";
              bw.write(str + "\t");
            }
          }
        }
      }
    }
  }

  /**
   * Per-block-pair names are numbered among allowed types only. The three trailing groups use the
   * raw index instead, so with type 2 disallowed, dataType 2 is "D_IRAPPrac1TrialType2" but
   * "D_IRAP_TrialType_3_Practice".
   */
  public static void writeDIRAPScoresHeaderLine(int numPracBlockPairs, int numTestBlockPairs, boolean[] allowedTrialTypes, BufferedWriter bw) throws IOException
  {
    final int numBlockPairs = numPracBlockPairs + numTestBlockPairs;
    final String[] blockTypes =
            {
              "Prac",
              "Test"
            };
    String topStr;
    for(int blockPair = 0; blockPair < numBlockPairs; ++blockPair)
    {
      topStr = "D_IRAP";
      topStr += blockTypes[blockPair < numPracBlockPairs ? 0 : 1];
      topStr += (blockPair < numPracBlockPairs ? blockPair + 1 : blockPair - numPracBlockPairs + 1);
      for(int trialType = 0, dataType = 0; dataType < 4; ++dataType)
      {
        if(allowedTrialTypes[dataType])
        {
          String str = topStr + "TrialType" + (trialType++ + 1);
          bw.write(str + "\t");
        }
      }
    }
    // The practice, raw test and mean test groups each add one name per allowed type. This matches
    // the numTrialTypes * 3 term of getDIRAPScoresDataLength.
    for(int i = 0; i < 4; ++i)
    {
      if(allowedTrialTypes[i])
      {
        String str = "D_IRAP_TrialType_" + (i + 1) + "_Practice";
        bw.write(str + "\t");
      }
    }
    for(int i = 0; i < 4; ++i)
    {
      if(allowedTrialTypes[i])
      {
        String str = "D_IRAP_TrialType_" + (i + 1) + "_Test_raw";
        bw.write(str + "\t");
      }
    }
    for(int i = 0; i < 4; ++i)
    {
      if(allowedTrialTypes[i])
      {
        String str = "D_IRAP_TrialType_" + (i + 1) + "_Test_mean";
        bw.write(str + "\t");
      }
    }
  }
  
  
  /**
   * Writes the whole odd list of names and then the whole even list. This matches serialise, which
   * writes every odd cell before any even cell.
   */
  public static void writeDIRAPScoresSplitHalfHeaderLine(int numPracBlockPairs, int numTestBlockPairs, boolean[] allowedTrialTypes, BufferedWriter bw) throws IOException
  {
    final int numBlockPairs = numPracBlockPairs + numTestBlockPairs;
    final String[] splitTypes =
            {
              "odd",
              "even"
            };
    final String[] blockTypes =
            {
              "Prac",
              "Test"
            };
    String topStr;
    // Each half repeats the same block-pair and per-type names with its prefix. That gives half of
    // getDIRAPScoresDataLengthOddEven's count, when numTrialTypes equals the number of allowed
    // types.
    for(int splitType = 0; splitType < splitTypes.length; ++splitType)
    {
      for(int blockPair = 0; blockPair < numBlockPairs; ++blockPair)
      {
        topStr = splitTypes[splitType] + "D_IRAP";
        topStr += blockTypes[blockPair < numPracBlockPairs ? 0 : 1];
        topStr += (blockPair < numPracBlockPairs ? blockPair + 1 : blockPair - numPracBlockPairs + 1);
        for(int trialType = 0, dataType = 0; dataType < 4; ++dataType)
        {
          if(allowedTrialTypes[dataType])
          {
            String str = topStr + "TrialType" + (trialType++ + 1);
            bw.write(str + "\t");
          }
        }
      }
      // Per half there are only practice and test groups, not the raw and mean pair of the full
      // score header. This gives the numTrialTypes * 4 term across both halves.
      for(int i = 0; i < 4; ++i)
      {
        if(allowedTrialTypes[i])
        {
          String str = splitTypes[splitType] + "D_IRAP_TrialType_" + (i + 1) + "_Practice";
          bw.write(str + "\t");
        }
      }
      for(int i = 0; i < 4; ++i)
      {
        if(allowedTrialTypes[i])
        {
          String str = splitTypes[splitType] + "D_IRAP_TrialType_" + (i + 1) + "_Test";
          bw.write(str + "\t");
        }
      }
    }
  }
}
