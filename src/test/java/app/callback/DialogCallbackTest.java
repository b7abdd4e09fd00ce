/*
 * Checks which of its overridden methods a DialogCallback reaches for each button event. The
 * anonymous callback records each call as a verb and the dialog value in calls. A positive click
 * has to reach only onConfirm, recorded as "confirm". The negative, neutral and add events have to
 * reach onStart, recorded as "decline". onAlternative has to reach onAppendClicked.
 */
package app.callback;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DialogCallbackTest {

    /**
     * A fresh list for each test, since JUnit creates a new instance of the test class for every
     * test method.
     */
    private final List<String> calls = new ArrayList<>();

    /** Overrides the names the app's callers write, each recording itself. */
    private final DialogCallback<String> callback = new DialogCallback<String>() {
        @Override
        public void onConfirm(String dialog) {
            calls.add("confirm " + dialog);
        }

        @Override
        public void onStart(String dialog) {
            calls.add("decline " + dialog);
        }

        @Override
        public void onAppendClicked(String dialog) {
            calls.add("append " + dialog);
        }
    };

    @Test
    public void aPositiveClickReachesTheConfirmOverrideOnly() {
        // The assertion also requires that no other override ran, because calls must hold exactly
        // one entry.
        callback.onPositiveClick("confirm-dialog");
        assertEquals(List.of("confirm confirm-dialog"), calls);
    }

    @Test
    public void negativeResetAndAddButtonsReachTheNegativeFamily() {
        // All three events are expected to reach onStart, in the order they are called: a, b, c.
        callback.onNegativeClick("a");
        callback.onNeutral("b");
        callback.onAdd("c");
        assertEquals(List.of("decline a", "decline b", "decline c"), calls);
    }

    @Test
    public void theAlternativeButtonReachesOnAppendClicked() {
        callback.onAlternative("merge");
        assertEquals(List.of("append merge"), calls);
    }
}
