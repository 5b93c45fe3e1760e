// Stand-in for the scanner SDK's exception, written for this project from the calls that
// ScannerCaptureIB makes; it is not the maker's SDK.
package com.integratedbiometrics.ibscanultimate;

public class IBScanException extends Exception
{
    /**
     * Only two error types here; the real SDK defines many more.
     */
    public enum Type
    {
        DEVICE_NOT_FOUND,
        DEVICE_NOT_OPENED
    }

    private final Type m_type;

    public IBScanException(Type type)
    {
        super(type.toString());
        m_type = type;
    }

    public Type getType()
    {
        return m_type;
    }
}
