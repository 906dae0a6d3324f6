/*
 * Runs MoviewoodActivity once from creation to destruction. It checks that both agents were
 * created, and that onStart connects the Google agent when an account is already chosen. It also
 * checks that saving state writes the resolving_error key, and that the destroy path leaves the
 * Google agent disconnected.
 */
package com.garbevel.moviewood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.garbevel.standin.EngineStandIn;
import com.garbevel.standin.FacebookStandIn;
import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.plus.model.people.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoviewoodActivityTest
{   @Test
    public void startCreatesBothAgentsAndForwardsTheLifecycle()
    {   EngineStandIn.calls.clear();
        FacebookStandIn.reset();
        PlayServicesStandIn.reset();
        // An account chosen in advance lets the start-up connect succeed without any sign-in
        // screen.
        PlayServicesStandIn.account = new Person("g1", "Gina", null);
        ActivityController<MoviewoodActivity> start = Robolectric.buildActivity(MoviewoodActivity.class).setup();
        // Runs the connect posted during onStart before the status is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(EngineStandIn.last("fb.initLifecycle"));
        assertNotNull(EngineStandIn.last("gp.initLifecycle"));
        // onStart reached the Google agent: its client connected and reported the user
        assertArrayEquals(new Object[] { true }, EngineStandIn.last("gp.statusChanged"));
        Bundle saved = new Bundle();
        start.saveInstanceState(saved);
        assertTrue(saved.containsKey("resolving_error"));
        start.pause().stop().destroy();
        assertFalse(MoviewoodActivity.sAgentGP.isConnected());
    }
}
