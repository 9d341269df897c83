package veldedex.seven;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The base of the tests: each class runs the app under Robolectric with the backend stand-in
 * started, and each test begins from the stand-in's data as it is shipped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void resetServer() {
        StandInServer.reset();
    }
}
