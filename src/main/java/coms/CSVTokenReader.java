package coms;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the tab-terminated cells of a settings/results file one at a time. Line ends between rows
 * are skipped, two tabs in a row give an empty cell, and the end of the file gives null.
 */
public class CSVTokenReader {

    private final BufferedReader reader;
    private       String         currentToken = null;


    public CSVTokenReader (BufferedReader reader)
    {
        this.reader = reader;
    }

    public String getNextToken () throws IOException
    {
        StringBuilder token = new StringBuilder ();
        int c = reader.read ();

        while (c != -1 && c != '\t') {
            if (c != '\n' && c != '\r') {
                token.append ((char) c);
            }
            c = reader.read ();
        }

        // Text left after the last tab counts only when it is more than a line end.
        if (c == -1 && token.length () == 0) {
            currentToken = null;
        } else {
            currentToken = token.toString ();
        }

        return currentToken;
    }

    public String getCurrentToken ()
    {
        return currentToken;
    }
}
