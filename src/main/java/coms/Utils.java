package coms;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small helpers shared by the setup window and the client.
 */
public class Utils {

    /**
     * Returns 0 for null or anything that is not an integer, e.g. "[null]".
     */
    public static int safeParseInt (String text)
    {
        try {
            return Integer.parseInt (text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static float safeParseFloat (String text)
    {
        try {
            return Float.parseFloat (text);
        } catch (NumberFormatException | NullPointerException ex) {
            return 0;
        }
    }

    /**
     * Breaks the text at spaces so that no line is longer than limit characters, unless a single
     * word is.
     */
    public static String linewrap (int limit, String text)
    {
        StringBuilder result = new StringBuilder ();
        int lineLength = 0;

        for (String word : text.split (" ")) {
            if (lineLength > 0 && lineLength + 1 + word.length () > limit) {
                result.append ('\n');
                lineLength = 0;
            } else if (result.length () > 0) {
                result.append (' ');
                lineLength++;
            }
            result.append (word);
            lineLength += word.length ();
        }

        return result.toString ();
    }

    /**
     * Opens the URL in the system's default browser. Throws when there is none or the URL is bad.
     * The browser itself is opened on a thread of its own: on Linux, Desktop.browse blocks when it
     * is called on the JavaFX Application Thread.
     */
    public static void openURL (String url) throws Exception
    {
        URI uri = new URI (url);

        if (!Desktop.isDesktopSupported () || !Desktop.getDesktop ().isSupported (Desktop.Action.BROWSE)) {
            throw new UnsupportedOperationException ("No browser to open " + url);
        }

        new Thread (() -> {
            try {
                Desktop.getDesktop ().browse (uri);
            } catch (IOException ex) {
                Logger.getLogger (Utils.class.getName ()).log (Level.SEVERE, null, ex);
            }
        }).start ();
    }
}
