/*
 * Serves as the JavaFX entry point: main calls launch, which calls start. start loads the fonts,
 * builds the main window from FXMLDocument.fxml, applies the stylesheet and icon, and shows it.
 * The primary stage and the ExperimentSetupData are kept in static fields, so other windows reach
 * them through getStage and getData. setData replaces the whole data object for later callers.
 */
package tallatia;

import coms.ExperimentSetupData;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * Main application window
 */
public class TallaTia extends Application {
    
    public static final String APPLICATION_VERSION_MIN = "3.0",
                               APPLICATION_VERSION = "3.0";
    
    /**
     * Null until start runs. After that it holds the main window for getStage.
     */
    private static Stage stage;
    /**
     * One shared instance for all windows. setData swaps the reference, so code that saved the old
     * object keeps using it.
     */
    private static ExperimentSetupData data = new ExperimentSetupData();

    @Override
    public void start(Stage _stage) throws Exception {
        stage = _stage;
        
        // load custom fonts
        Font.loadFont(TallaTia.class.getResource("OpenSans-Regular.ttf").toExternalForm(), 10);
        Font.loadFont(TallaTia.class.getResource("OpenSans-Semibold.ttf").toExternalForm(), 10);
        Font.loadFont(TallaTia.class.getResource("OpenSans-Italic.ttf").toExternalForm(), 10);
        
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        
        Scene scene = new Scene(root);
        scene.getStylesheets().add("tallatia/setupStyle.css");
        stage.setScene(scene);
        stage.setTitle("GO-IRAP");
        stage.getIcons().add(new Image("tallatia/icon_GO_IRAP.png"));
        stage.show();
    }
    
    public static Stage getStage() {
        return stage;
    }
    
    public static void setData(ExperimentSetupData _data) {
        data = _data;
    }
    
    public static ExperimentSetupData getData() {
        return data;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }

}
