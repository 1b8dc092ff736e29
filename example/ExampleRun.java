package com.meltelin.apphub.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts ExampleActivity under Robolectric, the Android host here; example/run runs it. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static boolean done() {
        return ExampleActivity.pending == 0 && ShadowLog.getLogsForTag("CollectionMain").stream()
                .anyMatch(l -> l.msg.matches("upload(Data result| success| error).*"));
    }

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 3000 && !done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowLog.getLogsForTag("CollectionMain").forEach(l -> System.out.println("example: collect: " + l.msg));
        if (!done()) {
            throw new AssertionError("the example's jobs did not all answer");
        }
    }
}
