package com.velvedex.wave.entity;

import com.velvedex.wave.utility.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * An EntityObject is anything persisted to disk.
 */
public abstract class EntityObject implements EntityConstants {

    protected EntityConfig _configResource = null;
    /**
     * Stays null until save() or backupFile() derives it from getFileName(). After that it is
     * fixed even if the name changes.
     */
    protected String _fileName;
    protected String[] _groupPath = null;
    protected boolean _isTransient;

    /**
     * The group path is the list of folders, below the base path of the
     * configuration, in which this object is stored.
     */
    public EntityObject(EntityConfig config, String[] groupPath) {
        _configResource = config;
        _groupPath = groupPath;
    }

    /**
     * A transient flag of true tells the EntityObject to ignore save requests.
     * @param isTransient boolean
     */
    public void setIsTransient(boolean isTransient) {
        _isTransient = isTransient;
    }

    public boolean getIsTransient() {
        return _isTransient;
    }

    /**
     * Debugging hook that walks each label of the group path; produces no output.
     */
    protected void dumpPath() {
        if (_groupPath == null || _groupPath.length <= 0) {
            return;
        }

        for (int i = 0; i < _groupPath.length; i++) {
        }
    }

    /**
     * Creates an EntityObject without configuration or group path.
     */
    public EntityObject() {
    }

    /**
     * @return String returns the data to be persisted for storage to disk.
     */
    public abstract String getWritable();

    /**
     * Usually over loaded by each EntityObject dependent upon what you're saving
     * @return String the respective file extension for that EntityObject
     */
    protected abstract String getFileExtension();

    /**
     * The name of this EntityObject. This varies dependent upon which EntityObject derivation is
     * being called
     * @return String The Name of the EntityObject.
     */
    public abstract String getName();

    /**
     * The file name (without folders or extension) of this EntityObject.
     * This may not be the same value returned by getName() but is used when
     * constructing the entire file name.
     */
    protected abstract String getFileName();

    /**
     * Saves this object unless it is transient. The data is written to a new
     * temporary file, any existing file is backed up, and the temporary file is
     * then renamed to the destination file.
     * @throws IOException
     */
    public void save() throws IOException {
        if (_isTransient) { // EntityObject is transient: don't save it.
            return;
        }

        if (_fileName == null) { // only set _fileName IF it hasnt been set.
            String fileName = getFileName();
            _fileName = getFullFileName(fileName);
        }

        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityObject:save(): saving file: " + _fileName);
        }

        // The temporary file is created in the base path, so the final rename stays on the same
        // file system. deleteOnExit removes it if the rename does not happen.
        File tmpFile = File.createTempFile("entity", ".tmp",
                                           new File(_configResource.
                getBasePath()));
        tmpFile.deleteOnExit();

        // The old file is moved to .bak before the new data is written. Until the rename below
        // runs, no file exists at _fileName.
        if (fileExists()) {
            backupFile(); // backup old file
        }

        PrintWriter out = new PrintWriter(new BufferedWriter(new
                OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8")));
        String data = getWritable();

        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityObject:save(): data out : " + data);
            Utility.debug(20,
                          "EntityObject:save(): to tempory file: " +
                          tmpFile.getAbsolutePath());
        }

        // The writer always encodes as UTF-8, whatever the platform default is, and adds a final
        // newline.
        out.write(data+"\n");
        out.flush();
        out.close();
        if (out.checkError()) {
            throw new IOException("Error writing temporary file: " +
                                  tmpFile.getAbsolutePath());
        }

        File forename = new File(_fileName);
        if (!tmpFile.renameTo(forename)) {
            throw new IOException("Could not rename " + tmpFile.getAbsolutePath() +
                                  " to " + _fileName);
        }
    }

    /**
     * Builds the full file name from the base path, the group path folders,
     * the given file name and the extension from {@link #getFileExtension()}.
     * @param fName The file name without extension.
     * @return String The full file name with folders and extension.
     */
    public String getFullFileName(String fName) {
        StringBuffer buff = new StringBuffer();
        try {
            // No separator is added between the base path and the first group, so the base path
            // must end with one. Example: base "/cfg/", path {"a","b"}, name "x" and extension
            // ".ent" give "/cfg/a/b/x.ent".
            buff.append(_configResource.getBasePath());


            // With no group path the result is base + separator + name + extension.
            if ( (_groupPath == null) || (_groupPath.length == 0)) {
                if (Utility.debug()) {
                    Utility.debug(20,
                                  "EntityObject: no path specified!");
                }
            } else {
                int groupCount = _groupPath.length;
                buff.append(_groupPath[0]);
                for (int i = 1; i < groupCount; i++) {
                    buff.append(File.separator).append(_groupPath[i]);
                }
            }

            if (Utility.debug()) {
                Utility.debug(20,
                              "EntityObject:getFullPath base: " + buff.toString());
            }

            buff.append(File.separator).append(fName).append(getFileExtension());


        } catch (Exception Ex) {
            if (Utility.debug()) {
                Utility.printStackTrace(Ex);
            }
        }

        return buff.toString();
    }

    /**
     * parameter is used as the file name to be checked for existence.
     * @param fName String the file name to pass to the new file constructor used here.
     * @return boolean true if file exists, or false if it does not.
     */
    private boolean fileExists(String fName) {
        File f = null;

        f = new File(fName);

        return f.exists();
    }

    /**
     * @return boolean true if a BACKUP (file + .bak) exists, false if not.
     */
    public boolean backUpFileExists() {
        return fileExists(_fileName + ".bak");
    }

    /**
     * @return boolean true if the file of this entity exists, false if it does not.
     */
    public boolean fileExists() {
        return fileExists(_fileName);
    }

    protected void deleteBackup() {
        File f = null;

        if (backUpFileExists()) {
            f = new File(_fileName + ".bak");
            f.delete();
        }
    }

    /**
     * orignalname is renamed to orignalname + ".bak". A null orignalname falls back to this
     * object's own full file name.
     */
    protected void backupFile(String orignalname) throws IOException {
        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityObject:backupFile() backing up: " + orignalname);
        }

        if (orignalname == null) {
            orignalname = getFullFileName(getFileName());
            if (orignalname == null) {
                return;
            }
        }

        String backup = orignalname + ".bak";

        // deleteBackup() acts on this object's own _fileName + ".bak", not on the backup of
        // orignalname.
        deleteBackup();
        File bak = new File(backup);

        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityObject:backupFile() backing up: " + orignalname + " to " +
                          backup);
        }

        File ent = new File(orignalname);
        ent.renameTo(bak);
    }

    /**
     * Moves this object's file to _fileName + ".bak", first removing any older backup so the
     * rename has a free target.
     */
    protected void backupFile() throws IOException {
        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityObject:backupFile() backing up: " + _fileName);
        }

        if (_fileName == null) {
            _fileName = getFullFileName(getFileName());
            if (_fileName == null) {
                return;
            }
        }

        String backup = _fileName + ".bak";

        deleteBackup();
        File bak = new File(backup);

        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityObject:backupFile() backing up: " + _fileName + " to " +
                          backup);
        }

        File ent = new File(_fileName);
        ent.renameTo(bak);
    }
}
