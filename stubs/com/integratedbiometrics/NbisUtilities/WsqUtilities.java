// Stand-in for the SDK's WSQ encoder, written for this project; it is NOT real WSQ compression
// (a large wavelet codec that no served package offers). It keeps the image's grey values
// uncompressed, framed by the WSQ start and end markers with the width and height.
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

public class WsqUtilities
{
    private static final short START_OF_IMAGE = (short) 0xFFA0;
    private static final short END_OF_IMAGE = (short) 0xFFA1;

    /**
     * The bit rate is not used: nothing is compressed.
     */
    public static byte[] compress(Bitmap bitmap, float bitRate)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        ByteBuffer wsq = ByteBuffer.allocate(2 + 4 + pixels.length + 2);
        wsq.putShort(START_OF_IMAGE);
        wsq.putShort((short) width);
        wsq.putShort((short) height);
        for (int pixel : pixels)
            wsq.put((byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3));
        wsq.putShort(END_OF_IMAGE);
        return wsq.array();
    }
}
