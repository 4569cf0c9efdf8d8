/*
 * Plays a video full screen inside a host activity that drives it through the IFullscreenView
 * callbacks. createView reads the intent extras, takes the player params registered for the URL
 * and then removes them, and builds a FrameLayout holding a VideoView and a bottom toolbar with
 * visit-site and skip buttons. For a video that is not precached, a loading dialog and a
 * ten-second watchdog finish the activity unless onPrepared arrives first. Once the video is
 * prepared, the toolbar appears after one second, and the adaptor is told the video loaded. On
 * completion, end-tracking requests are sent; on error, tracking is cancelled and a failure is
 * reported. The volatile flags toolbarShown, resumed and closing are shared between the click
 * handlers, the delayed runnables and the media callbacks.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

final class VideoFullscreen implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, RentavikFullscreenActivity.IFullscreenView {
    /**
     * Delay before loadWatchdog finishes the activity; it is armed only for videos that are not
     * precached, and stopLoadWatchdog or onPrepared disarms it.
     */
    private static final int    TIMEOUT_TO_LOAD = 10000;							// 10 seconds
    private static final int    TOOLBAR_HEIGHT  = 48;                             	// height in DIP units
    static final LoggerExt      LOG             = LoggerExt.getInstance();
    private static final String TAG             = "VideoPlayerActivity";

    static final String VIDEO_URL       = "videoUrl";
    static final String HIDE_CLOSE_AFTER= "hideCloseAfter";
    static final String SHOW_CLOSE_AFTER= "showCloseAfter";
    static final Integer IMPLEMENTATION_ID = 3;
    
    /**
     * Reset to false in onDestroy.
     */
    static volatile boolean sIsShowingVideoNow;

    
    private float       scale;
    private int 		toolbarHeight;
    Activity 			activity;
    /**
     * Read by both buttons: while false, a tap only reveals the toolbar instead of acting.
     */
    volatile boolean    toolbarShown;                      // true while the toolbar is shown
    /**
     * Guards the delayed auto-hide in showToolbar: when paused, the toolbar is left visible.
     */
    volatile boolean 	resumed;
    /**
     * Set by the watchdog so that late onCompletion, onError and onPrepared calls do nothing once
     * the activity is being finished.
     */
    volatile boolean 	closing;
    private FrameLayout rootLayout;
    private VideoView   videoView;
    private String        videoUrl;
    /**
     * Default for the HIDE_CLOSE_AFTER extra; each showToolbar call hides the toolbar this many
     * milliseconds later.
     */
    private int           hideDelay     		= 7000;          	// milliseconds
    /**
     * Filled from SHOW_CLOSE_AFTER with Bundle.getInt, so a missing extra gives 0 and the skip
     * button appears on the next message loop pass.
     */
    private Integer		  skipDelay;
    private Handler       handler;
    RelativeLayout        toolbar;
    private ProgressDialog loadingDialog;
    private ImageView     visitSiteButton;
    ImageView 		   	  skipButton;
    private VideoTracker  tracker;
    VideoPlayerParams	  playerParams;

    /**
     * Factor that maps a drawable's height onto the toolbar's pixel height.
     */
    private float toolbarRatio(float scaledDrawableHeight) {
        return toolbarHeight / scaledDrawableHeight;
    }

    /**
     * Sizes a toolbar button to the full toolbar height and keeps the bitmap's aspect ratio. For
     * example, a 100x50 bitmap with toolbarHeight 96 gives ratio 1.92 and params of 192x96.
     */
    private RelativeLayout.LayoutParams buildButtonParams(BitmapDrawable scaledDrawable) {
        int scaledWidth  = scaledDrawable.getBitmap().getWidth();
        int scaledHeight = scaledDrawable.getBitmap().getHeight();
        float ratio = toolbarRatio(scaledHeight);
        return new RelativeLayout.LayoutParams(
                (int)(scaledWidth * ratio),
                toolbarHeight);
    }

    /**
     * Runs if the video has not been prepared within TIMEOUT_TO_LOAD. Setting closing first makes
     * any media callback that arrives after finish() a no-op; failures while closing are only
     * logged.
     */
    private final Runnable loadWatchdog = new Runnable() {
        public void run() {
            LOG.logInfo(TAG, "Video loading timed out! Closing video...");
            closing = true;
            try {
                dismissLoadingDialog();
                activity.finish();
            } catch (Exception e) {
                LOG.logError(TAG, Log.getStackTraceString(e));
            }
        }
    };
    
    /**
     * Reads scale, handler, URL, delays and player params from the activity's intent. videoView
     * must already exist, because the tracker keeps the reference it is given. The params are
     * removed from the configuration right after being read, so they can be fetched only once per
     * URL.
     */
    private void initFromIntent(){
        scale = Utils.getScale(activity);
        // Toolbar height in pixels: with a scale of 2.0, 48 * 2.0 gives 96.
        toolbarHeight = (int)(TOOLBAR_HEIGHT * scale);

        handler = new Handler(activity.getMainLooper());

        Bundle extras = activity.getIntent().getExtras();
        videoUrl      = extras.getString(VIDEO_URL);
        hideDelay     = extras.getInt(HIDE_CLOSE_AFTER, hideDelay);
        
        playerParams = RentavikVideoPlayerConfiguration.getVideoPlayerParams(videoUrl);
        tracker = new VideoTracker(videoView, playerParams.middleUrls);
        
    	skipDelay     = extras.getInt(SHOW_CLOSE_AFTER);
    	
    	RentavikVideoPlayerConfiguration.removeVideoPlayerParams(videoUrl);
    }

    /**
     * Precached videos get no watchdog; stopLoadWatchdog checks the same flag, so the two stay
     * paired.
     */
    private void startLoadWatchdog() {    
        if (!playerParams.precached) {
            LOG.logDebug(TAG, "Starting video load watchdog...");
            handler.postDelayed(loadWatchdog, TIMEOUT_TO_LOAD);
        }
    }

    /**
     * Cancelling the dialog with back also stops the watchdog, so it cannot fire after the
     * activity is already finishing.
     */
    private void showLoadingDialog() {
        loadingDialog = new ProgressDialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading video...");
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                stopLoadWatchdog();
                activity.finish();
            }
        });
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
    }
    
    /**
     * The button stays GONE until skipDelay elapses. A tap finishes the activity only while the
     * toolbar is shown; otherwise the first tap just reveals the toolbar.
     */
    private void createSkipButton(){
        skipButton = new ImageView(activity);
        skipButton.setId(3);
        skipButton.setPadding(0, 0, 0, 0);

        BitmapDrawable skipImage = (BitmapDrawable)Utils.getSkipImage(activity);
        skipButton.setImageDrawable(skipImage);
        skipButton.setVisibility(View.GONE); // initially hidden

        RelativeLayout.LayoutParams skipParams = buildButtonParams(skipImage);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipButton.setLayoutParams(skipParams);
        skipButton.postDelayed(new Runnable() {
            public void run() {
                skipButton.setVisibility(View.VISIBLE);
            }
        }, skipDelay);

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toolbarShown)
                    activity.finish();
                else
                    showToolbar();
            }
        });
    }
    
    /**
     * Schedules the skip button to become visible after skipDelay, on the button's own message
     * queue.
     */
    private void postSkipButton(){
        skipButton.postDelayed(new Runnable() {
            public void run() {
                skipButton.setVisibility(View.VISIBLE);
            }
        }, skipDelay);
    }
    
    /**
     * Builds the toolbar with both buttons and attaches it to rootLayout, so rootLayout must
     * already exist. It is brought to front so it draws over the VideoView.
     */
    private void buildToolbar(){
        toolbar = new RelativeLayout(activity);
        toolbar.setId(1);
        toolbar.setVisibility(View.INVISIBLE);
        toolbar.setBackgroundDrawable(Utils.getToolbarImage(activity));
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                toolbarHeight,
                Gravity.BOTTOM));
        
        visitSiteButton  = new ImageView(activity);
        visitSiteButton.setId(2);
        visitSiteButton.setAdjustViewBounds(true);
        visitSiteButton.setPadding(0, 0, 0, 0);

        BitmapDrawable scaledVisitSiteImage = (BitmapDrawable)Utils.getVisitSiteImage(activity);
        visitSiteButton.setImageDrawable(scaledVisitSiteImage);

        RelativeLayout.LayoutParams visitButtonParams = buildButtonParams(scaledVisitSiteImage);
        visitButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        visitSiteButton.setLayoutParams(visitButtonParams);

        visitSiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toolbarShown) {
                	RentavikVideoAdaptor adaptor = playerParams.adaptor.get();
                    if (adaptor != null) {
                        adaptor.getAdaptorListener().adWasClicked("VideoInterstitial", true);
                    }
                } else
                    showToolbar();
            }
        });

        skipButton = new ImageView(activity);
        skipButton.setId(3);
        skipButton.setPadding(0, 0, 0, 0);
        
        BitmapDrawable skipImage = (BitmapDrawable)Utils.getSkipImage(activity);
        skipButton.setImageDrawable(skipImage);
        skipButton.setVisibility(View.GONE); // initially hidden

        RelativeLayout.LayoutParams skipParams = buildButtonParams(skipImage);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipButton.setLayoutParams(skipParams);
        skipButton.postDelayed(new Runnable() {
            public void run() {
                skipButton.setVisibility(View.VISIBLE);
            }
        }, skipDelay);

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toolbarShown)
                    activity.finish();
                else
                    showToolbar();
            }
        });
        
        toolbar.addView(visitSiteButton);
        toolbar.addView(skipButton);

        rootLayout.addView(toolbar);
        rootLayout.bringChildToFront(toolbar);
    }
    
    /**
     * Creates only the invisible bottom-aligned toolbar container; it is not added to any layout
     * here.
     */
    private void createToolbar(){
        toolbar = new RelativeLayout(activity);
        toolbar.setId(1);
        toolbar.setVisibility(View.INVISIBLE);
        toolbar.setBackgroundDrawable(Utils.getToolbarImage(activity));
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                toolbarHeight,
                Gravity.BOTTOM));
    }
    
    /**
     * While the toolbar is shown, a tap reports an ad click to the adaptor if the weak reference
     * still holds it; otherwise it reveals the toolbar.
     */
    private void createVisitSiteButton(){
        visitSiteButton  = new ImageView(activity);
        visitSiteButton.setId(2);
        visitSiteButton.setAdjustViewBounds(true);
        visitSiteButton.setPadding(0, 0, 0, 0);

        BitmapDrawable scaledVisitSiteImage = (BitmapDrawable)Utils.getVisitSiteImage(activity);
        visitSiteButton.setImageDrawable(scaledVisitSiteImage);

        RelativeLayout.LayoutParams visitButtonParams = buildButtonParams(scaledVisitSiteImage);
        visitButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        visitSiteButton.setLayoutParams(visitButtonParams);

        visitSiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toolbarShown) {
                	RentavikVideoAdaptor adaptor = playerParams.adaptor.get();
                    if (adaptor != null) {
                        adaptor.getAdaptorListener().adWasClicked("VideoInterstitial", true);
                    }
                } else
                    showToolbar();
            }
        });        
    }

    /**
     * Called from onResume. A non-precached video already got its watch thread in onPrepared, so
     * here it is only unpaused. A precached video starts the watch thread here instead.
     */
    private void startProgressTracking(){
        if (!playerParams.precached) {
            tracker.unpause();
        } else {
            LOG.logInfo(TAG, "Starting video progress watcher on precached video...");
        	tracker.startWatchThread();
        }
    }

    /**
     * Does nothing when no dialog was created (precached video) or when it is already gone.
     */
    final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Each call posts its own hide runnable, so with the default 7000 ms, a toolbar shown at t=0
     * slides away at t=7000 if the view is still resumed.
     */
    final void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        setPopupToolbar(toolbar);
        toolbarShown = true;

        // set a delayed hide operation
        handler.postDelayed(new Runnable() {
            public void run() {
                if (resumed) {
                    setPullDownToolbar(toolbar);
                    toolbar.setVisibility(View.INVISIBLE);
                    toolbarShown = false;
                }
            }
        }, hideDelay);
    }

    /**
     * Removes a pending watchdog; only non-precached videos ever posted one.
     */
    final void stopLoadWatchdog() {
        if (!playerParams.precached) {
            LOG.logDebug(TAG, "Video watchdog stopped.");
            handler.removeCallbacks(loadWatchdog);
        }
    }

    /**
     * Fades from 0 to 1 while sliding up from one own height below its place, over 500 ms.
     * fillAfter keeps the final frame.
     */
    private static void setPopupToolbar(ViewGroup viewGroup) {

        AnimationSet set = new AnimationSet(true);

        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        set.addAnimation(alpha);

        TranslateAnimation move = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        set.addAnimation(move);

        set.setDuration(500);
        set.setFillAfter(true);

        viewGroup.startAnimation(set);
    }


    /**
     * Reverse of setPopupToolbar: fades out while sliding down by its own height, over 500 ms,
     * holding the last frame.
     */
    static void setPullDownToolbar(ViewGroup viewGroup) {

        AnimationSet set = new AnimationSet(true);

        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        set.addAnimation(alpha);

        TranslateAnimation move = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        set.addAnimation(move);

        set.setDuration(500);
        set.setFillAfter(true);

        viewGroup.startAnimation(set);
    }
    
    /**
     * Builds the video view and its toolbar for the given activity.
     * 
     * @param activity
     * 				  play video from
     * @return the root view
     */
    @Override
    public final View createView(Activity activity) {
    	
    	// activity and videoView must be set before the tracker is created below, because the
    	// tracker keeps this VideoView.
    	this.activity = activity;
    	rootLayout = new FrameLayout(activity);
    	videoView = new VideoView(activity);
    	
    	scale = Utils.getScale(this.activity);
        toolbarHeight = (int)(TOOLBAR_HEIGHT * scale);

        handler = new Handler(this.activity.getMainLooper());

        // getExtras is dereferenced directly, so the launching intent must carry extras with
        // VIDEO_URL.
        Bundle extras = this.activity.getIntent().getExtras();
        videoUrl      = extras.getString(VIDEO_URL);
        hideDelay     = extras.getInt(HIDE_CLOSE_AFTER, hideDelay);
        
        // Params are looked up by URL and then removed, so they must be registered before this
        // view is created.
        playerParams = RentavikVideoPlayerConfiguration.getVideoPlayerParams(videoUrl);
        tracker = new VideoTracker(videoView, playerParams.middleUrls);
        
    	// Missing SHOW_CLOSE_AFTER reads as 0, showing the skip button immediately.
    	skipDelay     = extras.getInt(SHOW_CLOSE_AFTER);
    	
    	RentavikVideoPlayerConfiguration.removeVideoPlayerParams(videoUrl);	    

        // Watchdog and loading dialog are used only for non-precached videos, whose preparation
        // may take network time.
        if (!playerParams.precached) {
            LOG.logDebug(TAG, "Starting video load watchdog...");
            handler.postDelayed(loadWatchdog, TIMEOUT_TO_LOAD);
        }
    	// Set before onResume so an early showToolbar still auto-hides.
    	resumed = true;

        if (!playerParams.precached) {
            loadingDialog = new ProgressDialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
            loadingDialog.setCancelable(true);
            loadingDialog.setMessage("Loading video...");
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    stopLoadWatchdog();
                    VideoFullscreen.this.activity.finish();
                }
            });
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }

        videoView.setId(4);
        videoView.setKeepScreenOn(true);
        videoView.requestFocus();
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        // The listeners are set before the path is given, so onPrepared and onCompletion are not
        // missed; the error listener follows right after.
        videoView.setVideoPath(videoUrl);
        videoView.setOnErrorListener(this);

        rootLayout.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT,
                Gravity.CENTER));

        // Toolbar starts INVISIBLE and is first shown from onPrepared, one second after
        // preparation.
        toolbar = new RelativeLayout(this.activity);
        toolbar.setId(1);
        toolbar.setVisibility(View.INVISIBLE);
        toolbar.setBackgroundDrawable(Utils.getToolbarImage(this.activity));
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                toolbarHeight,
                Gravity.BOTTOM));
        

        visitSiteButton = new ImageView(this.activity);
        visitSiteButton.setId(2);
        visitSiteButton.setAdjustViewBounds(true);
        visitSiteButton.setPadding(0, 0, 0, 0);

        BitmapDrawable scaledVisitSiteImage = (BitmapDrawable)Utils.getVisitSiteImage(this.activity);
        visitSiteButton.setImageDrawable(scaledVisitSiteImage);

        RelativeLayout.LayoutParams visitButtonParams = buildButtonParams(scaledVisitSiteImage);
        visitButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        visitSiteButton.setLayoutParams(visitButtonParams);

        // Tapping while hidden only reveals the toolbar, so an ad click needs the toolbar visible
        // first.
        visitSiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toolbarShown) {
                	RentavikVideoAdaptor adaptor = playerParams.adaptor.get();
                    if (adaptor != null) {
                        adaptor.getAdaptorListener().adWasClicked("VideoInterstitial", true);
                    }
                } else
                    showToolbar();
            }
        });

        skipButton = new ImageView(this.activity);
        skipButton.setId(3);
        skipButton.setPadding(0, 0, 0, 0);
        
        BitmapDrawable scaledCloseImage = (BitmapDrawable)Utils.getSkipImage(this.activity);
        skipButton.setImageDrawable(scaledCloseImage);
        skipButton.setVisibility(View.GONE); // initially hidden

        RelativeLayout.LayoutParams closeButtonParams = buildButtonParams(scaledCloseImage);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipButton.setLayoutParams(closeButtonParams);
        // Reveal is posted on the button itself, so it runs only once the button is attached to a
        // window.
        skipButton.postDelayed(new Runnable() {
            public void run() {
                skipButton.setVisibility(View.VISIBLE);
            }
        }, skipDelay);

        // While the toolbar is shown, skip closes the activity; otherwise the first tap reveals
        // the toolbar.
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toolbarShown)
                    VideoFullscreen.this.activity.finish();
                else
                    showToolbar();
            }
        });        
        
        toolbar.addView(visitSiteButton);
        toolbar.addView(skipButton);

        // Added after the VideoView and brought to front so it overlays the video at the bottom.
        rootLayout.addView(toolbar);
        rootLayout.bringChildToFront(toolbar);
        
        return rootLayout;
    }

	/**
	 * Releases the progress tracker.
	 */
	@Override
	public final void onDestroy() {
		// Cancelling sets the tracker's flag so its watch loop exits. Clearing the field makes a
		// second onDestroy a no-op.
		sIsShowingVideoNow = false;
		if (tracker != null) {
			tracker.cancel();
			tracker = null;
		}
	}

	/**
	 * @param keyCode
	 * 
	 * @return True if the key press event has been handled, false otherwise
	 */
	@Override
	public final boolean onKeyDown(int keyCode) {
		// Returns false so every key is left to the host activity.
		return false;
	}

	/**
	 * Pauses the video and its progress tracking.
	 */
	@Override
	public final void onPause() {
        // With resumed false, a pending auto-hide leaves the toolbar visible. Pausing the tracker
        // stops it sampling the playback position.
        resumed = false;
        videoView.pause();
        tracker.pause();
        
        // The load watchdog is not removed here and can still finish the activity while paused.
        dismissLoadingDialog();
	}

	/**
	 * Resumes the video and its progress tracking.
	 */
	@Override
	public final void onResume() {
        // start is requested on every resume, including the first one right after createView.
        resumed = true;
        videoView.start();
        startProgressTracking();
	}

	/**
	 * Shows the toolbar if it is hidden.
	 * 
	 * @return Whether the event has been handled or not
	 */
	@Override
	public final boolean onBackPressed() {
		// Back never closes the video; it only reveals the toolbar, and returning true consumes
		// the key.
		if (!toolbarShown) {
            showToolbar();
        }
		return true;
	}

	@Override
	public final boolean hasCloseButton() {
		return false;
	}

	/**
	 * @return always null, no <code>LayoutParams</code> are applied
	 */
	@Override
	public final ViewGroup.LayoutParams getLayoutParams() {
		// Returns null, so the host gets no layout params from this view.
		return null;
	}

    /**
     * Forces a redraw and relayout of the root and toolbar after the video's size becomes known on
     * preparation.
     */
    final void refreshViews() {
        rootLayout.invalidate();
        rootLayout.requestLayout();

        toolbar.invalidate();
        toolbar.requestLayout();
    }
    
    // video completion
    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Skipped once the watchdog has started closing. End URLs are sent before finish().
        if (!closing) {
            LOG.logDebug(TAG, "Completed playing video file: {0}", videoUrl);
            LOG.logDebug(TAG, "Sending watch-to-the-end track request...");
            VideoTracker.trackVideoEnd(playerParams.endUrls);
            activity.finish();
        }
    }

    /**
     * There is an error with a video.
     * Nothing is done if closing == true.
     * 
     * @param mp
     * @param what
     * 		Type of error.
     * @param extra
     * 		The extra parameter depends on the type of error.
     */
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true below marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and send end tracking.
        if (!closing) {
            stopLoadWatchdog();

            tracker.cancel();

            LOG.logWarning(TAG, "Error while playing video file: {0}", videoUrl);
            activity.finish();
            
            RentavikVideoAdaptor adaptor = playerParams.adaptor.get();
            if (adaptor != null) {
            	// The failure goes to the adaptor after finish(), and only if the weak reference
            	// still holds it.
            	adaptor.getAdaptorListener().failedToLoad("rentavikImage", true, "");
            }
        }

        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves info events to MediaPlayer's default handling.
        LOG.logWarning(TAG, "Info playing video file: {0}", videoUrl);
        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Disarms the watchdog first, so a slow preparation that still beats the timeout keeps the
        // activity open.
        if (!closing) {
            stopLoadWatchdog();

            // Precached videos start their watch thread in onResume through startProgressTracking
            // instead.
            if (!playerParams.precached) {
                LOG.logInfo(TAG, "Starting video progress watcher on unprecached video...");
            	tracker.startWatchThread();
            }

            refreshViews();
            // show toolbar after one second
            handler.postDelayed(new Runnable() {
                public void run() {
                    refreshViews();
                    showToolbar();
                }
            }, 1000);

            dismissLoadingDialog();
            
            // Load success is reported only while the adaptor is still reachable through its weak
            // reference.
            RentavikVideoAdaptor adaptor = playerParams.adaptor.get();
            if (adaptor != null) {
            	adaptor.getAdaptorListener().didLoad("rentavikImage", true);
            }
        }
    }
}
