/*
 * Drives SocialAgentFB through a Robolectric-built MoviewoodActivity, backed by FacebookStandIn
 * and EngineStandIn. The tests read what the agent reports through EngineStandIn.last, which gives
 * the argument array of the latest recorded call under a name. Each test starts from a cleared
 * call log, reset FacebookStandIn data, no active session and AsyncTasks that run inline. Each
 * step is followed by idle() so that posted work finishes before the assertion. A login is played
 * out by building LoginActivity from the intent the session started for result, accepting it, and
 * handing its result back to the host.
 */
package com.garbevel.moviewood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.garbevel.standin.EngineStandIn;
import com.garbevel.standin.FacebookStandIn;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FacebookAgentTest
{   private ActivityController<MoviewoodActivity> app;
    private SocialAgentFB fb;

    @Before
    public void start()
    {   EngineStandIn.calls.clear();
        FacebookStandIn.reset();
        // AsyncTask bodies now run synchronously on the calling thread, so only their posted
        // results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is granted before the activity is built, so it already holds when the agent makes
        // its first call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // A session left by an earlier test would otherwise be picked up by the new agent.
        Session.setActiveSession(null);
        app = Robolectric.buildActivity(MoviewoodActivity.class).setup();
        fb = MoviewoodActivity.sAgentFB;
        // Runs whatever the agent posted during setup, so each test begins from a settled state.
        idle();
    }

    @After
    public void close()
    {   app.pause().stop().destroy();
        Session.getActiveSession().closeAndClearTokenInformation(); // the SDK keeps the first test's token cache
    }

    private static void idle()
    {   shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user accepts the login screen that the session started for result; its result goes back to the host. */
    private void answerLogin()
    {   ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        // The login screen is built from the exact intent the session requested, so it receives
        // that request.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // Robolectric leaves the calling package unset. It is set to the host's package before
        // setup so the screen sees a caller.
        shadowOf(login.get()).setCallingPackage(app.get().getPackageName());
        login.setup();
        idle();
        FacebookStandIn.acceptLogin();
        idle();
        // The login screen's result code and intent reach the host's onActivityResult, which
        // MoviewoodActivity passes on to both agents.
        shadowOf(app.get()).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        idle();
    }

    private void login()
    {   fb.switchLogin(1);
        idle();
        answerLogin();
    }

    @Test
    public void loginFetchesAndCachesTheUserARestartRestoresItLogoutClosesTheSession()
    {   login();
        assertArrayEquals(new Object[] { true }, EngineStandIn.last("fb.statusChanged"));
        SharedPreferences cache = app.get().getSharedPreferences("user_preferences", Activity.MODE_PRIVATE);
        assertEquals("u1", cache.getString("fb_userid", null));
        assertEquals("Una", cache.getString("fb_usernm", null));

        // Simulates a restart: the activity is torn down and the active session dropped, while the
        // shared preferences survive. The server-side name is changed so that the later name check
        // can only pass if the name came from those preferences.
        app.pause().stop().destroy();
        Session.setActiveSession(null);
        EngineStandIn.calls.clear();
        FacebookStandIn.userName = "changed on the server";
        app = Robolectric.buildActivity(MoviewoodActivity.class).setup();
        fb = MoviewoodActivity.sAgentFB;
        idle();
        assertArrayEquals(new Object[] { true }, EngineStandIn.last("fb.statusChanged"));
        assertTrue(fb.isConnected());
        assertEquals("Una", cache.getString("fb_usernm", null)); // restored from the cache, not fetched again

        // Logging out must report false to the engine and leave the agent disconnected.
        fb.switchLogin(0);
        idle();
        assertArrayEquals(new Object[] { false }, EngineStandIn.last("fb.statusChanged"));
        assertFalse(fb.isConnected());
    }

    @Test
    public void pageOpensAndItsLikeStatusIsQueried()
    {   fb.openPageByIndex("p1");
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://facebook.com/p1", view.getDataString());

        // The second argument is echoed back as a tag. Before login the status is -1 (tag 7).
        // After login it is 1 when the page is among the user's likes (p1, tag 8) and 0 otherwise
        // (p2, tag 9).
        fb.queryPageStatus("p1", 7);
        idle();
        assertArrayEquals(new Object[] { -1, 7 }, EngineStandIn.last("fb.pageHasStatus"));
        login();
        FacebookStandIn.likes.add("p1");
        fb.queryPageStatus("p1", 8);
        idle();
        assertArrayEquals(new Object[] { 1, 8 }, EngineStandIn.last("fb.pageHasStatus"));
        fb.queryPageStatus("p2", 9);
        idle();
        assertArrayEquals(new Object[] { 0, 9 }, EngineStandIn.last("fb.pageHasStatus"));
    }

    @Test
    public void friendsInGameComeFirstThenInvitableOnes() throws Exception
    {   FacebookStandIn.friends.add(new JSONObject("{id:f1,name:Fay,picture:{data:{url:'https://pic/f1',is_silhouette:false}}}"));
        FacebookStandIn.invitable.add(new JSONObject("{id:i1,name:Ivo,picture:{data:{url:'https://pic/i1',is_silhouette:true}}}"));
        login();
        fb.loadFriends();
        idle();
        Object[] friends = (Object[]) EngineStandIn.last("fb.loadedFriends")[0];
        assertEquals(2, friends.length);
        assertEquals("Fay", ((GraphObject) friends[0]).getProperty("name"));
        assertEquals("https://pic/f1", fb.getPictureURL((GraphObject) friends[0]));
        // Ivo's picture is marked as a silhouette, so getPictureURL gives null for him, while
        // Fay's gives her URL.
        assertNull(fb.getPictureURL((GraphObject) friends[1]));
    }

    @Test
    public void pictureLoadsAsBitmapOrNull()
    {   ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only u2 has a picture. Loading u3 reports the id with a null bitmap.
        FacebookStandIn.pictures.put("u2", png.toByteArray());
        fb.loadPictureAsync("u2", 4, 4);
        idle();
        assertEquals(4, ((Bitmap) EngineStandIn.last("fb.loadedPicture")[1]).getWidth());
        fb.loadPictureAsync("u3", 4, 4);
        idle();
        assertArrayEquals(new Object[] { "u3", null }, EngineStandIn.last("fb.loadedPicture"));
    }

    @Test
    public void invitesAreSentOrCancelled()
    {   login();
        fb.inviteFriends("f1,f2", "Come and play");
        idle();
        // The request dialog ends with this redirect. A request id with recipients counts as sent
        // (1), and a bare success URL with none counts as cancelled (0).
        FacebookStandIn.redirect("fbconnect://success?request=42&to%5B0%5D=f1&to%5B1%5D=f2");
        idle();
        assertArrayEquals(new Object[] { 1 }, EngineStandIn.last("fb.invitesResult"));
        fb.inviteFriends("f1", null);
        idle();
        FacebookStandIn.redirect("fbconnect://success");
        idle();
        assertArrayEquals(new Object[] { 0 }, EngineStandIn.last("fb.invitesResult"));
    }

    @Test
    public void postMessageAsksForPublishPermissionThenPostsThroughTheFeedDialog()
    {   login();
        // The first post needs publish permission, so it starts another login screen before the
        // feed dialog opens.
        fb.postMessage("Title", "Desc", "https://img/1.png");
        idle();
        answerLogin();
        assertTrue(Uri.parse(shadowOf(FacebookStandIn.page()).getLastLoadedUrl()).getPath().endsWith("dialog/feed"));
        // A post_id in the redirect means the post went out (1); without one the result is 0.
        FacebookStandIn.redirect("fbconnect://success?post_id=1_2");
        idle();
        assertArrayEquals(new Object[] { 1 }, EngineStandIn.last("fb.publishResult"));

        // Permission was granted above, so this time the feed dialog opens without another login.
        fb.postMessage("Title", "Desc", null);
        idle();
        FacebookStandIn.redirect("fbconnect://success");
        idle();
        assertArrayEquals(new Object[] { 0 }, EngineStandIn.last("fb.publishResult"));
    }

    @Test
    public void postPictureUploadsThePixelsWithRedAndBlueSwapped()
    {   login();
        // With red and blue swapped, 0xFF0000FF (blue as an Android ARGB int) is uploaded as red,
        // and 0xFFFF0000 (red) as blue.
        fb.postPicture(new int[] { 0xFF0000FF, 0xFFFF0000 }, 2, 1);
        idle();
        // The upload only happens after the publish-permission login is answered, and then it
        // reports 1.
        answerLogin();
        assertArrayEquals(new Object[] { 1 }, EngineStandIn.last("fb.publishResult"));
        byte[] photo = FacebookStandIn.photos.get(0);
        Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(Color.RED, uploaded.getPixel(0, 0));
        assertEquals(Color.BLUE, uploaded.getPixel(1, 0));
    }
}
