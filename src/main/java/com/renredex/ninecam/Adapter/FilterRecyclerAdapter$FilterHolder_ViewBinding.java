/*
 * Looks up the two image views of a filter holder's item view by id and stores them in the
 * holder's fields, checking each against the expected view type. unbind nulls those fields and
 * works only once: it clears its own target, so a second call throws.
 */
package com.renredex.ninecam.Adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renredex.ninecam.R;
import com.makeramen.roundedimageview.RoundedImageView;

public final class FilterRecyclerAdapter$FilterHolder_ViewBinding implements Unbinder {
    private FilterRecyclerAdapter.FilterHolder target;

    @UiThread
    public FilterRecyclerAdapter$FilterHolder_ViewBinding(FilterRecyclerAdapter.FilterHolder target, View source) {
        this.target = target;
        // findRequiredViewAsType fails with the quoted field name in its message if the id is
        // missing or the view has another type.
        target.filterImage = Utils.findRequiredViewAsType(source, R.id.iv_filter, "field 'filterImage'", RoundedImageView.class);
        target.filterIcon = Utils.findRequiredViewAsType(source, R.id.iv_filterIcon, "field 'filterIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        FilterRecyclerAdapter.FilterHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.filterImage = null;
        target.filterIcon = null;
    }
}
