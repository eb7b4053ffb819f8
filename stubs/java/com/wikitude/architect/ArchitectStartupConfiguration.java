// Stand-in for com.wikitude.architect.ArchitectStartupConfiguration (the real AR library is not
// served): the setters only record what they are given.
package com.wikitude.architect;

import com.wikitude.common.camera.CameraSettings;

public class ArchitectStartupConfiguration {

    private String licenseKey;
    private CameraSettings.CameraPosition cameraPosition;
    private CameraSettings.CameraResolution cameraResolution;
    private CameraSettings.CameraFocusMode cameraFocusMode;
    private boolean camera2Enabled;
    private int features;

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public void setCameraFocusMode(CameraSettings.CameraFocusMode cameraFocusMode) {
        this.cameraFocusMode = cameraFocusMode;
    }

    public void setCamera2Enabled(boolean camera2Enabled) {
        this.camera2Enabled = camera2Enabled;
    }

    public void setFeatures(int features) {
        this.features = features;
    }
}
