package com.pellerio.pddprice;

import android.app.Activity;

import io.github.libxposed.api.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program here (not a test): under Robolectric it launches MainActivity and prints what
 * its screen shows, then loads the module entry through the stand-in host into a shopping app's
 * process (package from the first argument) and resumes an activity there.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.pkg", args.length > 0 ? args[0] : "com.xunmeng.pinduoduo");
        Result r = JUnitCore.runClasses(Run.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Throwable {
            String pkg = System.getProperty("start.pkg");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            StringBuilder sb = new StringBuilder();
            MainActivityTest.texts(a.getWindow().getDecorView(), sb);
            System.out.println("== MainActivity ==\n" + sb);

            Host host = new Host();
            System.out.println("== " + pkg + " loaded: " + host.load(Start.class.getClassLoader(), pkg, Start.class.getClassLoader()));
            Activity act = Robolectric.buildActivity(Activity.class).create().get();
            host.invoke(Activity.class.getDeclaredMethod("onResume"), act);
            sb.setLength(0);
            MainActivityTest.texts(act.getWindow().getDecorView(), sb);
            System.out.println("== " + pkg + " activity after resume ==\n" + sb);
        }
    }
}
