// Renderer stand-in for the Robolectric host, which has no GPU: GPUImage's off-screen rendering
// needs EGL and a GL thread. A "rendered" bitmap is a copy of the input, unfiltered. It renders
// nothing.
package com.renredex.ninecam.host;

import android.graphics.Bitmap;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(GPUImage.class)
public class GpuImageStandIn {

    @RealObject private GPUImage gpuImage;

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() {
        Bitmap current = ReflectionHelpers.getField(gpuImage, "mCurrentBitmap");
        return getBitmapWithFilterApplied(current);
    }

    /** The filter the app last set, as GPUImage keeps it. */
    public static jp.co.cyberagent.android.gpuimage.GPUImageFilter filterOf(GPUImage gpuImage) {
        return ReflectionHelpers.getField(gpuImage, "mFilter");
    }
}
