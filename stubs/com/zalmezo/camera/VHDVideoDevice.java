/*
 * STAND-IN for the USB camera SDK's device class. It drives the simulated camera of Device and
 * keeps the camera's OSD and PTZ state. Only the members that the project calls are here.
 */
package com.zalmezo.camera;

public class VHDVideoDevice {
    private final String mDeviceName;
    private boolean mOpen = false;
    private int mOsdStatus = 0;
    private int mPtzType = -1;

    private VHDVideoDevice(String deviceName) {
        mDeviceName = deviceName;
    }

    public static String getSdkVersion() {
        return "1.0-stand-in";
    }

    public static int hasValidCamera(int[] usbInfo) {
        return Device.native_hasValidCamera(usbInfo);
    }

    public static int hasValidDualStreamCamera(int[] usbInfo) {
        return Device.native_hasValidDualStreamCamera(usbInfo);
    }

    /**
     * 0 when cameraId names the attached camera, else -1.
     */
    public static int resetCamera(int cameraId, int hot) {
        return cameraId == hasValidCamera(new int[2]) ? 0 : -1;
    }

    public static VHDDeviceInfo[] getDeviceInfoList() {
        return new VHDDeviceInfo[]{new VHDDeviceInfo()};
    }

    public static String getCameraVersion(int cameraId, int subDevType) {
        return Device.native_getCameraVersion(cameraId, subDevType);
    }

    /**
     * Null when no device name is given.
     */
    public static VHDVideoDevice createVHDCamera(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return null;
        }
        return new VHDVideoDevice(deviceName);
    }

    public int setParameter(String key, Object value) {
        return Device.native_setParameter(key, value);
    }

    public int updateParameter(String key, Object value) {
        return Device.native_updateParameter(key, value);
    }

    public int openDevice() {
        int ret = Device.native_open(mDeviceName);
        mOpen = ret >= 0;
        return ret;
    }

    public int startCapture() {
        return Device.native_startCapture();
    }

    public int stopCapture() {
        return Device.native_stopCapture();
    }

    public int closeDevice() {
        mOpen = false;
        return Device.native_close();
    }

    public byte[] readByteData() {
        return Device.native_readByteData();
    }

    public int sendCommand(int command) {
        return Device.native_sendCommand(command);
    }

    /**
     * Sends the first menuCmdLen characters of a menu command; -1 when the device is not open or
     * the length does not fit the text.
     */
    public synchronized int sendMenuCommand(String menuCmd, int menuCmdLen) {
        if (!mOpen || menuCmd == null || menuCmdLen <= 0 || menuCmdLen > menuCmd.length()) {
            return -1;
        }
        return 0;
    }

    /**
     * 1 while the on-screen display is shown, 0 while hidden, -1 when the device is not open.
     */
    public synchronized int getOsdStatus() {
        return mOpen ? mOsdStatus : -1;
    }

    /**
     * 0 hides the on-screen display, any other value shows it.
     */
    public synchronized int sendOsdCommand(int command) {
        if (!mOpen) {
            return -1;
        }
        mOsdStatus = command == 0 ? 0 : 1;
        return 0;
    }

    /**
     * Starts a pan, tilt or zoom movement of the given type.
     */
    public synchronized int startPTZ(int type, int parameterLength) {
        if (!mOpen || type < 0) {
            return -1;
        }
        mPtzType = type;
        return 0;
    }

    /**
     * Stops the movement started with the same type; -1 when none of that type runs.
     */
    public synchronized int stopPTZ(int type) {
        if (!mOpen || mPtzType != type) {
            return -1;
        }
        mPtzType = -1;
        return 0;
    }

    public Parameter getParameter() {
        return new Parameter();
    }
}
