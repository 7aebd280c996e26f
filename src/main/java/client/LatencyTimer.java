/*
 * Runs a background thread that waits a fixed number of milliseconds from the moment run() starts,
 * checking the clock every 20 ms, and on timeout turns the attached label red and sets finished.
 * destroy() clears running, which ends the loop without setting finished, so isFinished() tells a
 * timeout apart from a stop.
 */
package client;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

public class LatencyTimer extends Thread {

    /**
     * Cleared by destroy() from another thread or by the loop itself on timeout; volatile so the
     * polling loop sees the change.
     */
    private volatile boolean     running;
    private       Label       feedbackLabel = null;

    private final long        waitTime;
    private       long        startTime;

    /**
     * True only once the wait has elapsed, never after destroy().
     */
    private volatile boolean     finished;


    public LatencyTimer (long waitTime)
    {
        this.waitTime  = waitTime;
        this.running   = true;
        this.startTime = 0;

        this.finished  = false;
    }

    public boolean isRunning ()
    {
        return running;
    }

    public boolean isFinished ()
    {
        return finished;
    }

    public void destroy ()
    {
        running = false;

        System.out.println ("LatencyTimer destroyed");
    }


    public void setfeedbackLabelNode (Label feedbackLabel)
    {
        this.feedbackLabel = feedbackLabel;
    }

    @Override
    public void run ()
    {
        // Taken here rather than in the constructor, so the wait is counted from start(), not from
        // construction.
        startTime = Calendar.getInstance ().getTimeInMillis ();

        System.out.println ("LatencyTimer started");

        while (running) {
            long timeDif = Calendar.getInstance ().getTimeInMillis () - startTime;

            if (timeDif >= waitTime) {

                System.out.println ("LatencyTimer finished");

                if (feedbackLabel != null) {
                    // setTextFill is posted to the JavaFX application thread because this code
                    // runs on the timer thread.
                    Platform.runLater (new Runnable () {
                        public void run () {
                            feedbackLabel.setTextFill (Color.RED);
                        }
                    });

                    System.out.println ("LatencyTimer feedbackLabel colour set to red");

                } else {
                    System.out.println ("LatencyTimer feedbackLabel is null!");
                }

                running  = false;
                finished = true;

            } else {
                try {
                    // The 20 ms sleep means the timeout fires up to about 20 ms late, plus
                    // scheduling delay.
                    Thread.sleep (20);

                } catch (InterruptedException ex) {
                    // An interrupt is only logged and the loop keeps going; only running ends it.
                    Logger.getLogger (LatencyTimer.class.getName ()).log (Level.SEVERE, null, ex);
                }
            }
        }

    }

}
