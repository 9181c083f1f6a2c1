package com.velvedex.wave.acl;

/**
 * The numbers of read-only and desktop licences waiting in the LicenceReturnQueue, read together.
 */
public class LicenceQueueLicenceCount
{
    private int _readCount;
    private int _desktopCount;

    /**
     * The counts are stored as given, with no range check.
     */
    public LicenceQueueLicenceCount(int readCount, int desktopCount)
    {
        _readCount = readCount;
        _desktopCount = desktopCount;
    }
}
