// Stand-in for the scanner SDK's entry point, written for this project from the calls that
// ScannerCaptureIB makes; it is not the maker's SDK and drives no USB device. One scanner is
// attached while the system property ibscan.image names a readable image file, which is what it
// scans; ibscan.serial sets its serial number.
package com.integratedbiometrics.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class IBScan
{
    public static class DeviceDesc
    {
        public final String productName;
        public final String serialNumber;

        DeviceDesc(String productName, String serialNumber)
        {
            this.productName = productName;
            this.serialNumber = serialNumber;
        }
    }

    private static IBScan m_instance;

    private IBScanListener m_listener;

    public static synchronized IBScan getInstance(Context context)
    {
        if (m_instance == null)
            m_instance = new IBScan();
        return m_instance;
    }

    public void setScanListener(IBScanListener listener)
    {
        m_listener = listener;
    }

    public Object getSdkVersion()
    {
        return "IBScan stand-in 1.0";
    }

    /**
     * The stand-in's scanner is no USB device.
     */
    public static boolean isScanDevice(UsbDevice device)
    {
        return false;
    }

    /**
     * Every device counts as permitted here, and requestPermission does nothing, whereas the SDK
     * checks and requests Android USB permission for the device.
     */
    public boolean hasPermission(int deviceId)
    {
        return true;
    }

    public void requestPermission(int deviceId)
    {
    }

    /**
     * The attached scanner's image file, or null when none is attached.
     */
    private static String attachedImagePath()
    {
        String imagePath = System.getProperty("ibscan.image");
        return imagePath != null && new File(imagePath).canRead() ? imagePath : null;
    }

    public int getDeviceCount() throws IBScanException
    {
        return attachedImagePath() != null ? 1 : 0;
    }

    public DeviceDesc getDeviceDescription(int deviceIndex) throws IBScanException
    {
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount())
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
        return new DeviceDesc("IBScan stand-in", System.getProperty("ibscan.serial", "STAND-IN-0001"));
    }

    /**
     * Reports to the listener's scanDeviceOpenComplete on the main thread.
     */
    public void openDeviceAsync(final int deviceIndex) throws IBScanException
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (deviceIndex == 0 && attachedImagePath() != null)
                    m_listener.scanDeviceOpenComplete(deviceIndex, new IBScanDevice(), null);
                else
                    m_listener.scanDeviceOpenComplete(deviceIndex, null, new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND));
            }
        });
    }
}
