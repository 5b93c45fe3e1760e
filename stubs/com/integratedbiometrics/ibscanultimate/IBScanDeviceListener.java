// Stand-in for the scanner SDK's device listener, written for this project from the methods that
// ScannerCaptureIB overrides; it is not the maker's SDK.
package com.integratedbiometrics.ibscanultimate;

import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerCountState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerQualityState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageData;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageType;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.PlatenState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.SegmentPosition;

public interface IBScanDeviceListener
{
    void deviceCommunicationBroken(IBScanDevice device);

    void deviceFingerCountChanged(IBScanDevice device, FingerCountState fingerCountState);

    void deviceAcquisitionBegun(IBScanDevice device, ImageType imageType);

    void deviceAcquisitionCompleted(IBScanDevice device, ImageType imageType);

    void deviceFingerQualityChanged(IBScanDevice device, FingerQualityState[] fingerQualities);

    void deviceImagePreviewAvailable(IBScanDevice device, ImageData image);

    void deviceImageResultAvailable(IBScanDevice device, ImageData image, ImageType imageType, ImageData[] splitImageArray);

    void deviceImageResultExtendedAvailable(IBScanDevice device, IBScanException exception, ImageData image, ImageType imageType, int detectedFingerCount, ImageData[] splitImageArray, SegmentPosition[] segmentPositionArray);

    void devicePlatenStateChanged(IBScanDevice device, PlatenState platenState);

    void deviceWarningReceived(IBScanDevice device, IBScanException warning);
}
