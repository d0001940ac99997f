/*
 * STAND-IN for the USB camera SDK's device description; the project calls none of its members.
 */
package com.zalmezo.camera;

public class VHDDeviceInfo {
}
