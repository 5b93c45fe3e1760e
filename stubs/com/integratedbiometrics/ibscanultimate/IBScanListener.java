// Stand-in for the scanner SDK's listener, written for this project from the methods that
// ScannerCaptureIB overrides; it is not the maker's SDK.
package com.integratedbiometrics.ibscanultimate;

public interface IBScanListener
{
    void scanDeviceAttached(int deviceId);

    void scanDeviceDetached(int deviceId);

    void scanDevicePermissionGranted(int deviceId, boolean permissionGranted);

    void scanDeviceCountChanged(int deviceCount);

    void scanDeviceInitProgress(int deviceIndex, int progressValue);

    void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException exception);
}
