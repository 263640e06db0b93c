// Stand-in for the old org.webrtc VideoTrack: it keeps the renderers its frames would go to.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    public final String id;
    public final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    public VideoTrack(String id) {
        this.id = id;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
