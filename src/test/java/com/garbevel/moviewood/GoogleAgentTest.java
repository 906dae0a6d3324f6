/*
 * Drives SocialAgentGP through MoviewoodActivity against PlayServicesStandIn, whose account and
 * people the tests set to play the user. Connects and people loads are posted to the main looper,
 * so each step is followed by idle(). Screens started for result are answered through answer(),
 * which checks the request code. The codes are 5001 for sign-in, 5002 for share, 5003 for
 * achievements and 5004 for the leaderboard. signIn chooses the account only after the sign-in
 * screen was requested, so the sign-in resolution is what completes the connection.
 */
package com.garbevel.moviewood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.garbevel.standin.EngineStandIn;
import com.garbevel.standin.FacebookStandIn;
import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GoogleAgentTest
{   private static final Person GINA = new Person("g1", "Gina", null);
    private ActivityController<MoviewoodActivity> app;
    private SocialAgentGP gp;

    @Before
    public void start()
    {   EngineStandIn.calls.clear();
        FacebookStandIn.reset();
        PlayServicesStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = Robolectric.buildActivity(MoviewoodActivity.class).setup();
        gp = MoviewoodActivity.sAgentGP;
        // Lets the connect attempt from onStart finish. With no account it fails without opening
        // the sign-in screen, as the first test checks.
        idle();
    }

    @After
    public void close()
    {   app.pause().stop().destroy();
    }

    private static void idle()
    {   shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started for result, answered with resultCode. */
    private Intent answer(int requestCode, int resultCode)
    {   ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivers the result with no data intent, and the host passes it on to the agent.
        shadowOf(app.get()).receiveResult(started.intent, resultCode, null);
        idle();
        return started.intent;
    }

    /** switchLogin(1), the user chooses Gina in the sign-in screen. */
    private void signIn()
    {   gp.switchLogin(1);
        idle();
        // The account is set after the screen was opened, as if picked there, so the connect after
        // RESULT_OK succeeds.
        PlayServicesStandIn.account = GINA;
        assertEquals(ConnectionResult.ACTION_SIGN_IN, answer(5001, Activity.RESULT_OK).getAction());
    }

    @Test
    public void signInOnlyOnRequestThenSignOutAndCancel()
    {   assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
        signIn();
        assertArrayEquals(new Object[] { true }, EngineStandIn.last("gp.statusChanged"));
        assertTrue(gp.hasUserInfo());

        gp.switchLogin(0);
        idle();
        assertArrayEquals(new Object[] { false }, EngineStandIn.last("gp.statusChanged"));
        EngineStandIn.calls.clear();
        gp.switchLogin(1);
        idle();
        // Cancelling the sign-in keeps the agent disconnected and reports false again.
        answer(5001, Activity.RESULT_CANCELED);
        assertArrayEquals(new Object[] { false }, EngineStandIn.last("gp.statusChanged"));
        assertFalse(gp.isConnected());
    }

    @Test
    public void friendsAreTheVisiblePeopleOrNullWithAReconnect()
    {   PlayServicesStandIn.people.add(new Person("p1", "Pia", null));
        PlayServicesStandIn.people.add(new Person("p2", "Pat", null));
        signIn();
        gp.loadFriends();
        idle();
        Person[] friends = (Person[]) EngineStandIn.last("gp.loadedFriends")[0];
        // Both visible people come back, in the order they were added.
        assertEquals("Pat", friends[1].getDisplayName());

        PlayServicesStandIn.account = null; // access revoked: the service answers SIGN_IN_REQUIRED
        gp.loadFriends();
        // Runs only the posted load, so its null result can be checked before the agent's
        // reconnect. The later idle() runs that reconnect with the account restored.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNull(EngineStandIn.last("gp.loadedFriends")[0]);
        PlayServicesStandIn.account = GINA;
        EngineStandIn.calls.clear();
        idle();
        assertArrayEquals(new Object[] { true }, EngineStandIn.last("gp.statusChanged"));
    }

    @Test
    public void pictureOfAPersonWithAnImageOrNull()
    {   ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registered under the URL without ?sz=50, so the agent's fetch has to use the image URL
        // without that query to find it.
        FacebookStandIn.files.put("https://lh3.test/p1/photo.jpg", png.toByteArray());
        PlayServicesStandIn.people.add(new Person("p1", "Pia", "https://lh3.test/p1/photo.jpg?sz=50"));
        PlayServicesStandIn.people.add(new Person("p2", "Pat", null));
        signIn();
        gp.loadPictureAsync("p1", 8, 8);
        idle();
        // Pia has an image URL and loads as an 8-pixel-wide bitmap. Pat has none and reports null.
        assertEquals(8, ((Bitmap) EngineStandIn.last("gp.loadedPicture")[1]).getWidth());
        gp.loadPictureAsync("p2", 8, 8);
        idle();
        assertArrayEquals(new Object[] { "p2", null }, EngineStandIn.last("gp.loadedPicture"));
    }

    @Test
    public void inviteOpensTheShareScreenAndItsResultIsReported()
    {   signIn();
        gp.inviteFriends("a,b", "Join me");
        // No idle() is needed, because the share screen is started at once. Its recipient list
        // holds the two ids split from "a,b".
        Intent share = answer(5002, Activity.RESULT_OK);
        assertEquals(2, share.getStringArrayListExtra("recipientIds").size());
        assertArrayEquals(new Object[] { 0 }, EngineStandIn.last("gp.invitesResult"));
    }

    @Test
    public void leaderboardShownAndScoredWhenConnectedOnly()
    {   signIn();
        gp.showLeaderboard("lb1");
        // The client is connected, so the score is submitted at once.
        gp.postLeaderboard("lb1", 120);
        assertEquals(120L, (long) PlayServicesStandIn.scores.get("lb1"));
        // The leaderboard screen is answered with
        // GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED.
        assertEquals("lb1", answer(5004, 10001).getStringExtra("leaderboardId"));
        assertFalse(gp.isConnected()); // 10001 cleared the account and reconnected

        // Now disconnected, the 500 is not submitted and the best stays 120.
        gp.postLeaderboard("lb1", 500);
        assertEquals(120L, (long) PlayServicesStandIn.scores.get("lb1"));
        // Showing while disconnected starts sign-in (5001) instead of the leaderboard.
        gp.showLeaderboard("lb1");
        idle();
        answer(5001, Activity.RESULT_CANCELED); // not connected: sign in again
    }

    @Test
    public void achievementsStepUnlockClampAndIgnoreZero()
    {   signIn();
        gp.showAchievement();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", answer(5003, Activity.RESULT_OK).getAction());
        // 7 steps against a total of 5 is clamped to 5. A total of 1 unlocks the achievement
        // instead of setting steps. 0 steps posts nothing.
        gp.postAchievement("steps", 7, 5);
        gp.postAchievement("once", 1, 1);
        gp.postAchievement("none", 0, 5);
        assertEquals(5, (int) PlayServicesStandIn.steps.get("steps"));
        assertTrue(PlayServicesStandIn.unlocked.contains("once"));
        assertFalse(PlayServicesStandIn.steps.containsKey("none"));

        gp.switchLogin(0);
        // After logout, the achievements request turns into a sign-in screen.
        gp.showAchievement();
        idle();
        answer(5001, Activity.RESULT_CANCELED);
    }
}
