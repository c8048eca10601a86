package com.lormezo.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: opens the activity that the manifest names as launcher
 * and prints what its screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        for (String text : Screens.texts(Screens.launchHome())) System.out.println(text);
    }
}
