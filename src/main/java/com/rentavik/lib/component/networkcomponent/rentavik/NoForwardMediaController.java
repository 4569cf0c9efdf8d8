/*
 * Wraps every player handed to this controller in MediaPlayerControlWrapper before the base class
 * sees it. The wrapper forwards each call to the wrapped player unchanged, except that it reports
 * forward seeking as unsupported and drops any seek to a position at or after the current one.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.widget.MediaController;

/**
 * A MediaController whose player cannot be sought forward: it hands its player on wrapped in
 * MediaPlayerControlWrapper.
 */
class NoForwardMediaController extends MediaController
{
  NoForwardMediaController(final Context context) {
    super(context);
  }

  @Override
  public void setMediaPlayer(final MediaController.MediaPlayerControl player) {
    // Because only the wrapper reaches the base controller, every control call it makes passes
    // through the filtered methods below.
    super.setMediaPlayer(new MediaPlayerControlWrapper(player));
  }

  static class MediaPlayerControlWrapper implements MediaController.MediaPlayerControl
  {
    private final MediaController.MediaPlayerControl wrapped;
    
    MediaPlayerControlWrapper(final MediaController.MediaPlayerControl wrapped) {
      this.wrapped = wrapped;
    }
    
    @Override
    public boolean canPause() {
      return wrapped.canPause();
    }

    @Override
    public boolean canSeekBackward() {
      return wrapped.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
      return false;
    }

    @Override
    public int getBufferPercentage() {
      return wrapped.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
      return wrapped.getCurrentPosition();
    }

    @Override
    public int getDuration() {
      return wrapped.getDuration();
    }

    @Override
    public boolean isPlaying() {
      return wrapped.isPlaying();
    }

    @Override
    public void pause() {
      wrapped.pause();
    }

    @Override
    public void seekTo(int pos) {
      // only rewinding is allowed
      if(getCurrentPosition() > pos) {
        // Example: at position 30000, seekTo(10000) is forwarded, while seekTo(30000) and
        // seekTo(45000) are ignored.
        wrapped.seekTo(pos);
      }
    }

    @Override
    public void start() {
      wrapped.start();
    }

    @Override
    public int getAudioSessionId() {
      return wrapped.getAudioSessionId();
    }
  }
}
