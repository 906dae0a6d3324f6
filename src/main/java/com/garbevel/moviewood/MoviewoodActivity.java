/*
 * Loads the native library when the class is first loaded, then creates the Facebook and Google
 * agents in onCreate. It passes every lifecycle step, the saved state and each activity result to
 * both agents, always Facebook first. Going up, the superclass runs before the agents; going down,
 * it runs after them. So the agents start on an activity that is already running, and they stop
 * while it is still alive.
 */
package com.garbevel.moviewood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: loads the native engine and hosts the social agents, which the engine reaches
 * through the static fields below. Lifecycle calls and activity results are forwarded to both.
 */
public class MoviewoodActivity extends Activity
{   public static SocialAgentFB sAgentFB;
    public static SocialAgentGP sAgentGP;

    /**
     * This runs once per class load, before any instance exists. If the library cannot be loaded,
     * the error escapes class initialization and no activity can be created.
     */
    static
    {   System.loadLibrary("moviewood");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        // Every onCreate overwrites both static fields. After a recreation they point to the
        // newest instance's agents, and the older ones are no longer reachable through them.
        sAgentFB = new SocialAgentFB(this, savedInstanceState);
        sAgentGP = new SocialAgentGP(this, savedInstanceState);
    }

    @Override
    protected void onStart()
    {   super.onStart();
        sAgentFB.onStart();
        sAgentGP.onStart();
    }

    @Override
    protected void onResume()
    {   super.onResume();
        sAgentFB.onResume();
        sAgentGP.onResume();
    }

    @Override
    protected void onPause()
    {   sAgentFB.onPause();
        sAgentGP.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {   sAgentFB.onStop();
        sAgentGP.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {   sAgentFB.onDestroy();
        sAgentGP.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {   super.onSaveInstanceState(outState);
        sAgentFB.onSaveInstanceState(outState);
        sAgentGP.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   super.onActivityResult(requestCode, resultCode, data);
        sAgentFB.onActivityResult(requestCode, resultCode, data);
        sAgentGP.onActivityResult(requestCode, resultCode, data);
    }
}
