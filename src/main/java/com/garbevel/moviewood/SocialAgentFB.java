/*
 * Connects a native layer to the Facebook Android SDK for login and logout, the user's id and
 * name, friend lists, page likes, app invites, profile pictures, and posting text or pictures.
 * Every outcome is reported back through static native methods. The host activity builds it in
 * onCreate and forwards its lifecycle calls and activity results, which feed the SDK's
 * UiLifecycleHelper. Session changes then arrive in onSessionStateChange, which fetches user info,
 * reports connection status and resumes any post left waiting for login or publish permission. SDK
 * requests and dialogs are started on the UI thread through runOnUiThread. Most results reach
 * native code as small ints: 1 for success, 0 for cancelled or empty, -1 for failure.
 */
package com.garbevel.moviewood;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SocialAgentFB
{   // ------------------------------------------------------------------------
    /**
     * initLifecycle runs before any field is set. The status callback is built before the helper
     * because UiLifecycleHelper takes it as an argument. The active session is read only after the
     * helper's onCreate has been given the saved state.
     */
    public SocialAgentFB(Activity hostActivity, Bundle savedInstanceState)
    {   mAppID = Utility.getMetadataApplicationId(hostActivity);
        Log.d("moviewood", "fb create lifecycle for app_id " + mAppID);
        initLifecycle();
        
        mActivity = hostActivity;        
        
        mOnStatus = new Session.StatusCallback()
        {   public void call(Session session, SessionState state, Exception exception)
            {   onSessionStateChange(session, state, exception);
            }
        };
        mFacebook = new UiLifecycleHelper(mActivity, mOnStatus);
        mFacebook.onCreate(savedInstanceState);
        
        // check cached user info
        if (Session.getActiveSession().getState() == SessionState.CREATED_TOKEN_LOADED)
        {   SharedPreferences shr = mActivity.getSharedPreferences("user_preferences", Activity.MODE_PRIVATE);
            // A session restored with a cached token has not queried the user yet, so id and name
            // come from the preferences that getUserInfo writes. Either may be null if it was
            // never stored, and then hasUserInfo stays false until a fresh query.
            mUserID = shr.getString(CACHED_USER_ID, null);
            mUserNM = shr.getString(CACHED_USER_NM, null);
            if (hasUserInfo()) Log.i("moviewood", "fb user loaded: " + mUserID + " name: " + mUserNM);            
        }
    }
    
    // ------------------------------------------------------------------------
    public boolean isConnected()
    {   Session session = Session.getActiveSession();
        // Reads the SDK's current active session on every call rather than a stored reference, so
        // it follows a session that handlePendingMessage has replaced.
        return session.isOpened();
    }

    // ------------------------------------------------------------------------
    public boolean hasUserInfo()
    {   return ((mUserID != null) && (mUserNM != null));
    }

    /**
     * Asks the Graph "me" node for the user's id and name. On a reply it updates both fields and
     * the preference cache, then reports status to native code.
     */
    public void getUserInfo()
    {   Log.i("moviewood", "fb wants load user info");
        final Session session = Session.getActiveSession();
        
        Bundle params = new Bundle();
        // Only id and name are requested, the two values that hasUserInfo checks.
        params.putString("fields", "id,name");
        
        Request getUserInfo = new Request(session, "me", params, null,
        new Request.Callback()
        {   public void onCompleted(Response response)
            {   GraphObject obj = response.getGraphObject();
                if (obj != null)
                {   mUserID = (String)obj.getProperty("id");
                    mUserNM = (String)obj.getProperty("name");                
                    Log.i("moviewood", "fb query user id: " + mUserID + " name: " + mUserNM);                
                    
                    // put user info to preferences
                    SharedPreferences shr = mActivity.getSharedPreferences("user_preferences", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shr.edit();
                    editor.putString(CACHED_USER_ID, mUserID);
                    editor.putString(CACHED_USER_NM, mUserNM);
                    editor.commit();                    
                }                 
                else Log.i("moviewood", "fb query failed: " + response);                
                // Runs on success and on failure alike, so native code always gets statusChanged
                // with isConnected() && hasUserInfo(). After a failed query with nothing cached,
                // that value is false.
                queryCurrentStatus();
            }
        });
        getUserInfo.executeAsync();
    }

    // ------------------------------------------------------------------------
    public void switchLogin(final int forceState)
    {   mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   try {
                    Session session = Session.getActiveSession();
                    // A login already in progress is left alone, so repeated calls do not start a
                    // second one.
                    if (session.getState() == SessionState.OPENING) return;
                    
                    if (session.isOpened())
                    {   Log.i("moviewood", "fb switch session (now opened) forceState: " + forceState);
                        // forceState 1 forces a fresh login with cleared tokens. Any other
                        // non-zero value fetches user info if it is missing and otherwise logs
                        // out. forceState 0 logs out an open session and does nothing when there
                        // is no open session.
                        if (forceState == 1)
                        {   // reset user info
                            // Clearing the token before reopening makes the user log in again with
                            // DEF_PERMISSIONS instead of reusing the cached token.
                            session.closeAndClearTokenInformation();
                            
                            // reopen session
                            Session.openActiveSession(mActivity, true, DEF_PERMISSIONS, mOnStatus);                            
                        }
                        else if (!hasUserInfo() && (forceState != 0)) getUserInfo();
                        else session.closeAndClearTokenInformation();
                    }
                    else if (forceState != 0)
                    {   if (session.isClosed())
                        {   Log.i("moviewood", "fb switch session (now closed) forceState: " + forceState);
                            // A closed session cannot be opened again, so openActiveSession
                            // creates and opens a new active session.
                            Session.openActiveSession(mActivity, true, DEF_PERMISSIONS, mOnStatus);
                        }
                        else
                        {   Log.i("moviewood", "fb switch session (now created) forceState: " + forceState);
                            // A session that exists but was never opened, such as one in CREATED
                            // or CREATED_TOKEN_LOADED, is opened in place for reading.
                            // SSO_WITH_FALLBACK tries the installed app's single sign-on first and
                            // falls back to a web login.
                            Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
                            openRequest.setPermissions(DEF_PERMISSIONS);
                            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                            session.openForRead(openRequest);
                        }                        
                    }
                } catch (Exception e) { e.printStackTrace(); queryCurrentStatus(); }
            }
        });
    }
    
    // ------------------------------------------------------------------------
    public void openPageByIndex(final String pageIdx)
    {   Log.i("moviewood", "fb wants open page " + pageIdx);        
        final Uri uri = Uri.parse("https://facebook.com/" + pageIdx);
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Reports through pageHasStatus whether the user likes the page: 1 for yes, 0 for no, and -1
     * when not connected or when the reply has no data. nativeCallbackID is passed back unchanged
     * so native code can match the reply to its query.
     */
    public void queryPageStatus(String pageIdx, final int nativeCallbackID)
    {   if (!isConnected())
        {   queryPageHasStatus(-1, nativeCallbackID);
            return;
        }
        
        Log.i("moviewood", "fb wants query page status " + pageIdx);
        // The me/likes/<page> edge returns a list that holds the page only if the user likes it.
        String path = "me/likes/" + pageIdx;
        final Request likeQuery = new Request(Session.getActiveSession(), path, null, null,
                                              new Request.Callback()
        {   public void onCompleted(Response response)
            {   GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
                GraphObjectList<GraphObject> data = (result != null)? result.getData() : null;
                // For example, a reply with one entry gives 1, an empty list gives 0, and an error
                // reply with no graph object gives -1.
                final int status = (data != null)? ((data.size() > 0)? 1 : 0) : -1;
                Log.i("moviewood", "fb page status is " + status);
                queryPageHasStatus(status, nativeCallbackID);
            }
        });
        
        // The request may be built on any thread, but it is started on the UI thread.
        mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   likeQuery.executeAsync();               
            }
        });
    }

    // ------------------------------------------------------------------------
    public void loadFriends()
    {   Log.i("moviewood", "fb wants load friends");

        // build friends query
        final Session session = Session.getActiveSession();        
        final Bundle params = new Bundle();
        // The same fields are used for both friend queries. Each friend carries a 64 by 64 picture
        // and the installed flag that marks users of this app.
        params.putString("fields", "id,name,gender,picture.width(64).height(64),installed");
        
        // A single callback instance handles both replies in sequence: first me/friends, then
        // me/invitable_friends. If either reply lacks data, the failure is logged and
        // loadedFriends is never called.
        final Request getIngameFriends = new Request(session, "me/friends", params, null,
        new Request.Callback()
        {   private GraphObjectList<GraphObject> ingameFriends = null;
            private GraphObjectList<GraphObject> invitableFriends = null;
            
            public void onCompleted(Response response)
            {   GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
                GraphObjectList<GraphObject> data = (result != null)? result.getData() : null;
                
                if (data != null)
                {   if (ingameFriends == null)
                    {   // query possible invitations from currently used ingame friends
                        ingameFriends = data;
                        Log.i("moviewood", "fb load ingame friends done: " + ingameFriends.size());
                        
                        // Passing this reuses the callback, so its second onCompleted sees
                        // ingameFriends already set and takes the invitable branch.
                        final Request getInvitableFriends = new Request(session, "me/invitable_friends", params, null, this);
                        mActivity.runOnUiThread(new Runnable()
                        {   public void run()
                            {   getInvitableFriends.executeAsync();
                            }
                        });
                    }
                    else
                    {   invitableFriends = data;
                        Log.i("moviewood", "fb load invitable friends done: " + invitableFriends.size());                        
                        // In-game friends come before invitable ones in the array that native code
                        // receives.
                        queryLoadedFriends(ingameFriends, invitableFriends);
                    }
                }                 
                else Log.i("moviewood", "fb load friends failed: " + response);                                
            }
        });

        // execute on UI thread
        mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   getIngameFriends.executeAsync();
            }
        });
    }
    
    /**
     * Returns null if the URL is malformed, the connection fails or the stream does not decode as
     * an image. It blocks on the network, and Android rejects network calls on the main thread,
     * which is why loadPictureAsync runs it in doInBackground.
     */
    public Bitmap loadPicture(String pictureLink)
    {   Bitmap fbIcon = null;
        HttpURLConnection connection = null;
        try {
            URL fbLink = new URL(pictureLink);
            connection = (HttpURLConnection)fbLink.openConnection();
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            fbIcon = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception e)
        {   e.printStackTrace();
        } finally
        {   // releases the connection and its stream, whether the load worked or not
            if (connection != null)
            {   connection.disconnect();
            }
        }
        return fbIcon;
    }
    
    public Bitmap loadPicture(String user_id, int size_w, int size_h)
    {   return loadPicture("https://graph.facebook.com/" + user_id + "/picture?width=" + size_w + "&height=" + size_h);
    }
    
    /**
     * The AsyncTask is created and started on the UI thread. onPostExecute also runs there and
     * hands native code the user id with the bitmap, or with null if loading failed.
     */
    public void loadPictureAsync(final String user, final int w, final int h)
    {   mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   AsyncTask<Void, Void, Bitmap> loader = new AsyncTask<Void, Void, Bitmap>()
                {   public Bitmap doInBackground(Void... voids)
                    {   return loadPicture(user, w, h);
                    }
                    
                    protected void onPostExecute(Bitmap bitmap)
                    {   loadedPicture(user, bitmap);
                    }
                };
                loader.execute();
            }
        });
    }
    
    /**
     * Returns the picture URL found on a friend object, or null when there is no picture, when the
     * picture is the default silhouette, or when the nested JSON lacks a key.
     */
    public String getPictureURL(GraphObject obj)
    {   String out = null;
        Object pict = obj.getProperty("picture");
        // An expanded picture field is a JSON object whose data member holds url and
        // is_silhouette. A plain string is taken as the URL itself.
        if (pict instanceof JSONObject)
            try { JSONObject jsonPict = ((JSONObject)pict).getJSONObject("data");
                  boolean is_silhouette = jsonPict.getBoolean("is_silhouette");
                  if (!is_silhouette) out = jsonPict.getString("url");
            } catch (Exception e) { e.printStackTrace(); }
        else if (pict instanceof String) out = (String)pict;
        return out;
    }
    
    // ------------------------------------------------------------------------
    public void inviteFriends(String friends, String description)
    {   Log.i("moviewood", "fb want invite friends");
        // friends goes to setTo unchanged, and description becomes the request message. Either may
        // be null and is then not set.
        final WebDialog.RequestsDialogBuilder builder =
        new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession());
        
        if (description != null) builder.setMessage(description);
        if (friends != null) builder.setTo(friends);

        builder.setOnCompleteListener(new WebDialog.OnCompleteListener()
        {   public void onComplete(Bundle values, FacebookException error)
            {   int result = -1;
                // A completed dialog counts as sent (1) only if it returns a non-blank request id.
                // A blank or missing id counts as cancelled (0).
                if (error == null)
                    { final String requestID = values.getString("request");
                      if ((requestID == null) || (requestID.trim().length() == 0)) result = 0;
                      else result = 1;
                    }
                else
                { Log.i("moviewood", "fb invite error: " + error.toString());
                  // A user cancel maps to 0. Any other error keeps -1.
                  if (error instanceof FacebookOperationCanceledException) result = 0;
                }
                
                queryInvitesResult(result);
            }
        });

        // The dialog is built and shown on the UI thread; its listener reports through
        // queryInvitesResult.
        mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   builder.build().show();
            }
        });
    }
    
    // ------------------------------------------------------------------------
    public void postMessage(final String name, final String desc, final String imgLink)
    {   String appLink = null;
        // The app link is left null, so the share and feed dialogs get no link. The message waits
        // in mPendingMessage until it can be published, possibly after a login or permission
        // prompt.
        mPendingMessage = new Message(name, desc, appLink, imgLink);
        handlePendingMessage(true);
    }
    
    public void postPicture(Bitmap picture)
    {   Log.i("moviewood", "fb want publish picture " + picture.getWidth() + "x" + picture.getHeight());
        // A picture post is uploaded as a photo rather than shown in a share dialog.
        mPendingMessage = new Message(picture);
        handlePendingMessage(true);
    }
    
    /**
     * Changes the caller's array in place and expects size_x * size_y pixels.
     */
    public void postPicture(int[] data_rgba, int size_x, int size_y)
    {   // swap r & b to convert ABGR into ARGB
        for (int i = 0; i < data_rgba.length; ++i)
        {   int r = (data_rgba[i] & 0x00FF0000)>>16;
            int b = (data_rgba[i] & 0x000000FF)<<16;
            data_rgba[i] = data_rgba[i] & 0xFF00FF00 | r | b;
        }
        
        Bitmap picture = Bitmap.createBitmap(data_rgba, size_x, size_y, Bitmap.Config.ARGB_8888);
        postPicture(picture);
    }
    
    // ------------------------------------------------------------------------
    public void queryCurrentStatus()
    {   mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   statusChanged(isConnected() && hasUserInfo());
            }
        });
    }
    
    /**
     * Joins both lists into one Object array, in-game friends first; a null list counts as empty.
     * Unlike the other results, loadedFriends is called directly on the calling thread, not posted
     * to the UI thread.
     */
    public void queryLoadedFriends(GraphObjectList<GraphObject> ingameFriends, GraphObjectList<GraphObject> invitableFriends)
    {   int count = ((ingameFriends != null)? ingameFriends.size() : 0) +
                    ((invitableFriends != null)? invitableFriends.size() : 0);
        
        int i = 0;
        Object [] array = new Object[count];
        if (ingameFriends != null)
            for (GraphObject friend : ingameFriends) array[i++] = friend;
        if (invitableFriends != null)
            for (GraphObject friend : invitableFriends) array[i++] = friend;
        
        loadedFriends(array);
    }
    
    /**
     * queryInvitesResult, queryPublishResult and queryPageHasStatus each post their native call to
     * the UI thread, so native code receives these results there.
     */
    private void queryInvitesResult(final int result)
    {   mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   invitesResult(result);
            }
        });
    }

    private void queryPublishResult(final int result)
    {   mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   publishResult(result);
            }
        });
    }

    /**
     * providedCB is the id that queryPageStatus received, returned so native code can match the
     * answer.
     */
    private void queryPageHasStatus(final int result, final int providedCB)
    {   mActivity.runOnUiThread(new Runnable()
        {   public void run()
            {   pageHasStatus(result, providedCB);
            }
        });
    }

    // ------------------------------------------------------------------------
    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {   Log.i("moviewood", "fb session state chaged to " + state);
        // Only opened and closed states are acted on; intermediate states such as OPENING are
        // ignored.
        if (state.isOpened() || state.isClosed())
        {   if (state.isOpened())
            { if (!hasUserInfo()) getUserInfo();
              else queryCurrentStatus();
            }
            // Only the in-memory id and name are cleared. The preference cache keeps its values
            // until the next successful getUserInfo overwrites them.
            if (state.isClosed())
            { mUserNM = null;
              mUserID = null;
              queryCurrentStatus();
            }
            // Passing false means a pending post is published only if permission is now present.
            // Otherwise it is dropped and reported as cancelled, so a refused login or permission
            // prompt does not loop.
            if (mPendingMessage != null) handlePendingMessage(false);            
        }
    }
    
    private boolean hasPublishPermission()
    {   Session session = Session.getActiveSession();
        // The active session may be null here; the check then returns false.
        return ((session != null) && session.isOpened() && session.getPermissions().contains("publish_actions"));
    }
    
    /**
     * Publish results use 1 for posted, 0 for cancelled and -1 for error, reported through
     * publishResult on the UI thread.
     */
    private void onDialogSuccess()
    {   Log.i("moviewood", "fb dialog success");
        queryPublishResult(1);
    }

    private void onDialogCancelled()
    {   Log.i("moviewood", "fb dialog cancel");
        queryPublishResult(0);
    }

    /**
     * A null error is still reported as -1.
     */
    private void onDialogError(Exception error)
    {   if (error == null) Log.i("moviewood", "fb dialog undefined error");
        else Log.i("moviewood", "fb dialog error: " + error.toString());
        queryPublishResult(-1);
    }
    
    /**
     * With true, a post goes out at once if the session is open with publish_actions. Otherwise
     * publish permission or a publishing login is requested, and the message stays pending for
     * onSessionStateChange. With false, the post goes out only if it can be published right now.
     */
    private void handlePendingMessage(boolean openSessionIfNeeded)
    {   Session session = Session.getActiveSession();
        if (session.isOpened())
        {   if (hasPublishPermission())
            {   publishMessage(mPendingMessage);
                // Clearing it after publishing stops a later session change from posting the same
                // message again.
                mPendingMessage = null;
            }
            else if (openSessionIfNeeded)
            {   // request publish permission if needed
                // Requests ALL_PERMISSIONS, which adds publish_actions to the open session. The
                // result comes back through mOnStatus.
                mActivity.runOnUiThread(new Runnable()
                {   public void run()
                    {   Session.NewPermissionsRequest newPermissionsRequest = new Session.
                        NewPermissionsRequest(mActivity, ALL_PERMISSIONS);
                        newPermissionsRequest.setCallback(mOnStatus);
                        newPermissionsRequest.setRequestCode(-1);
                        newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                        Session session = Session.getActiveSession();                    
                        session.requestNewPublishPermissions(newPermissionsRequest);
                    }
                });
            }
        }
        else if (openSessionIfNeeded)
        {   // open new session if needed
            // A login already under way is left to finish; its state change will call back here
            // with false.
            if (session.getState() != SessionState.OPENING)
            {   if (session.isClosed())
                {   session = new Session(mActivity);
                    Session.setActiveSession(session);
                }
                mActivity.runOnUiThread(new Runnable()
                {   public void run()
                    {   Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
                        openRequest.setCallback(mOnStatus);
                        openRequest.setPermissions(ALL_PERMISSIONS);
                        openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                        Session session = Session.getActiveSession();
                        try { session.openForPublish(openRequest);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        }
        
        // This branch runs only for calls from a session change. Any post still waiting at that
        // point is dropped and reported as 0.
        if (!openSessionIfNeeded && (mPendingMessage != null))
        {   mPendingMessage = null;
            queryPublishResult(0);
        }
    }    
    
    /**
     * Pictures go up as a Graph photo upload. Text posts use the native share dialog when the
     * installed app supports it, and the web feed dialog otherwise.
     */
    private void publishMessage(Message message)
    {   if (message.isPicture())
        {   final Request postPhotoRequest =
            Request.newUploadPhotoRequest(Session.getActiveSession(), message.picture, 
            new Request.Callback()
            {   public void onCompleted(Response response)
                {   if (response.getError() == null) onDialogSuccess();
                    else onDialogError(response.getError().getException());
                }
            });
            // Only the upload's start is posted to the UI thread; its callback turns the response
            // into a publish result.
            mActivity.runOnUiThread(new Runnable()
            {   public void run()
                {   postPhotoRequest.executeAsync();
                }
            });
        }
        else if (FacebookDialog.canPresentShareDialog(mActivity.getApplicationContext(),
                 FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
        {   publishUsingShareDialog(message);
        }
        else publishUsingWebDialog(message);
    }
    
    /**
     * The native dialog's result returns through the host activity's onActivityResult.
     * trackPendingDialogCall lets the helper match that result and pass it to
     * IntDialogCallbackWrapper.
     */
    private void publishUsingShareDialog(Message message)
    {   FacebookDialog.ShareDialogBuilder builder =
        new FacebookDialog.ShareDialogBuilder(mActivity);
        
        builder.setName(message.name);
        builder.setDescription(message.desc);
        if (message.appLink != null) builder.setLink(message.appLink);
        if (message.imgLink != null) builder.setPicture(message.imgLink);
        
        mFacebook.trackPendingDialogCall(builder.build().present());
    }
    
    /**
     * The web dialog reports directly through WebDialogCallbackWrapper, without going through
     * onActivityResult.
     */
    private void publishUsingWebDialog(Message message)
    {   WebDialog.FeedDialogBuilder builder =
        new WebDialog.FeedDialogBuilder(mActivity, Session.getActiveSession());
        
        builder.setName(message.name);
        builder.setDescription(message.desc);
        if (message.appLink  != null) builder.setLink(message.appLink);
        if (message.imgLink != null) builder.setPicture(message.imgLink);
        
        builder.setOnCompleteListener(new WebDialogCallbackWrapper());
        builder.build().show();
    }
    
    // ------------------------------------------------------------------------
    private class WebDialogCallbackWrapper implements WebDialog.OnCompleteListener
    {   public void onComplete(Bundle values, FacebookException error)
        {   if (error == null)
            {   String postID = values.getString("post_id");
                // A finished dialog without a post id counts as cancelled, since nothing was
                // posted.
                if ((postID == null) || (postID.trim().length() == 0)) onDialogCancelled();
                else onDialogSuccess();
            }
            else if (error instanceof FacebookOperationCanceledException)
                onDialogCancelled();
            else onDialogError(error);
        }
    }
    
    /**
     * Receives native share-dialog results from onActivityResult. Missing data or a blank post id
     * counts as cancelled.
     */
    private class IntDialogCallbackWrapper implements FacebookDialog.Callback
    {   public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
        {   onDialogError(error);
        }

        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
        {   String postID = (data != null)? FacebookDialog.getNativeDialogPostId(data) : null;
            if ((data == null) || (postID == null) || (postID.trim().length() == 0)) onDialogCancelled();
            else onDialogSuccess();
        }
    }
    
    // ------------------------------------------------------------------------
    public void onStart()
    {
    }
    
    /**
     * The host activity must forward onResume, onPause, onDestroy and onSaveInstanceState, because
     * UiLifecycleHelper tracks the session through them. onStart and onStop need nothing here.
     */
    public void onResume()
    {   mFacebook.onResume();
    }
    
    public void onPause()
    {   mFacebook.onPause();
    }
    
    public void onStop()
    {
    }
    
    public void onDestroy()
    {   mFacebook.onDestroy();
    }
    
    public void onSaveInstanceState(Bundle outState)
    {   mFacebook.onSaveInstanceState(outState);
    }

    /**
     * Login, permission and native share-dialog results all return through this call. Without it
     * those flows never complete and no publish result is reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {   mFacebook.onActivityResult(requestCode, resultCode, data, new IntDialogCallbackWrapper());
    }
    
    // ------------------------------------------------------------------------
    private static class Message
    {
        /**
         * A message is either a picture, when picture is non-null, or text; the constructors never
         * set both. isPicture decides which publishing path is used.
         */
        public final Bitmap picture;
        public final String name, desc, appLink, imgLink;
            
        public boolean isPicture() { return picture != null; }
        public boolean isMessage() { return picture == null; }
        
        public Message(String name, String desc, String appLink, String imgLink)
        {   this.name = name;
            this.desc = desc;
            this.appLink = appLink;
            this.imgLink = imgLink;
            this.picture = null;
        }
        
        public Message(Bitmap picture)
        {   this.name = null;
            this.desc = null;
            this.appLink = null;
            this.imgLink = null;
            this.picture = picture;
        }
    }

    // ------------------------------------------------------------------------
    private static final List<String> DEF_PERMISSIONS = Arrays.asList("user_friends");
    /**
     * Publishing paths ask for publish_actions along with user_friends, while the plain login in
     * switchLogin asks only for user_friends.
     */
    private static final List<String> ALL_PERMISSIONS = Arrays.asList("publish_actions", "user_friends");
    
    /**
     * These keys sit in the private "user_preferences" file and are shared by the constructor and
     * getUserInfo.
     */
    private static final String CACHED_USER_ID = "fb_userid";
    private static final String CACHED_USER_NM = "fb_usernm";
    
    /**
     * Null means not known. Both must be non-null for hasUserInfo, and both are cleared when the
     * session closes.
     */
    private String mUserNM, mUserID;
    
    private String mAppID;
    private UiLifecycleHelper mFacebook;        
    private Session.StatusCallback mOnStatus;
    /**
     * At most one post waits at a time; a new post call replaces an older unsent one.
     */
    private Message mPendingMessage;
    
    private Activity mActivity;
    
    // ------------------------------------------------------------------------
    private static native void initLifecycle();
    /**
     * These are implemented in native code. Each receives the results computed above, mostly on
     * the UI thread through the query helpers.
     */
    private static native void statusChanged(boolean connected);
    private static native void invitesResult(int result);
    private static native void publishResult(int result);
    private static native void loadedFriends(Object [] array);
    private static native void loadedPicture(String userID, Bitmap picture);
    private static native void pageHasStatus(int status, int callbackID);
}
