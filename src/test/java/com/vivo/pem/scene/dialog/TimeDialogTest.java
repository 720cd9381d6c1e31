/*
 * Drives TimeDialog's countdown on the main looper, one simulated second at a time. The countdown
 * acts on a real Button whose label carries the remaining seconds and whose click listener counts
 * clicks. The tests check that each tick rewrites the bracketed count and that the dialog-bound
 * countdown ends by restoring the plain label and clicking once. They also check that the plain
 * countdown re-enables a disabled button instead, that nothing is queued without seconds or a
 * button, and how formatNegativeText rewrites a label.
 */
package com.vivo.pem.scene.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;

import com.vivo.pem.core.PemCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeDialogTest {
    private Application app;
    /**
     * Click counter updated by the listener set in button(). JUnit builds a new instance for each
     * test, so it starts at 0 every time.
     */
    private final int[] clicks = new int[1];

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets the shared static context before any TimeDialog is built in a test.
        PemCore.appContext = app;
    }

    private Button button(TimeDialog dialog) {
        Button button = new Button(app);
        // The starting label already has the form the dialog shows, for example negativeText
        // followed by "(3 s)" for a 3-second dialog, so the first tick has a count to replace.
        button.setText(dialog.negativeText + "(" + dialog.countdownSeconds + " s)");
        button.setOnClickListener(v -> clicks[0]++);
        dialog.setNegativeButton(button);
        return button;
    }

    /**
     * Both steps are needed: moving the fake clock only makes delayed messages due, and idling the
     * main looper is what runs them.
     */
    private static void second() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countdownWithDialogTicksThenRestoresLabelAndClicks() {
        TimeDialog dialog = new TimeDialog(3);
        Button button = button(dialog);
        dialog.startCountdownWithDialog(new AlertDialog.Builder(app).create());
        // With 3 seconds the label goes to "(2 s)", then "(1 s)", and on the third tick it returns
        // to the plain text with one click.
        second();
        assertEquals(dialog.negativeText + "(2 s)", button.getText().toString());
        assertEquals(0, clicks[0]);
        second();
        assertEquals(dialog.negativeText + "(1 s)", button.getText().toString());
        assertEquals(0, clicks[0]);
        second();
        assertEquals(dialog.negativeText, button.getText().toString());
        assertEquals(1, clicks[0]);
        // A fourth second leaves the count at 1, which shows that no further tick was queued after
        // the click.
        second();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void plainCountdownReenablesADisabledButtonInsteadOfClicking() {
        TimeDialog dialog = new TimeDialog(2);
        Button button = button(dialog);
        // The button is disabled first, so the test can show the plain countdown turning it back
        // on at the end rather than clicking it.
        button.setEnabled(false);
        dialog.startCountdown();
        second();
        assertEquals(dialog.negativeText + "(1 s)", button.getText().toString());
        second();
        assertTrue(button.isEnabled());
        assertEquals(0, clicks[0]);
    }

    @Test
    public void countdownNeedsSecondsAndAButton() {
        TimeDialog dialog = new TimeDialog(0);
        button(dialog);
        dialog.startCountdown();
        // No message with what 0 is queued when the seconds are 0, even though a button is
        // attached.
        assertFalse(dialog.handler.hasMessages(0));
        // This time the seconds are set but no button was attached, which must also queue nothing.
        dialog = new TimeDialog(5);
        dialog.startCountdown();
        assertFalse(dialog.handler.hasMessages(0));
    }

    @Test
    public void labelCountReplacesTheFirstParenthesis() {
        TimeDialog dialog = new TimeDialog(10);
        // The label is cut at its first "(" and the new count is appended, so "Close(10 s)" with 9
        // gives "Close(9 s)". A label with no bracket only gains the suffix. For "(x" the bracket
        // at index 0 is not cut, which gives "(x(5 s)".
        assertEquals("Close(9 s)", dialog.formatNegativeText("Close(10 s)", 9));
        assertEquals("Close(5 s)", dialog.formatNegativeText("Close", 5));
        assertEquals("(x(5 s)", dialog.formatNegativeText("(x", 5));
        // A count of 0 returns the label unchanged, and a null label returns null.
        assertEquals("Close(1 s)", dialog.formatNegativeText("Close(1 s)", 0));
        assertNull(dialog.formatNegativeText(null, 3));
    }
}
