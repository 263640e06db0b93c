// Stand-in for the old org.webrtc VideoRenderer (no video engine here): a renderer wraps the
// callbacks that draw its frames.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
