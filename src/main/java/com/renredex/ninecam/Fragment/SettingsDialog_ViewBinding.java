/*
 * Looks up the settings dialog's views by resource id in an inflated layout, stores them in
 * SettingsDialog fields, and attaches click listeners to the back, Facebook and Instagram buttons
 * that call onBack, showFacebook and showInstagram on the dialog. Those three views are also kept
 * here, since unbind must remove their listeners after it has nulled the dialog's fields. The
 * constructor runs on the UI thread, and unbind may run only once.
 */
package com.renredex.ninecam.Fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renredex.ninecam.R;
import com.kyleduo.switchbutton.SwitchButton;

public final class SettingsDialog_ViewBinding implements Unbinder {
  private SettingsDialog target;

  /**
   * Held here rather than read back from the dialog, because the dialog's field is already null
   * when unbind removes the listener.
   */
  private View btnBackView;

  private View btnFacebookView;

  private View btnInstagramView;

  /**
   * A missing id or a view of another type throws at once, with the field name in the message.
   */
  @UiThread
  public SettingsDialog_ViewBinding(final SettingsDialog target, View source) {
    this.target = target;

    target.btnTimer6 = Utils.findRequiredViewAsType(source, R.id.btn_timer_6, "field 'btnTimer6'", CheckBox.class);
    target.licenceLayout = Utils.findRequiredViewAsType(source, R.id.licenceLayout, "field 'licenceLayout'", RelativeLayout.class);
    // Reused for each clickable view: one lookup feeds both the field and the listener, and the
    // error text names the method as well.
    View view;
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'onBack'");
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    btnBackView = view;
    // The debouncing listener drops clicks that arrive before the previous one has been processed,
    // so a quick double tap calls onBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
    target.btnTimerOff = Utils.findRequiredViewAsType(source, R.id.btn_timer_off, "field 'btnTimerOff'", CheckBox.class);
    target.tvTimer6 = Utils.findRequiredViewAsType(source, R.id.tv_timer_6, "field 'tvTimer6'", TextView.class);
    target.tvTimer3 = Utils.findRequiredViewAsType(source, R.id.tv_timer_3, "field 'tvTimer3'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ninecam_facebook, "field 'btnFacebook' and method 'showFacebook'");
    target.btnFacebook = Utils.castView(view, R.id.btn_ninecam_facebook, "field 'btnFacebook'", ImageButton.class);
    btnFacebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFacebook();
      }
    });
    // The permission dispatcher switches this off when storage access is denied.
    target.sbtnSDCard = Utils.findRequiredViewAsType(source, R.id.sbtn_sdcard, "field 'sbtnSDCard'", SwitchButton.class);
    target.sbtnFlash = Utils.findRequiredViewAsType(source, R.id.sbtn_flash, "field 'sbtnFlash'", SwitchButton.class);
    target.btnTimer3 = Utils.findRequiredViewAsType(source, R.id.btn_timer_3, "field 'btnTimer3'", CheckBox.class);
    target.bugsReportLayout = Utils.findRequiredViewAsType(source, R.id.bugReportLayout, "field 'bugsReportLayout'", RelativeLayout.class);
    target.tvTimerOff = Utils.findRequiredViewAsType(source, R.id.tv_timer_off, "field 'tvTimerOff'", TextView.class);
    target.btnTimer9 = Utils.findRequiredViewAsType(source, R.id.btn_timer_9, "field 'btnTimer9'", CheckBox.class);
    target.sbtnGrid = Utils.findRequiredViewAsType(source, R.id.sbtn_grid, "field 'sbtnGrid'", SwitchButton.class);
    target.sbtnMute = Utils.findRequiredViewAsType(source, R.id.sbtn_mute, "field 'sbtnMute'", SwitchButton.class);
    target.tvTimer9 = Utils.findRequiredViewAsType(source, R.id.tv_timer_9, "field 'tvTimer9'", TextView.class);
    target.sbtnAutoSave = Utils.findRequiredViewAsType(source, R.id.sbtn_autosave, "field 'sbtnAutoSave'", SwitchButton.class);
    target.reviewLayout = Utils.findRequiredViewAsType(source, R.id.reviewLayout, "field 'reviewLayout'", RelativeLayout.class);
    target.sbtnLocation = Utils.findRequiredViewAsType(source, R.id.sbtn_location, "field 'sbtnLocation'", SwitchButton.class);
    view = Utils.findRequiredView(source, R.id.btn_ninecam_instagram, "field 'btnInstagram' and method 'showInstagram'");
    target.btnInstagram = Utils.castView(view, R.id.btn_ninecam_instagram, "field 'btnInstagram'", ImageButton.class);
    btnInstagramView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showInstagram();
      }
    });
    target.sbtnMark = Utils.findRequiredViewAsType(source, R.id.sbtn_mark, "field 'sbtnMark'", SwitchButton.class);
    target.sbtnOldFilter = Utils.findRequiredViewAsType(source, R.id.sbtn_oldfilter, "field 'sbtnOldFilter'", SwitchButton.class);
    target.sbtnMirror = Utils.findRequiredViewAsType(source, R.id.sbtn_mirror, "field 'sbtnMirror'", SwitchButton.class);
  }

  /**
   * Clearing target before the fields makes a second call throw instead of silently running again.
   */
  @Override
  public void unbind() {
    SettingsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnTimer6 = null;
    target.licenceLayout = null;
    target.btnBack = null;
    target.btnTimerOff = null;
    target.tvTimer6 = null;
    target.tvTimer3 = null;
    target.btnFacebook = null;
    target.sbtnSDCard = null;
    target.sbtnFlash = null;
    target.btnTimer3 = null;
    target.bugsReportLayout = null;
    target.tvTimerOff = null;
    target.btnTimer9 = null;
    target.sbtnGrid = null;
    target.sbtnMute = null;
    target.tvTimer9 = null;
    target.sbtnAutoSave = null;
    target.reviewLayout = null;
    target.sbtnLocation = null;
    target.btnInstagram = null;
    target.sbtnMark = null;
    target.sbtnOldFilter = null;
    target.sbtnMirror = null;

    // The anonymous listeners capture the dialog, so removing them means these views no longer
    // hold a reference to it.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnFacebookView.setOnClickListener(null);
    btnFacebookView = null;
    btnInstagramView.setOnClickListener(null);
    btnInstagramView = null;
  }
}
