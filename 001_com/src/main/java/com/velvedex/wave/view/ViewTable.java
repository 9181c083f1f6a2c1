/*
 * Keeps an in-memory map from view name to View and routes the per-view queries and updates
 * through it. Views enter the map from a file under the views directory, from a data string, or as
 * a new view that is written out at once. For a file, its first line picks a format handler, and a
 * handler that is not current causes the loaded view to be rewritten. getView fills an empty table
 * from every .view file in the directory on first use.
 */
package com.velvedex.wave.view;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ViewTable {
    /**
     * Keyed by view name. The synchronized wrapper makes each single get, put or remove call
     * atomic.
     */
    Map _storedViews = null;
    Set _viewDataFormats = null;
    /**
     * Read once when the class loads. It is joined to file names by plain concatenation, so it
     * must end with a path separator for paths to resolve inside the directory.
     */
    static String viewsDir = WebtopProps.getInstance().getFileProperty("views.directory");

    ViewTable() {

        _storedViews = Collections.synchronizedMap(new HashMap(89, 0.75F));
        _viewDataFormats = Collections.synchronizedSet(new HashSet(13));

        // The handler set must be filled before any view is added from a file, since getHandler
        // searches it.
        addDataFormats();
    }

    /**
     * Renaming re-keys the map: the entry is removed under the old name, the View is renamed, then
     * stored under the new name. An unknown old name is ignored, and a view already stored under
     * the new name is replaced.
     */
    void setName(String oldViewName, String newViewName) {
        View view = (View)_storedViews.get(oldViewName);

        if (view != null) {
            _storedViews.remove(oldViewName);

            view.setName(newViewName);

            _storedViews.put(newViewName, view);
        }
    }

    /**
     * An unknown view name is ignored here, whereas the getters below throw NoSuchViewException.
     */
    void setOrder(String viewName, String order, String type, int sequence) {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            return;
        }

        view.setOrder(order, type, sequence);
    }

    String[] getFieldsAsArray(String viewName) throws NoSuchViewException {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            throw new NoSuchViewException("No such view: " + viewName);
        }

        return view.getFieldsAsArray();
    }

    String[] getTitlesAsArray(String viewName) throws NoSuchViewException {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            throw new NoSuchViewException("No such view: " + viewName);
        }

        return view.getTitlesAsArray();
    }

    String getOrder(String viewName, int sequenceNumber) throws NoSuchViewException {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            throw new NoSuchViewException("No such view: " + viewName);
        }

        return view.getOrder(sequenceNumber);
    }

    String[] getOrder(String viewName) throws NoSuchViewException {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            throw new NoSuchViewException("No such view: " + viewName);
        }

        return view.getOrder();
    }

    String getOrderType(String viewName, int sequenceNumber) throws NoSuchViewException {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            throw new NoSuchViewException("No such view: " + viewName);
        }

        return view.getOrderType(sequenceNumber);
    }

    String[] getOrderType(String viewName) throws NoSuchViewException {
        View view = (View)_storedViews.get(viewName);

        if (view == null) {
            throw new NoSuchViewException("No such view: " + viewName);
        }

        return view.getOrderType();
    }

    /**
     * HashSet does not keep insertion order, so getHandler may try these handlers in any order.
     */
    private void addDataFormats() {
        _viewDataFormats.add(new ViewFormat1());
        _viewDataFormats.add(new ViewFormat2());
        _viewDataFormats.add(new ViewFormat3());
    }

    /**
     * Every exception from either path is logged and becomes a null return, so callers must treat
     * null as failure.
     */
    String addView(String dataSource, boolean useFile) {
        try {
            if (useFile) {
                return addViewFromFile(dataSource);
            } else {
                return addViewFromString(dataSource);
            }
        } catch (Exception Ex) {
            LogFile.println("Unable to add view from data source: " + dataSource);

            return null;
        }
    }

    /**
     * Returns the first handler, in set iteration order, whose checkFormat accepts the header, and
     * throws ViewCorruptException if none does.
     */
    private ViewDataFormat getHandler(String titleString) throws ViewCorruptException {
        Iterator iterator = _viewDataFormats.iterator();
        ViewDataFormat handler = null;

        while (iterator.hasNext()) {
            handler = (ViewDataFormat)iterator.next();

            if (handler.checkFormat(titleString)) {
                return handler;
            }
        }

        throw new ViewCorruptException("View file corrupt");
    }

    /**
     * Reads only the first line of the named file inside the views directory, so an empty file
     * yields null. Missing-file and other I/O errors are rethrown unchanged, and only other
     * exceptions become ViewCorruptException.
     */
    String getFirstLine(String fileName) throws ViewCorruptException, FileNotFoundException, IOException {
        LineNumberReader reader = null;
        FileReader fileReader = null;
        String firstLine = null;

        try {
            fileReader = new FileReader(viewsDir + fileName);
            reader = new LineNumberReader(fileReader);

            firstLine = reader.readLine();
        } catch (FileNotFoundException Fnfe) {
            throw Fnfe;
        } catch (IOException IOEx) {
            throw IOEx;
        } catch (Exception Ex) {
            throw new ViewCorruptException("Unable to determine version type of view file");
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        return firstLine;
      }

    String addView(String fileName) throws FileNotFoundException, IOException, ViewCorruptException {
        return addViewFromFile(fileName);
    }

    /**
     * The view is stored before it is written, so it stays in the table even if write throws
     * IOException.
     */
    void addView(String viewName, String acl, String osName) throws IOException {
        View newView = new View(viewName, acl, osName);

        _storedViews.put(viewName, newView);

        newView.write();
    }

    /**
     * A null or unknown name does nothing and writes nothing.
     */
    void saveView(String viewName) throws IOException {
        View view = null;

        if (viewName == null) {
            return;
        }

        view = (View)_storedViews.get(viewName);

        if (view == null) {
            return;
        }

        view.write();
    }

    /**
     * Returns a snapshot of the names currently in the map, in no set order. It does not trigger
     * the disk load that getView does.
     */
    String[] getViewNames() {
        Set views = _storedViews.keySet();

        return (String[])(String[])views.toArray(new String[views.size()]);
    }

    /**
     * Goes through getView, so an empty table is first loaded from disk, and an unknown name
     * throws from there. The view is destroyed, removed from the map, then asked to create its
     * resync command.
     */
    void deleteView(String viewName) throws NoSuchViewException {
        View view = null;

        if (viewName == null) {
            throw new NoSuchViewException("No view specified to delete");
        }

        view = getView(viewName);

        if (view != null) {
            view.destroy();

            _storedViews.remove(viewName);

            view.createViewResyncCommand();
        } else {
            throw new NoSuchViewException("View \"" + viewName + "\" does not exist");
        }
    }

    /**
     * Matches views whose ACL equals aclName exactly. It returns null both for a null name and
     * when nothing matches, never an empty array.
     */
    String[] getViewsUsingAcl(String aclName) {
        if (aclName == null) {
            return null;
        }

        List views = new ArrayList();
        Iterator iterator = _storedViews.keySet().iterator();

        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            View view = (View)_storedViews.get(name);

            if (aclName.equals(view.getAcl())) {
                views.add(view.getName());
            }
        }

        if (!views.isEmpty()) {
            return (String[])(String[])views.toArray(new String[views.size()]);
        }

        return null;
    }

    // add view from .VIEW file
    private String addViewFromFile(String fileName) throws FileNotFoundException, IOException, ViewCorruptException {
        String titleString = null;
        View newView = null;
        ViewDataFormat handler = null;

        // The first line alone chooses the handler, which then loads the view from the file name.
        // An older-format handler makes the view be rewritten at once, upgrading the file on disk.
        // The map key is the name the View reports, not the file name.
        titleString = getFirstLine(fileName);
        handler = getHandler(titleString);
        newView = handler.getView(fileName);

        if (!handler.isCurrentVersion()) {
            newView.write();
        }

        _storedViews.put(newView.getName(), newView);

        return newView.getName();
    }

    public String addViewFromString(String dataString) throws FileNotFoundException, IOException, ViewCorruptException {
        // The key is the name held inside the parsed data, so a view with an existing name
        // replaces the stored one.
        View newView = new View(dataString, false);

        _storedViews.put(newView.getName(), newView);

        return newView.getName();
    }

    View getView(String viewName) throws NoSuchViewException {
        View gotView = null;

        if (viewName == null) {
            throw new NoSuchViewException("No view specified");
        }

        // if the table is empty, load all views now
        if (_storedViews.size() == 0) {
            // Only a completely empty table triggers this load. Once any view is present, files on
            // disk that were never loaded stay invisible here.
            addAllViews();
        }

        gotView = (View)_storedViews.get(viewName);

        if (gotView != null) {
            return gotView;
        } else {
            throw new NoSuchViewException("No view found " + viewName);
        }
    }

    /**
     * Unlike getView, this never loads from disk, so on an empty table it returns false even when
     * the file exists.
     */
    boolean viewExists(String viewName) {
        if (viewName == null) {
            return false;
        }

        return(_storedViews.get(viewName) != null);
    }

    void addAllViews() {
        File f = new File(viewsDir);

	// A missing path or one that is not a directory leaves the table unchanged without error.
	if (!f.isDirectory() ) 
   	    return;

        String[] files =  f.list();

        for (int n = 0; n < files.length; n++) {
            if (!files[n].endsWith(".bak") && files[n].endsWith(".view")) {
                try {
                    // The key is the file name up to its first dot, so "net.alerts.view" is stored
                    // as "net". This key need not match the name the View itself reports.
                    String name = files[n].substring(0, files[n].indexOf("."));
                    View v = new View(files[n]);

                    _storedViews.put(name, v);
                } catch (java.io.FileNotFoundException fnfe) {
com.velvedex.wave.utility.LogFile.println("Error: ViewBox: Unable to find file " + viewsDir + files[n]);
                } catch (java.io.IOException ioe) {
com.velvedex.wave.utility.LogFile.println("Error: ViewBox: " + files[n] + " caused IOException when read");
                } catch (ViewCorruptException ioe) {
com.velvedex.wave.utility.LogFile.println("Error: ViewBox: " + files[n] + " caused ViewCorruptException when read");
                }
            }
        }
    }
}
