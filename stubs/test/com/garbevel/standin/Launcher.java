// Starts the app on this machine: Robolectric stands in for the device. It runs the launcher
// activity through create, start and resume, prints the app's log (tag moviewood) and what the
// engine stand-in received, and closes it. Run: mvn -B -q test -Dtest=Launcher
package com.garbevel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevel.moviewood.MoviewoodActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{   @Test
    public void start()
    {   FacebookStandIn.reset(); // Facebook's servers, answered in-process
        ActivityController<MoviewoodActivity> app = Robolectric.buildActivity(MoviewoodActivity.class).setup();
        // Runs only the tasks already posted to the main looper, while on a device the looper
        // keeps running until the app closes.
        shadowOf(Looper.getMainLooper()).idle();
        app.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("moviewood")) System.out.println("log: " + item.msg);
        System.out.println("engine stand-in received:\n" + EngineStandIn.describe());
    }
}
