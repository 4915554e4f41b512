package me.evvivex.alsafadi.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in backend before the test run (surefire registers it as the JUnit listener). */
public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Backend.start();
    }
}
