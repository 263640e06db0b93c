// Stand-in for the old org.webrtc VideoRendererGui (no renderer is rebuilt): it keeps the view it
// draws into and the place and scaling of each renderer it makes.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    private static GLSurfaceView surface;

    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        public final GLSurfaceView view = surface;
        public int x, y, width, height;
        public RendererCommon.ScalingType scalingType;
        public boolean mirror;
    }

    /**
     * Runs the callback at once on the caller's thread; the library runs it on its GL thread once
     * the EGL context exists.
     */
    public static void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        surface = view;
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static YuvImageRenderer create(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
        YuvImageRenderer renderer = new YuvImageRenderer();
        update(renderer, x, y, width, height, scalingType, mirror);
        return renderer;
    }

    public static void update(VideoRenderer.Callbacks callbacks, int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
        YuvImageRenderer renderer = (YuvImageRenderer) callbacks;
        renderer.x = x;
        renderer.y = y;
        renderer.width = width;
        renderer.height = height;
        renderer.scalingType = scalingType;
        renderer.mirror = mirror;
    }
}
