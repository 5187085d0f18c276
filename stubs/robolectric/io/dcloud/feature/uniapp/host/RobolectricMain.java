// Part of the uni-app runtime stand-in: runs the Robolectric class named by its argument (the start
// or the library example) outside a test run, and exits non-zero when it fails.
package io.dcloud.feature.uniapp.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class RobolectricMain {

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Class.forName(args[0]));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
