package com.ibm.tivoli.ncw.utility;

/**
 * Reloads something from a file when FileUpdateTimerTask sees that file change.
 */
public interface FileUpdateTask
{
    /**
     * Asked for again on every timer run, so the path may change between runs.
     */
    String getFileToUpdate();

    void updateFile();
}
