/*
 * Binds MainActivity's tutorial views, three page layouts, a pager with indicator, and images, to
 * views found by ID, and routes clicks on three checkboxes to the activity's permission methods.
 * Lookups throw at bind time if an ID is missing or has the wrong type. The checkbox views are
 * kept so unbind can remove their listeners after clearing the activity's fields; unbind works
 * once and a second call throws.
 */
package com.renredex.ninecam;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.nightonke.wowoviewpager.WoWoViewPager;
import com.rd.PageIndicatorView;

public final class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * References kept only for unbind, since the matching activity fields are nulled before
   * listeners are removed.
   */
  private View cbCameraView;
  private View cbLibraryView;
  private View cbMicrophoneView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searching from the decor view covers every view attached to the activity window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.thirdLayout = Utils.findRequiredViewAsType(source, R.id.third_layout, "field 'thirdLayout'", RelativeLayout.class);

    View view;
    // The checkbox listener replaces any plain click listener set earlier, and it fires on each
    // debounced tap regardless of the checked state.
    view = Utils.findRequiredView(source, R.id.checkbox_camera, "field 'cbCamera' and method 'checkCamera'");
    target.cbCamera = Utils.castView(view, R.id.checkbox_camera, "field 'cbCamera'", CheckBox.class);
    cbCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.checkCamera();
      }
    });

    view = Utils.findRequiredView(source, R.id.checkbox_library, "field 'cbLibrary' and method 'checkLibrary'");
    target.cbLibrary = Utils.castView(view, R.id.checkbox_library, "field 'cbLibrary'", CheckBox.class);
    cbLibraryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.checkLibrary();
      }
    });

    target.preview = Utils.findRequiredViewAsType(source, R.id.iv_preview, "field 'preview'", ImageView.class);
    target.firstTitle = Utils.findRequiredViewAsType(source, R.id.tv_first_title, "field 'firstTitle'", TextView.class);
    target.firstLayout = Utils.findRequiredViewAsType(source, R.id.first_layout, "field 'firstLayout'", RelativeLayout.class);

    view = Utils.findRequiredView(source, R.id.checkbox_microphone, "field 'cbMicrophone' and method 'checkMicrophone'");
    target.cbMicrophone = Utils.castView(view, R.id.checkbox_microphone, "field 'cbMicrophone'", CheckBox.class);
    cbMicrophoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.checkMicrophone();
      }
    });

    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.pageIndicator, "field 'pageIndicator'", PageIndicatorView.class);
    target.current = Utils.findRequiredViewAsType(source, R.id.iv_current, "field 'current'", ImageView.class);
    // The pager must be a WoWoViewPager in the layout; a plain ViewPager with this ID fails the
    // type check.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.tutorial_viewpager, "field 'viewPager'", WoWoViewPager.class);
    target.secondLayout = Utils.findRequiredViewAsType(source, R.id.second_layout, "field 'secondLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Reading and clearing target first turns a repeated unbind into an IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thirdLayout = null;
    target.cbCamera = null;
    target.cbLibrary = null;
    target.preview = null;
    target.firstTitle = null;
    target.firstLayout = null;
    target.cbMicrophone = null;
    target.pageIndicator = null;
    target.current = null;
    target.viewPager = null;
    target.secondLayout = null;

    // Dropping listeners releases the anonymous classes that capture the activity.
    cbCameraView.setOnClickListener(null);
    cbCameraView = null;
    cbLibraryView.setOnClickListener(null);
    cbLibraryView = null;
    cbMicrophoneView.setOnClickListener(null);
    cbMicrophoneView = null;
  }
}
