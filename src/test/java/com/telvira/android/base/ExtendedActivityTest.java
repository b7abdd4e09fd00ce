/*
 * Tests two behaviours of the base activity through minimal subclasses: which elevation hook runs,
 * and when a screen stops getting event-bus messages. PlainScreen builds in code an app bar that
 * contains a toolbar, using the app bar and toolbar ids, and keeps the last message it receives.
 * FlatScreen only adds an override of the elevation hook. The tests read the base class's
 * appBarLayout field on the built screens.
 */
package com.telvira.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.telvira.android.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.event.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class ExtendedActivityTest {

    /** A screen with an app bar, as the app's layouts have. */
    public static class PlainScreen extends ExtendedActivity {
        /**
         * The last event delivered; null until the first post arrives.
         */
        MessageEvent received;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AppBarLayout appBar = new AppBarLayout(this);
            appBar.setId(R.id.app_bar_layout);
            Toolbar bar = new Toolbar(this);
            bar.setId(R.id.material_toolbar);
            appBar.addView(bar);
            setContentView(appBar);
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            received = event;
        }
    }

    /** Overrides the elevation hook under one of its names, as CloudFilesActivity does. */
    public static class FlatScreen extends PlainScreen {
        @Override
        public void updateElevation() {
            // Sets a drawable for elevation; the test expects this to give the app bar a state
            // list animator.
            setElevationDrawable(R.drawable.selector_elevation_none);
        }
    }

    @Test
    public void theElevationHookASubclassOverridesIsTheOneThatRuns() {
        // The theme gives no animator; the override gives the app bar its own.
        assertNull(Robolectric.buildActivity(PlainScreen.class).setup().get().appBarLayout.getStateListAnimator());
        // Only the overriding subclass ends up with an animator on its app bar.
        assertNotNull(Robolectric.buildActivity(FlatScreen.class).setup().get().appBarLayout.getStateListAnimator());
    }

    @Test
    public void aScreenReceivesPostedEventsUntilItIsDestroyed() {
        // setup runs create through resume; the assertion right after the post expects the event
        // to have arrived already.
        ActivityController<PlainScreen> controller = Robolectric.buildActivity(PlainScreen.class).setup();
        EventBus.getDefault().post(new MessageEvent("refresh_preview_list"));
        assertEquals("refresh_preview_list", controller.get().received.getAction());

        controller.destroy();
        EventBus.getDefault().post(new MessageEvent("synchronized"));
        // After destroy, the second post must not replace the recorded event, so the destroyed
        // screen no longer receives.
        assertEquals("refresh_preview_list", controller.get().received.getAction());
    }
}
