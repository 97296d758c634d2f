// Renderer stand-in for the Robolectric host, which has no GPU: the GLSurfaceView starts no GL
// thread. Work queued for the GL thread runs at once on the calling thread, and a render request
// hands the renderer a frame on the stand-in GL, where every GL call does nothing. It renders
// nothing.
package com.renredex.ninecam.host;

import android.opengl.GLSurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GlSurfaceViewStandIn extends ShadowGLSurfaceView {

    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(GlStandIn.GL, null);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        if (renderer != null) renderer.onDrawFrame(GlStandIn.GL);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        r.run();
    }
}
