package com.ibm.tivoli.ncw.utility;

import java.io.File;

/**
 * Calls its FileUpdateTask's updateFile() on each run when the configuration says to run always,
 * or when a tested property (timestamp, size) of the file differs from the last run. The file's
 * state when the task is made counts as already loaded.
 */
public class FileUpdateTimerTask implements TimerControlTask
{
    private final FileUpdateTask _task;
    private final FileUpdateTaskConfiguration _configuration;
    private long _lastModified;
    private long _lastLength;

    public FileUpdateTimerTask(FileUpdateTask task, FileUpdateTaskConfiguration configuration)
    {
        _task = task;
        _configuration = configuration;
        File file = new File(task.getFileToUpdate());
        // Recording the state now keeps the first run from reloading an unchanged file. A missing
        // file gives 0 for both, so creating it later counts as a change.
        _lastModified = file.lastModified();
        _lastLength = file.length();
    }

    public void execute()
    {
        File file = new File(_task.getFileToUpdate());
        long modified = file.lastModified();
        long length = file.length();
        boolean changed = (_configuration.isTestTimestamp() && modified != _lastModified)
            || (_configuration.isTestFileSize() && length != _lastLength);
        // Stored even when no reload is due, so one change causes only one reload.
        _lastModified = modified;
        _lastLength = length;
        if (_configuration.isRunAlways() || changed)
        {
            _task.updateFile();
        }
    }

    /**
     * Never asks to be cancelled, so it keeps running while the timer does.
     */
    public boolean test()
    {
        return true;
    }
}
