package tallatia;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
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

    /** Types the path into the native chooser with this title and accepts it, or cancels it when path is null. */
    protected void answerChooser(String title, String path) throws Exception {
        String window = xdotool("search", "--sync", "--name", title).trim().split("\n")[0];
        xdotool("windowfocus", "--sync", window);
        Thread.sleep(500);
        if (path == null) {
            xdotool("key", "Escape");
        } else {
            xdotool("key", title.startsWith("Open") ? "ctrl+l" : "ctrl+a");
            xdotool("type", "--delay", "20", path);
            Thread.sleep(300);
            xdotool("key", "Return");
        }
        Thread.sleep(500);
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

    protected Stage stage() {
        return TallaTia.getStage();
    }
}
