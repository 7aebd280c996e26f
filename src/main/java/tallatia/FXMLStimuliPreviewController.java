/*
 * Fills the stimuli preview table from the shared setup data. Each stimulus list in allStimuli is
 * visited by index. Lists that do not belong to the current IRAP type are skipped. Every string in
 * a shown list becomes a TableProperty row, labelled by the list's name and format and numbered
 * from 1 within that list. PropertyValueFactory reads the name, num and text columns through
 * TableProperty's getters.
 */
package tallatia;

import coms.ExperimentSetupData;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * FXML Controller class for the stimuli preview window
 *
 */
public class FXMLStimuliPreviewController implements Initializable {
    @FXML private TableView table;
    @FXML private TableColumn nameCol,
                              numCol,
                              textCol;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        nameCol.setCellValueFactory(new PropertyValueFactory("name"));
        numCol.setCellValueFactory(new PropertyValueFactory("num"));
        textCol.setCellValueFactory(new PropertyValueFactory("text"));
        
        ExperimentSetupData data = TallaTia.getData();
        List<TableProperty> tableDataList = new ArrayList<>();
        
        // The IRAP type option is treated as traditional whenever its text contains "Traditional".
        boolean traditional = data.getOptionString("IRAP type").contains("Traditional");
                System.out.println("is traditional? " + (traditional?"Yes":"No"));
        // Counts every list, hidden ones included, so it always matches the list's index in
        // stimuliNames and the STIMULUS_ constants.
        int nameCount = 0;
        for (List<String> list : data.allStimuli) {
            boolean display = true;
            // Stimulus lists are picked by position: traditional hides the trial-type lists,
            // otherwise the label and target lists are hidden; the response lists always show.
            if (traditional && nameCount >= ExperimentSetupData.STIMULUS_NATURAL_1 && nameCount <= ExperimentSetupData.STIMULUS_NATURAL_4) {
                display = false;
            } else if (!traditional && nameCount >= ExperimentSetupData.STIMULUS_TRADITIONAL_LABEL_1 && nameCount <= ExperimentSetupData.STIMULUS_TRADITIONAL_TARGET_2) {
                display = false;
            }
            if (display) {
                String fieldName = data.stimuliNames[nameCount];
                String formatName = data.getFormatStringForStimuliNum(nameCount);
                // Numbering restarts at 1 for each list, so TableProperty always receives a
                // positive number and shows it.
                int dataCount = 1;
                for (String valueName : list) {
                    tableDataList.add(new TableProperty(fieldName + " " + formatName, dataCount++, valueName));
                }
            }
            nameCount++;
        }
        
        ObservableList<TableProperty> tableData = FXCollections.observableArrayList(tableDataList);
        table.setItems(tableData);
    }
}
