/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network. The
 * capturer opens no camera; it records the camera and the settings the application gives it.
 */
package org.webrtc;

import android.hardware.Camera;

public class VideoCapturer {

    private volatile int cameraId = -1;
    private volatile Camera.CameraInfo info;
    private final String description;
    private volatile int captureRotation = 0;
    private volatile boolean cameraMute = false;
    private volatile int zoom = 0;
    private volatile boolean disposed = false;

    private VideoCapturer(Camera.CameraInfo info, String description) {

        this.info = info;
        this.description = description;
    }

    public static VideoCapturer create(Camera.CameraInfo info, String description) {

        return new VideoCapturer(info, description);
    }

    public String getDescription() {

        return description;
    }

    public Camera.CameraInfo getCameraInfo() {

        return info;
    }

    public int getCameraId() {

        return cameraId;
    }

    public int getCaptureRotation() {

        return captureRotation;
    }

    public void setCaptureRotation(int rotation) {

        captureRotation = rotation;
    }

    public boolean isCameraMute() {

        return cameraMute;
    }

    public void setCameraMute(boolean mute) {

        cameraMute = mute;
    }

    public void switchCamera(int cameraId, Camera.CameraInfo info) {

        this.cameraId = cameraId;
        this.info = info;
    }

    public boolean isZoomSupported() {

        // Fixed true here whatever the camera, where a real camera reports zoom support from its
        // own parameters.
        return true;
    }

    public int getZoom() {

        return zoom;
    }

    public void setZoom(int zoom) {

        this.zoom = zoom;
    }

    public boolean isDisposed() {

        return disposed;
    }

    /**
     * Only marks the capturer disposed, whereas the library's dispose releases the native capturer
     * it wraps.
     */
    public void dispose() {

        disposed = true;
    }
}
