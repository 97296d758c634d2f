/*
 * Binds CameraActivity's view fields to views found by ID under a root view and routes taps on
 * seven buttons to activity methods. Each lookup fails immediately if the ID is absent or the view
 * has a different type, so a layout change surfaces at binding time rather than as a later null or
 * cast error. The clickable views are also kept here so that unbind can detach their listeners
 * after the activity's fields are cleared. Binding happens once in a constructor; unbind may be
 * called exactly once afterwards.
 */
package com.renredex.ninecam.Activity;

import android.opengl.GLSurfaceView;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.renredex.ninecam.R;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Holds the bound activity until unbind; a null target marks the bindings as already released.
 */
public final class CameraActivity_ViewBinding implements Unbinder {
  private CameraActivity target;

  /**
   * Kept apart from the activity's fields because unbind nulls those first and still needs these
   * views to remove their click listeners.
   */
  private View btnStillView;
  private View btnFeaturedView;
  private View btnOptionView;
  private View btnImagePickerView;
  private View btnFlipView;
  private View btnShutterView;
  private View btnModeView;

  @UiThread
  public CameraActivity_ViewBinding(CameraActivity target) {
    // Using the window's decor view as the root means every ID is searched across the whole
    // activity window, including its content view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CameraActivity_ViewBinding(final CameraActivity target, View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws IllegalStateException when the ID is not found and the
    // quoted description names the field in that message; a wrong view type also fails here.
    target.constraintsLayout = Utils.findRequiredViewAsType(source, R.id.controlConstraintLayout, "field 'constraintsLayout'", ConstraintLayout.class);
    target.intensity = Utils.findRequiredViewAsType(source, R.id.tv_intensity, "field 'intensity'", TextView.class);
    target.recordProgress = Utils.findRequiredViewAsType(source, R.id.record_progress, "field 'recordProgress'", CircleProgressBar.class);

    View view;

    // Found as a plain View and cast separately because the same object is stored for the listener
    // and cleanup, and the description mentions both the field and the click method.
    view = Utils.findRequiredView(source, R.id.btn_still, "field 'btnStill' and method 'stillShot'");
    target.btnStill = Utils.castView(view, R.id.btn_still, "field 'btnStill'", ImageButton.class);
    btnStillView = view;
    // Debounced, so a rapid second tap is dropped instead of calling stillShot twice; the listener
    // captures target, which is why unbind must remove it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.stillShot();
      }
    });

    target.timerText = Utils.findRequiredViewAsType(source, R.id.tv_timer, "field 'timerText'", TextView.class);
    // The activity's root layout is bound only as a ViewGroup, so the activity sees no
    // layout-specific API on it.
    target.parent = Utils.findRequiredViewAsType(source, R.id.activity_camera, "field 'parent'", ViewGroup.class);

    view = Utils.findRequiredView(source, R.id.btn_featured, "field 'btnFeatured' and method 'showFeatured'");
    target.btnFeatured = Utils.castView(view, R.id.btn_featured, "field 'btnFeatured'", ImageButton.class);
    btnFeaturedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.showFeatured();
      }
    });

    target.cameraView = Utils.findRequiredViewAsType(source, R.id.camera, "field 'cameraView'", GLSurfaceView.class);
    target.filterName = Utils.findRequiredViewAsType(source, R.id.tv_filterName, "field 'filterName'", TextView.class);

    view = Utils.findRequiredView(source, R.id.btn_option, "field 'btnOption' and method 'showSettings'");
    target.btnOption = Utils.castView(view, R.id.btn_option, "field 'btnOption'", ImageButton.class);
    btnOptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.showSettings();
      }
    });

    // The method name showImagePlicker must match the activity exactly; renaming it on one side
    // breaks compilation here.
    view = Utils.findRequiredView(source, R.id.btn_imagepicker, "field 'btnImagePicker' and method 'showImagePlicker'");
    target.btnImagePicker = Utils.castView(view, R.id.btn_imagepicker, "field 'btnImagePicker'", RoundedImageView.class);
    btnImagePickerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.showImagePlicker();
      }
    });

    target.focusLayer = Utils.findRequiredViewAsType(source, R.id.focus_layer, "field 'focusLayer'", FrameLayout.class);

    view = Utils.findRequiredView(source, R.id.btn_flip, "field 'btnFlip' and method 'cameraFacing'");
    target.btnFlip = Utils.castView(view, R.id.btn_flip, "field 'btnFlip'", ImageButton.class);
    btnFlipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.cameraFacing();
      }
    });

    target.captureGuideLine = Utils.findRequiredViewAsType(source, R.id.captureGuideLine, "field 'captureGuideLine'", Guideline.class);
    target.cameraStill = Utils.findRequiredViewAsType(source, R.id.cameraStill, "field 'cameraStill'", ImageView.class);
    target.gridLayout = Utils.findRequiredViewAsType(source, R.id.gridlayout, "field 'gridLayout'", ConstraintLayout.class);
    target.cameraParent = Utils.findRequiredViewAsType(source, R.id.cameraParentPhoto, "field 'cameraParent'", ConstraintLayout.class);

    // Shutter and still buttons call different activity methods, shutterShot and stillShot, so
    // each keeps its own listener.
    view = Utils.findRequiredView(source, R.id.btn_shutter, "field 'btnShutter' and method 'shutterShot'");
    target.btnShutter = Utils.castView(view, R.id.btn_shutter, "field 'btnShutter'", ImageButton.class);
    btnShutterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.shutterShot();
      }
    });

    view = Utils.findRequiredView(source, R.id.btn_mode, "field 'btnMode' and method 'changeMode'");
    target.btnMode = Utils.castView(view, R.id.btn_mode, "field 'btnMode'", ImageButton.class);
    btnModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.changeMode();
      }
    });
  }

  /**
   * Copies target to a local and nulls the field before any clearing, so a second call throws
   * IllegalStateException instead of touching cleared state.
   */
  @Override
  public void unbind() {
    CameraActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field stops the activity from holding views after unbind, for example
    // once its layout is gone.
    target.constraintsLayout = null;
    target.intensity = null;
    target.recordProgress = null;
    target.btnStill = null;
    target.timerText = null;
    target.parent = null;
    target.btnFeatured = null;
    target.cameraView = null;
    target.filterName = null;
    target.btnOption = null;
    target.btnImagePicker = null;
    target.focusLayer = null;
    target.btnFlip = null;
    target.captureGuideLine = null;
    target.cameraStill = null;
    target.gridLayout = null;
    target.cameraParent = null;
    target.btnShutter = null;
    target.btnMode = null;

    // Each listener is detached before its view reference is dropped; otherwise the view would
    // keep the anonymous listener, and through it the activity, reachable.
    btnStillView.setOnClickListener(null);
    btnStillView = null;
    btnFeaturedView.setOnClickListener(null);
    btnFeaturedView = null;
    btnOptionView.setOnClickListener(null);
    btnOptionView = null;
    btnImagePickerView.setOnClickListener(null);
    btnImagePickerView = null;
    btnFlipView.setOnClickListener(null);
    btnFlipView = null;
    btnShutterView.setOnClickListener(null);
    btnShutterView = null;
    btnModeView.setOnClickListener(null);
    btnModeView = null;
  }
}
