/*
 * Looks up seven views by resource id in an inflated layout and stores them in GalleryDialog's
 * fields, then clears the same fields on unbind. The constructor must run on the UI thread after
 * the layout exists, and unbind may be called only once.
 */
package com.renredex.ninecam.Fragment;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renredex.ninecam.R;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public final class GalleryDialog_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; the null state is how a repeated unbind is detected.
   */
  private GalleryDialog target;

  /**
   * Each lookup throws if the id is absent or the view is not of the given type, naming the field
   * in the message, so a layout mismatch fails here rather than at first use.
   */
  @UiThread
  public GalleryDialog_ViewBinding(GalleryDialog target, View source) {
    this.target = target;

    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.button_delete, "field 'btnDelete'", ImageView.class);
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.button_share, "field 'btnShare'", ImageView.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.button_save, "field 'btnSave'", ImageView.class);
    target.gpuImageView = Utils.findRequiredViewAsType(source, R.id.gpuImageView, "field 'gpuImageView'", GPUImageView.class);
    target.currentImage = Utils.findRequiredViewAsType(source, R.id.currentImage, "field 'currentImage'", ImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.textViewPercent = Utils.findRequiredViewAsType(source, R.id.tv_percent, "field 'textViewPercent'", TextView.class);
  }

  /**
   * Nulling the fields drops the dialog's references to these views.
   */
  @Override
  public void unbind() {
    GalleryDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnDelete = null;
    target.btnShare = null;
    target.btnSave = null;
    target.gpuImageView = null;
    target.currentImage = null;
    target.recyclerView = null;
    target.textViewPercent = null;
  }
}
