// Stand-in for the native game engine, which is not in this repository: under Robolectric it binds
// the agents' native methods (shadows listed in robolectric.properties) and records each call with
// its arguments, so that tests and the launcher can read what the engine heard.
package com.garbevel.standin;

import android.graphics.Bitmap;

import com.garbevel.moviewood.SocialAgentFB;
import com.garbevel.moviewood.SocialAgentGP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineStandIn
{   /** Each call as {"fb.name" or "gp.name", arguments...}, in order. */
    public static final List<Object[]> calls = new ArrayList<Object[]>();

    static void record(Object... call)
    {   calls.add(call);
    }

    /** The arguments of the last call of that name, or null when there was none. */
    public static Object[] last(String name)
    {   Object[] found = null;
        for (Object[] call : calls) if (call[0].equals(name)) found = Arrays.copyOfRange(call, 1, call.length);
        return found;
    }

    public static String describe()
    {   StringBuilder out = new StringBuilder();
        for (Object[] call : calls) out.append(Arrays.deepToString(call)).append('\n');
        return out.toString();
    }

    /**
     * Each shadow only appends its name and arguments to calls and does none of the native
     * engine's work.
     */
    @Implements(SocialAgentFB.class)
    public static class FB
    {   @Implementation protected static void initLifecycle() { record("fb.initLifecycle"); }
        @Implementation protected static void statusChanged(boolean connected) { record("fb.statusChanged", connected); }
        @Implementation protected static void invitesResult(int result) { record("fb.invitesResult", result); }
        @Implementation protected static void publishResult(int result) { record("fb.publishResult", result); }
        @Implementation protected static void loadedFriends(Object[] array) { record("fb.loadedFriends", (Object) array); }
        @Implementation protected static void loadedPicture(String user, Bitmap picture) { record("fb.loadedPicture", user, picture); }
        @Implementation protected static void pageHasStatus(int status, int callbackID) { record("fb.pageHasStatus", status, callbackID); }
    }

    @Implements(SocialAgentGP.class)
    public static class GP
    {   @Implementation protected static void initLifecycle() { record("gp.initLifecycle"); }
        @Implementation protected static void statusChanged(boolean connected) { record("gp.statusChanged", connected); }
        @Implementation protected static void invitesResult(int result) { record("gp.invitesResult", result); }
        @Implementation protected static void publishResult(int result) { record("gp.publishResult", result); }
        @Implementation protected static void loadedFriends(Object[] array) { record("gp.loadedFriends", (Object) array); }
        @Implementation protected static void loadedPicture(String user, Bitmap picture) { record("gp.loadedPicture", user, picture); }
    }
}
