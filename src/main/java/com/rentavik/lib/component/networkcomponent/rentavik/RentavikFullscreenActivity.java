/*
 * Hosts a fullscreen ad view chosen by an int extra and forwards the activity's pause, resume,
 * destroy, key and back events to it. onCreate picks ScriptFullscreen or VideoFullscreen by
 * comparing the extra with their IMPLEMENTATION_ID, and finishes at once for any other value.
 * Every later callback checks for a null view to cover that case. onDestroy also reports the
 * intent to ActivtyLauncher, which tells the launching adaptor that its ad has closed.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;

/**
 * The fullscreen ad: shows the view that the "imlementationIdKey" extra names (1 script, 3 video)
 * and hands it the activity's lifecycle, keys and back press.
 */
public class RentavikFullscreenActivity extends Activity
{
  /**
   * A view shown by RentavikFullscreenActivity.
   */
  interface IFullscreenView
  {
    View createView(Activity activity);

    /** @return the view's layout params, null for the default */
    ViewGroup.LayoutParams getLayoutParams();

    void onPause();

    void onResume();

    void onDestroy();

    /** @return true when the key was handled */
    boolean onKeyDown(int keyCode);

    /** @return true when back was handled */
    boolean onBackPressed();

    boolean hasCloseButton();
  }

  private IFullscreenView fullscreenView;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing extra reads as 0.
    final int id = getIntent().getIntExtra("imlementationIdKey", 0);
    if (id == ScriptFullscreen.IMPLEMENTATION_ID) {
      fullscreenView = new ScriptFullscreen();
    } else if (id == VideoFullscreen.IMPLEMENTATION_ID) {
      fullscreenView = new VideoFullscreen();
    } else {
      // Finishes without a content view. fullscreenView stays null, which the null checks in the
      // callbacks below handle.
      finish();
      return;
    }
    // requestWindowFeature must come before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    final View view = fullscreenView.createView(this);
    final ViewGroup.LayoutParams params = fullscreenView.getLayoutParams();
    if (params == null) {
      setContentView(view);
    } else {
      setContentView(view, params);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (fullscreenView != null) {
      fullscreenView.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (fullscreenView != null) {
      fullscreenView.onResume();
    }
  }

  @Override
  protected void onDestroy() {
    // The view's onDestroy runs before the launcher is told, so the adaptor hears of the close
    // only after it.
    if (fullscreenView != null) {
      fullscreenView.onDestroy();
    }
    // Also runs when onCreate finished early. With no launcher record for the tag,
    // activityDestroyed does nothing.
    ActivtyLauncher.activityDestroyed(getIntent());
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // The view gets the key first. The default handling runs only when the view declines the key
    // or there is no view.
    return (fullscreenView != null && fullscreenView.onKeyDown(keyCode)) || super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // The default back handling, which finishes the activity, runs only when the view does not
    // handle back.
    if (fullscreenView == null || !fullscreenView.onBackPressed()) {
      super.onBackPressed();
    }
  }
}
