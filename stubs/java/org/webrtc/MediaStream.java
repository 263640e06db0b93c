// Stand-in for the old org.webrtc MediaStream: a labelled stream and its video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final String label;
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

    public MediaStream(String label) {
        this.label = label;
    }
}
