/*
 * Shared constants: the camera capture size and a chain of socket status codes.
 */
package com.tellazo.onetomanyapp.webrtc;

public class WebRtcConfig {
    /** The video width for camera. */
    public static final int CAMERA_WIDTH = 640;
    /** The video height for camera. */
    public static final int CAMERA_HEIGHT = 480;

    /**
     * Each code is one more than the previous one, giving 1 through 5 in declared order.
     */
    public static final int SOCKET_NOT_READY = 1;
    public static final int SOCKET_IN_PROCESSING = SOCKET_NOT_READY + 1;
    public static final int SOCKET_OPEN_SUCCESS = SOCKET_IN_PROCESSING + 1;
    public static final int SOCKET_OPEN_FAIL = SOCKET_OPEN_SUCCESS + 1;
    public static final int SOCKET_OPEN_CLOSE = SOCKET_OPEN_FAIL + 1;
}
