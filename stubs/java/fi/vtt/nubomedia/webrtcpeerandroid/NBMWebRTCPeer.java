// Stand-in for the WebRTC peer of the live-video screens (the real one and its video engine are not
// served). It makes an SDP offer from its settings, hands out one local ICE candidate, and reports
// the remote stream once an answer that sends media is set. No media flows.
package fi.vtt.nubomedia.webrtcpeerandroid;

import android.content.Context;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class NBMWebRTCPeer {

    public enum CameraPosition { FRONT, BACK }

    public interface Observer {
        void onLocalSdpOfferGenerated(SessionDescription offer, String connectionId);
        void onIceCandidate(IceCandidate candidate, String connectionId);
        void onRemoteStreamAdded(MediaStream stream, String connectionId);
        void onRemoteStreamRemoved(MediaStream stream, String connectionId);
    }

    private final int width;
    private final int height;
    private final Observer observer;
    private CameraPosition cameraPosition;
    public MediaStream remoteStream;
    public boolean localMediaStarted;
    public boolean closed;

    public NBMWebRTCPeer(Context context, VideoRenderer.Callbacks localRender, int width, int height, CameraPosition cameraPosition, Observer observer) {
        this.width = width;
        this.height = height;
        this.cameraPosition = cameraPosition;
        this.observer = observer;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void selectCameraPosition(CameraPosition position) {
        cameraPosition = position;
    }

    public void generateOffer(String connectionId, boolean includeLocalMedia) {
        localMediaStarted = includeLocalMedia;
        String direction = includeLocalMedia ? "sendonly" : "recvonly";
        String sdp = "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=" + connectionId + "\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=" + direction + "\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=" + direction + "\r\n"
                + "a=imageattr:100 send [x=" + width + ",y=" + height + "]\r\n";
        observer.onLocalSdpOfferGenerated(new SessionDescription(SessionDescription.Type.OFFER, sdp), connectionId);
        observer.onIceCandidate(new IceCandidate("video", 1, "candidate:1 1 UDP 2122260223 127.0.0.1 9 typ host"), connectionId);
    }

    public void processAnswer(SessionDescription answer, String connectionId) {
        if (answer.description.contains("a=sendonly") && remoteStream == null) {
            remoteStream = new MediaStream(connectionId);
            remoteStream.videoTracks.add(new VideoTrack(connectionId + "-video"));
            observer.onRemoteStreamAdded(remoteStream, connectionId);
        }
    }

    public void addRemoteIceCandidate(IceCandidate candidate, String connectionId) {
        // no media flows here, so a remote candidate has no path to set up
    }

    public void stopLocalMedia() {
        localMediaStarted = false;
    }

    public void close() {
        closed = true;
        if (remoteStream != null) {
            MediaStream stream = remoteStream;
            remoteStream = null;
            observer.onRemoteStreamRemoved(stream, stream.label);
        }
    }
}
