package com.garbevel.moviewood;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Full-screen player for a video in the app assets. The end of playback, any lifted finger or a
 * load failure releases the player and closes the activity.
 */
public class VideoPlayer extends Activity implements View.OnTouchListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	private static String FILE_NAME = "file";

	private MediaPlayer mPlayer;
	private SurfaceView mWindow;

	/**
	 * videoPath is a path inside the app assets, not a file system path.
	 */
	static void playVideo(Context context, String videoPath) 
	{
		Intent videoPlaybackActivity = new Intent(context, VideoPlayer.class);
		videoPlaybackActivity.putExtra(FILE_NAME, videoPath);
		context.startActivity(videoPlaybackActivity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get path from intent
		String fileName = getIntent().getExtras().getString(FILE_NAME);
		
		// On failure onCompletion releases any player already created and finishes. surfaceCreated
		// then sees a null player.
		AssetFileDescriptor afd = null;
		try {
			// get default object
			afd = getAssets().openFd(fileName);
			
			// create player
			mPlayer = new MediaPlayer();

			// attach stream source
			mPlayer.setDataSource(
				afd.getFileDescriptor(),
				afd.getStartOffset(), 
				afd.getLength()
			);

			// let us know when done
			mPlayer.setOnCompletionListener(this);

			// prepare for play
			mPlayer.prepare();

			// clea asset holding
			afd.close();
		} catch (Exception e) {
			e.printStackTrace();
			
			// release what was created and close
			try {
				if (afd != null) {
					afd.close();
				}
			} catch (Exception closeFailure) {
				closeFailure.printStackTrace();
			}
			onCompletion(mPlayer);
		}
		
		// The surface is still set up after a failure, because finish() does not end onCreate.
		mWindow = new SurfaceView(this);
		mWindow.setOnTouchListener(this); // intercept touches
		mWindow.getHolder().addCallback(this);
		
		setContentView(mWindow);
	}
	
	// ======================================================
	// surface actions

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// player is gone when loading failed
		if (mPlayer == null) {
			return;
		}
		// Playback starts only once a surface exists to draw on.
		mPlayer.setDisplay(holder);
		mPlayer.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Leaving with home hides the surface: playback pauses, and surfaceCreated starts it again.
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}
	
	// ======================================================
	// playback end

	@Override
	public void onCompletion(MediaPlayer mp) {
		// clean up everything
		if (mPlayer != null) {
			// onCompletion is also called by hand, and the null check keeps a second call from
			// releasing twice.
			Log.i("moviewood", "video - completion");
			mPlayer.release();
			mPlayer = null;
		}
		
		finish();
	}

	@Override
	protected void onDestroy() {
		// Leaving with back destroys the activity before playback ends: release the player here.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// any touch ends player
        int nAction = event.getAction() & MotionEvent.ACTION_MASK;
		if (mPlayer!=null && ((nAction == MotionEvent.ACTION_POINTER_UP) || (nAction == MotionEvent.ACTION_UP))) {
			Log.i("moviewood", "video - touch");
			onCompletion(mPlayer);
		}
		// Consuming every event, including the down, is needed to receive the matching up.
		return true;
	}
}
