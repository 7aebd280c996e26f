package tallatia;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import coms.ExperimentSetupData;

/**
 * Starts the setup window as the program does, under the X display the tests run on, and answers
 * its native file choosers with xdotool as a user at the keyboard would.
 */
public abstract class WindowTest extends FxRobot {

    @TempDir
    protected File dir;

    @BeforeEach
    void startSetupWindow() throws Exception {
        TallaTia.setData(new ExperimentSetupData());
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(TallaTia.class);
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    protected <T extends Node> T node(String id) {
        return lookup("#" + id).query();
    }

    /** The message of the dialog on show, which is then closed with the button named. */
    protected String answerDialog(String button) {
        WaitForAsyncUtils.waitForFxEvents();
        String message = lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        clickOn(button);
        return message;
    }

    /**
     * Types the path into the native chooser with this title and accepts it, or cancels it when
     * path is null. Tries again when the chooser is still open, as keys typed while it is still
     * drawing can go missing.
     */
    protected void answerChooser(String title, String path) throws Exception {
        for (int attempt = 0; attempt < 3; attempt++) {
            String window = xdotool("search", "--sync", "--onlyvisible", "--name", title).trim().split("\n")[0];
            xdotool("windowfocus", "--sync", window);
            Thread.sleep(500);
            if (path == null) {
                xdotool("key", "Escape");
            } else {
                if (title.startsWith("Open")) {
                    xdotool("key", "ctrl+l");
                    Thread.sleep(200);
                }
                xdotool("key", "ctrl+a");
                xdotool("type", "--delay", "20", path);
                Thread.sleep(300);
                xdotool("key", "Return");
            }
            for (int i = 0; i < 40 && !xdotool("search", "--onlyvisible", "--name", title).isBlank(); i++) {
                Thread.sleep(100);
            }
            if (xdotool("search", "--onlyvisible", "--name", title).isBlank()) {
                break;
            }
        }
        Thread.sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IllegalStateException("no window for xdotool " + String.join(" ", args));
        }
        return new String(process.getInputStream().readAllBytes());
    }

    /** A new settings file made with the New button, as a researcher starts. */
    protected File newFile(String name) throws Exception {
        File file = new File(dir, name);
        clickOn("#newFileButton");
        answerChooser("New IRAP file", file.getPath());
        return file;
    }

    protected void tab(int index) {
        interact(() -> this.<TabPane>node("tabPane").getSelectionModel().select(index));
    }

    protected void expand(String accordion, String pane) {
        interact(() -> this.<Accordion>node(accordion).setExpandedPane(this.<TitledPane>node(pane)));
        sleep(600); // the pane slides open
    }

    protected String text(String id) {
        return this.<TextInputControl>node(id).getText();
    }

    protected boolean selected(String id) {
        Node node = node(id);
        return node instanceof CheckBox ? ((CheckBox) node).isSelected() : ((Toggle) node).isSelected();
    }

    protected boolean disabled(String id) {
        return node(id).isDisabled();
    }

    protected void enter(String id, String text) {
        clickOn("#" + id);
        push(KeyCode.CONTROL, KeyCode.A);
        push(KeyCode.BACK_SPACE);
        write(text);
        push(KeyCode.TAB);
    }

    protected void load(File file) throws Exception {
        tab(0);
        clickOn("#loadFileButton");
        answerChooser("Open IRAP file", file.getPath());
    }

    protected Stage stage() {
        return TallaTia.getStage();
    }
}
