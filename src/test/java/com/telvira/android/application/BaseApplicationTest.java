package com.telvira.android.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import util.IntegrityChecker;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * The test host is not signed with the maker's certificate, so the integrity check refuses it
     * and the delayed start-up work (premium check, sync on connectivity, notification) never runs.
     */
    @Test
    public void anAppNotSignedByItsMakerSkipsTheDelayedStartUpWork() {
        BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
        assertTrue(IntegrityChecker.isTampered(application));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(shadowOf(application).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}
