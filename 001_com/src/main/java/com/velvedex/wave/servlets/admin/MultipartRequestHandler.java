package com.velvedex.wave.servlets.admin;

import com.velvedex.wave.utility.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses a multipart/form-data request (an upload form) with commons-fileupload. The form
 * fields are read with getParameter; each uploaded file is kept in a temporary file in the
 * repository folder and found by the name of the file uploaded (without any client path).
 * destroy() removes the temporary files that were not moved away.
 */
public class MultipartRequestHandler
{
    /**
     * Setting the threshold or repository later changes this factory, which also serves uploads
     * parsed afterwards.
     */
    private DiskFileItemFactory _factory = new DiskFileItemFactory();
    private ServletFileUpload _upload = new ServletFileUpload(_factory);

    private Map _parameters = new LinkedHashMap();
    private Map _files = new LinkedHashMap();

    public MultipartRequestHandler()
    {
    }

    public static boolean isMultipartContent(HttpServletRequest req)
    {
        return ServletFileUpload.isMultipartContent(req);
    }

    public void setHeaderEncoding(String encoding)
    {
        _upload.setHeaderEncoding(encoding);
    }

    /**
     * Uploads larger than this many bytes go to a temporary file; 0 puts every non-empty upload
     * on disk.
     */
    public void setSizeThreshold(int threshold)
    {
        _factory.setSizeThreshold(threshold);
    }

    public void setRepositoryPath(String path)
    {
        _factory.setRepository(new File(path));
    }

    /**
     * The largest request accepted, -1 for no limit.
     */
    public void setSizeMax(long sizeMax)
    {
        _upload.setSizeMax(sizeMax);
    }

    public void parseRequest(HttpServletRequest req) throws FileUploadException
    {
        List items = _upload.parseRequest(req);
        // The header encoding also decodes the form field values; when none is set they are read
        // as UTF-8.
        String encoding = _upload.getHeaderEncoding();

        if (encoding == null)
            encoding = "UTF-8";

        for (Iterator i = items.iterator(); i.hasNext();)
        {
            FileItem item = (FileItem) i.next();

            if (item.isFormField())
            {
                // The first value of a field wins, as with ServletRequest.getParameter
                if (!_parameters.containsKey(item.getFieldName()))
                {
                    try
                    {
                        _parameters.put(item.getFieldName(), item.getString(encoding));
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        // An unknown encoding name falls back to the item's own default charset,
                        // not UTF-8.
                        _parameters.put(item.getFieldName(), item.getString());
                    }
                }
            }
            else
            {
                // Keyed by base name, so a later file with the same name replaces the earlier
                // entry, and every empty file field shares the key "".
                _files.put(baseName(item.getName()), item);
            }
        }
    }

    public String getParameter(String name)
    {
        return (String) _parameters.get(name);
    }

    /**
     * The names of the uploaded files; a file field left empty gives the name "".
     */
    public Collection getFileNames()
    {
        return _files.keySet();
    }

    /**
     * The temporary file that holds the upload of this name, or null. An upload that stayed in
     * memory is written out to one first; an empty one gives no existing file.
     */
    public File getFile(String name)
    {
        DiskFileItem item = (DiskFileItem) _files.get(name);

        if (item == null)
            return null;

        // An upload already on disk is returned in place; an empty one gives its store location,
        // which does not exist.
        if (!item.isInMemory() || item.getSize() == 0)
            return item.getStoreLocation();

        try
        {
            // The caller owns this copy, because destroy() deletes only the items' own storage.
            File file = File.createTempFile("upload_", ".tmp", _factory.getRepository());
            item.write(file);
            return file;
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            return null;
        }
    }

    public void destroy()
    {
        // After this, getFile and getParameter return null for every name.
        for (Iterator i = _files.values().iterator(); i.hasNext();)
        {
            ((FileItem) i.next()).delete();
        }
        _files.clear();
        _parameters.clear();
    }

    /**
     * Some browsers send the whole client path of the file.
     */
    private static String baseName(String name)
    {
        if (name == null)
            return "";
        // Both separators count: "C:\docs\a.txt" gives "a.txt", and a name with neither gives -1 +
        // 1 = 0, so the whole name.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(slash + 1);
    }
}
