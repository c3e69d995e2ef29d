/*
 * Plays the video at the launching intent's data URI in a resizable video view, with a
 * VideoControllerView overlay that calls back into this activity through the
 * MediaPlayerControlListener methods. onCreate wires the buttons and touch handling, sets the URI
 * and shows a loading view until onPrepared starts playback. Fullscreen is simply a requested
 * landscape orientation, which isFullScreen, toggleFullScreen, back handling and the touch handler
 * all read or set. The nullable mVideoView is shared state: the position, duration, playing,
 * pause, seek and start callbacks check it and fall back to zero, false or no action once
 * resetPlayer has cleared it.
 */
package incredible.apps.screen.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import incredible.apps.screen.recorder.video.ResizeVideoView;
import incredible.apps.screen.recorder.video.VideoControllerView;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnCompletionListener{
	

	private VideoControllerView controller;
	private ResizeVideoView mVideoView;
	private FrameLayout mContentView;
	private View mLoadingView;
	private ImageView mPlayView;
	/**
	 * Opaque ARGB colour for the top bar in portrait; landscape swaps it for transparent.
	 */
	private int primaryColor = 0xfffa4647;
	/**
	 * Set by onCompletion and cleared when playback is prepared or restarted; the controller reads
	 * it through isComplete.
	 */
	private boolean mIsComplete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		mPlayView = (ImageView) findViewById(R.id.icon_video_play);
		// The same URI is played and, captured by the share listener, sent as the shared stream.
		final Uri mediaUri = getIntent().getData();
		findViewById(R.id.action_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				VideoPlayerActivity.this.onBackPressed();
			}
		});
		mPlayView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onClickVideoPlayPause();
			}
		});
		findViewById(R.id.action_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Any exception from building or launching the chooser is caught and ignored, so a
				// failed share leaves the player as it was.
				try{
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("video/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
				} catch(Exception e){
					/*
					 * Do nothing
					 */
				}
			}
		});
		
		mVideoView = (ResizeVideoView) findViewById(R.id.videoSurface);
		mContentView = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
		mLoadingView = findViewById(R.id.loading);
		controller = new VideoControllerView.Builder(this, this)
							.pauseIcon(R.drawable.ic_pause_white_24dp)
							.playIcon(R.drawable.ic_play_arrow_white_24dp)
							.setShowFullScreen(true)
							.build(mContentView);

		// The loading indicator stays visible until onPrepared hides it; if setup below throws,
		// the exception is only printed and the indicator remains.
		mLoadingView.setVisibility(View.VISIBLE);
		try {
			mVideoView.setVideoURI(mediaUri);
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		mVideoView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In fullscreen a touch only shows or hides the controller; in portrait it toggles
				// playback and refreshes the controller's play/pause icon. Returning false leaves
				// the event unconsumed.
				if (null == controller) {
					return false;
				}
				if(isFullScreen()){
					controller.toggleControllerView();
				} else {
					if(isPlaying()){
						pause();
					} else {
						start();
					}
					controller.invalidatePlayPause();
				}
					
				return false;
			}
		});
	}

	/**
	 * Toggles playback from the centre play icon: the icon is shown while paused and hidden while
	 * playing, and the controller is told of each change.
	 */
	private void onClickVideoPlayPause() {
		if(mVideoView.isPlaying()){
			mPlayView.setVisibility(View.VISIBLE);
			mVideoView.pause();
			controller.onPause();
		} else {
			mPlayView.setVisibility(View.GONE);
			mVideoView.start();
			controller.onStart();
		}
		controller.invalidatePlayPause();
	}
	
	@SuppressLint("NewApi")
	public static void setMediaPlayerStream(VideoView videoView) {
		// Below API 21 this does nothing; from 21 on, the player's audio is tagged with the legacy
		// music stream type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			videoView.setAudioAttributes(new AudioAttributes.Builder()
			.setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
	}
	
	@Override
	public void onBackPressed() {
		// In fullscreen, back only returns to portrait and lets the controller leave its
		// fullscreen state; the activity stays open.
		if(isFullScreen()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			controller.toggleFullScreen();
		} else {
			// When opened with the from_notification extra, the main screen is started with
			// CLEAR_TOP before this activity finishes, so back lands there.
			if(getIntent().hasExtra("from_notification"))
				startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		findViewById(R.id.topbar).setBackgroundColor(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ?
				Color.TRANSPARENT : primaryColor);
		// The controller is shown again in portrait, then the video is resized to fit the new
		// screen dimensions.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			controller.showControllerView();
		mVideoView.adjustSize(getDeviceWidth(this), getDeviceHeight(this), mVideoView.getWidth(), mVideoView.getHeight());
	}

	private void resetPlayer(){
		// Clearing mVideoView after stopping makes the later player callbacks take their null
		// branches.
		if(null != mVideoView){
			mVideoView.stopPlayback();
			controller.onPause();
			mVideoView = null;
		}
	}
	
	public static int getDeviceWidth(Context context) {
	    WindowManager wm = (WindowManager) context
	            .getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return metrics.widthPixels;
	}

	public static int getDeviceHeight(Context context) {
	    WindowManager wm = (WindowManager) context
	            .getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    // Usable height is the screen height less 81 density-independent pixels: at density 2.0
	    // and 1920 px, 1920 - 162 = 1758.
	    return (int) (metrics.heightPixels - (81*metrics.density)); 
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once prepared, the loading view is hidden and playback starts at once, with the
		// controller shown and its play/pause icon synced.
		if(mVideoView != null){
			mLoadingView.setVisibility(View.GONE);
			mVideoView.setVisibility(View.VISIBLE);
			controller.showControllerView();
			mVideoView.start();
			controller.onStart();
			controller.invalidatePlayPause();
			mIsComplete = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mIsComplete = true;
	}
	
	@Override
	public int getBufferPercentage() {
		// Buffering progress is always reported as zero.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if(null != mVideoView) {
			return mVideoView.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public int getDuration() {
		if(null != mVideoView){
			return mVideoView.getDuration();
		}
		return 0;
	}

	@Override
	public boolean isPlaying() {
		if(mVideoView != null){
			return mVideoView.isPlaying();
		}
		return false;
	}

	@Override
	public boolean isComplete() {
		return mIsComplete;
	}
	
	@Override
	public void pause() {
		// The play icon reappears only when playback was actually paused here.
		if(null != mVideoView && mVideoView.isPlaying()){
			mVideoView.pause();
			mPlayView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void seekTo(int pos) {
		if(null != mVideoView){
			mVideoView.seekTo(pos);
		}
	}

	@Override
	public void start() {
		if(null != mVideoView){
			mVideoView.start();
			// Playback has resumed, so the play icon is hidden and the completion flag is cleared.
			mPlayView.setVisibility(View.INVISIBLE);
			mIsComplete = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity-level touches are never consumed.
		return false;
	}

	@Override
	public boolean isFullScreen() {
		// Fullscreen is judged only by the requested orientation, not by the actual window state.
		return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean toggleFullScreen() {
		if(isFullScreen()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Always reports the toggle as done.
		return true;
	}

	public void exit() {
		resetPlayer();
		finish();
	}
	
	@Override
	public void controllerState(boolean visible) {
		// Fades the top bar in or out over 300 ms to follow the controller's visibility; does
		// nothing if the layout has no top bar.
		if(findViewById(R.id.topbar) != null)
			findViewById(R.id.topbar).animate().alpha(visible ? 1f : 0f)
				.setDuration(300)
				.start();
	}
}
