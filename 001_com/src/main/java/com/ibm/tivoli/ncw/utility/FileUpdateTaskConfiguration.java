package com.ibm.tivoli.ncw.utility;

/**
 * When a FileUpdateTimerTask reloads: on every run, or when the file's timestamp and/or size
 * has changed. A null setting counts as false.
 */
public class FileUpdateTaskConfiguration
{
    /**
     * All checks are off by default, so a fresh configuration never causes a reload.
     */
    private boolean _runAlways = false;
    private boolean _testTimestamp = false;
    private boolean _testFileSize = false;

    /**
     * Takes a Boolean so that an unset (null) value counts as false rather than failing on
     * unboxing.
     */
    public void setRunAlways(Boolean runAlways)
    {
        _runAlways = Boolean.TRUE.equals(runAlways);
    }

    public void setTestTimestamp(Boolean testTimestamp)
    {
        _testTimestamp = Boolean.TRUE.equals(testTimestamp);
    }

    public void setTestFileSize(Boolean testFileSize)
    {
        _testFileSize = Boolean.TRUE.equals(testFileSize);
    }

    boolean isRunAlways()
    {
        return _runAlways;
    }

    boolean isTestTimestamp()
    {
        return _testTimestamp;
    }

    boolean isTestFileSize()
    {
        return _testFileSize;
    }
}
