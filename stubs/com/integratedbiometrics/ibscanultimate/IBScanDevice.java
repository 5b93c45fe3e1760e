// Stand-in for the scanner SDK's device, written for this project from the calls that
// ScannerCaptureIB makes; it is not the maker's SDK. Its "finger" is the image file that the
// system property ibscan.image names: about a second after a capture begins, it delivers that
// image on the main thread.
package com.integratedbiometrics.ibscanultimate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class IBScanDevice
{
    public enum ImageType
    {
        FLAT_SINGLE_FINGER,
        FLAT_TWO_FINGERS,
        ROLL_SINGLE_FINGER;

        public String toDescription()
        {
            return name().replace('_', ' ').toLowerCase();
        }
    }

    public enum ImageResolution
    {
        RESOLUTION_500
    }

    public enum PropertyId
    {
        ENABLE_POWER_SAVE_MODE
    }

    /**
     * These state enums have no constants in this stub, while the SDK's define the finger count,
     * quality and platen states it reports.
     */
    public enum FingerCountState
    {
    }

    public enum FingerQualityState
    {
    }

    public enum PlatenState
    {
    }

    public static class SegmentPosition
    {
    }

    public static class RollingData
    {
        public int rollingState;
        public int rollingLineX;
    }

    /**
     * An 8-bit grey image, one byte a pixel, row by row.
     */
    public static class ImageData
    {
        public final int width;
        public final int height;
        public final byte[] buffer;

        public ImageData(byte[] buffer, int width, int height)
        {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
        }

        public Bitmap toBitmap()
        {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++)
            {
                int grey = buffer[i] & 0xFF;
                pixels[i] = Color.rgb(grey, grey, grey);
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * Null when the size asked for is empty.
         */
        public Bitmap toBitmapScaled(int dstWidth, int dstHeight)
        {
            if (dstWidth <= 0 || dstHeight <= 0)
                return null;
            return Bitmap.createScaledBitmap(toBitmap(), dstWidth, dstHeight, true);
        }

        public Bitmap toBitmapScaled(int dstWidth, int dstHeight, int rollingState, int rollingLineX)
        {
            return toBitmapScaled(dstWidth, dstHeight);
        }

        ImageData crop(int x, int cropWidth)
        {
            byte[] cropped = new byte[cropWidth * height];
            for (int y = 0; y < height; y++)
                System.arraycopy(buffer, y * width + x, cropped, y * cropWidth, cropWidth);
            return new ImageData(cropped, cropWidth, height);
        }
    }

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private IBScanDeviceListener m_listener;
    private ImageType m_imageType;
    private boolean m_captureActive = false;
    private boolean m_closed = false;

    private final Runnable m_fingerPlaced = new Runnable()
    {
        @Override
        public void run()
        {
            if (m_captureActive && m_listener != null)
                deliverImage();
        }
    };

    private void checkOpen() throws IBScanException
    {
        if (m_closed)
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_OPENED);
    }

    public void setProperty(PropertyId propertyId, String value) throws IBScanException
    {
        // Only the open check runs and the property is ignored, whereas the SDK applies it to the
        // scanner.
        checkOpen();
    }

    public boolean isCaptureAvailable(ImageType imageType, ImageResolution imageResolution) throws IBScanException
    {
        checkOpen();
        // A fixed answer, where the SDK asks the attached scanner.
        return imageResolution == ImageResolution.RESOLUTION_500
                && (imageType == ImageType.FLAT_SINGLE_FINGER || imageType == ImageType.FLAT_TWO_FINGERS);
    }

    public void beginCaptureImage(ImageType imageType, ImageResolution imageResolution, int captureOptions) throws IBScanException
    {
        checkOpen();
        m_imageType = imageType;
        m_captureActive = true;
        m_handler.postDelayed(m_fingerPlaced, 1000);
    }

    public boolean isCaptureActive() throws IBScanException
    {
        checkOpen();
        return m_captureActive;
    }

    public void cancelCaptureImage() throws IBScanException
    {
        checkOpen();
        m_captureActive = false;
        m_handler.removeCallbacks(m_fingerPlaced);
    }

    public void setScanDeviceListener(IBScanDeviceListener listener)
    {
        m_listener = listener;
    }

    public RollingData getRollingInfo() throws IBScanException
    {
        checkOpen();
        // Always empty here, while the SDK reports the live roll state and line.
        return new RollingData();
    }

    public void close() throws IBScanException
    {
        cancelCaptureImage();
        m_closed = true;
    }

    private void deliverImage()
    {
        Bitmap bitmap = BitmapFactory.decodeFile(System.getProperty("ibscan.image"));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            grey[i] = (byte) ((Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3);
        ImageData image = new ImageData(grey, width, height);

        ImageData[] splitImageArray = new ImageData[0];
        if (m_imageType == ImageType.FLAT_TWO_FINGERS)
            splitImageArray = new ImageData[] { image.crop(0, width / 2), image.crop(width / 2, width - width / 2) };

        // Only a preview and a result are sent, with no finger count, quality or platen events as
        // the SDK sends.
        m_listener.deviceImagePreviewAvailable(this, image);
        m_captureActive = false;
        m_listener.deviceImageResultExtendedAvailable(this, null, image, m_imageType,
                Math.max(1, splitImageArray.length), splitImageArray, new SegmentPosition[0]);
    }
}
