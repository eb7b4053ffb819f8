// Stand-in for com.wikitude.common.camera.CameraSettings (the real AR library is not served): only
// the constants the app uses.
package com.wikitude.common.camera;

public final class CameraSettings {

    public enum CameraPosition { BACK, FRONT }

    public enum CameraResolution { AUTO }

    public enum CameraFocusMode { CONTINUOUS }

    private CameraSettings() {
    }
}
