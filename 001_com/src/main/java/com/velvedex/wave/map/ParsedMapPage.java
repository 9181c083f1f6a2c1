/*
 * Holds one map page: a header line map(name=...,numCols=...,...) followed by one visual per line,
 * kept both as raw text in pagedata and as ParsedElement objects in elements. parsePage fills the
 * header fields, elements and the two entity indexes from text. The add, modify and delete methods
 * change elements, then rebuildPage regenerates pagedata, rebuildEntities refreshes the indexes
 * and mapModTime is bumped. createMapPage, saveMapPage and destroy turn names into files under the
 * maps.directory property through resolveMapFile, and the first two skip transient maps.
 */
package com.velvedex.wave.map;

import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class ParsedMapPage {


  String pagename;
  /**
   * Map text as last parsed, rebuilt or created; saveMapPage writes exactly this string.
   */
  String pagedata;
  /**
   * Keyed by Utility.generateKey(entity, datasource); each value is a two-entry map with keys
   * entity and datasource, and a later visual with the same pair replaces the earlier entry.
   */
  Map _entityDataSourceMap;
  /**
   * Distinct entity names in first-seen order, read by checkEntity.
   */
  Vector _entityList;
  String mapname;
  int numCols;
  String acl;
  String bgImage;
  String bgColor;
  /**
   * One ParsedElement per non-header line, in text order; it stays null after the header-only
   * constructors until addMapVisual creates it.
   */
  Vector elements;
  /**
   * When true, createMapPage and saveMapPage return without touching any file.
   */
  boolean _transient = false;


  /**
   * Milliseconds since the epoch, set on construction and on each successful add, modify or delete
   * of a visual.
   */
  long mapModTime;

  int width;
  int height;

  boolean dynamic = false;

  /**
   * Prefix for map file paths; resolveMapFile appends names to it by plain string concatenation.
   */
  String mapsdir = WebtopProps.getInstance().getFileProperty("maps.directory");



  protected NCWTranslatorFactory _translatorFactory = NCWTranslatorFactory.getInstance();


  /**
   * Header-only page: nothing is parsed, so elements stays null and pagedata unset until
   * createMapPage builds the header text.
   */
  public ParsedMapPage(String name, int nCols, String bgi, String bgc, int w, int h, String aclname) {
    init();
    mapname = name;
    numCols = nCols;
    bgColor = bgc;
    bgImage = bgi;
    width = w;
    height = h;
    acl = aclname;
    mapModTime = System.currentTimeMillis();
    Utility.debug(1, "ParsedMapPage modTime constructor 1= " + mapModTime);
  }

  /**
   * Same as the constructor above, except that numCols keeps its default of 0.
   */
  public ParsedMapPage(String name, String bgi, String bgc, int w, int h, String aclname) {
    init();
    mapname = name;
    bgColor = bgc;
    bgImage = bgi;
    width = w;
    height = h;
    acl = aclname;
    mapModTime = System.currentTimeMillis();
    Utility.debug(1, "ParsedMapPage modTime constructor 1= " + mapModTime);
  }


  public void setTransient(boolean transientVal) {
    _transient = transientVal;
  }


  public boolean isTransient() {
    return _transient;
  }


  /**
   * parsePage and rebuildEntities clear both indexes, so each constructor calls this before
   * parsing.
   */
  protected void init() {
    _entityDataSourceMap = new HashMap();
    _entityList = new Vector();
  }


  public long getMapModTime() {
    return mapModTime;
  }


  public void setMapModTime(long newTime) {
    mapModTime = newTime;
  }


  /**
   * Any exception from parsePage is printed with its stack trace and replaced by a
   * RuntimeException that does not carry the original message.
   */
  public ParsedMapPage(String mapText) throws FileNotFoundException, IOException {
    init();
    pagedata = mapText;
    mapModTime = System.currentTimeMillis();
    Utility.debug(1, "ParsedMapPage modTime constructor2= " + mapModTime);
    try {
      parsePage(pagedata);
    } catch (Exception e) {
      Utility.printStackTrace(e);
      Utility.debug(2, "Error in map ignored");
      throw new RuntimeException("Error in map ignored");
    }
  }


  /**
   * The file is read as UTF-8; a parse failure becomes a RuntimeException naming the file, without
   * keeping the cause.
   */
  public ParsedMapPage(File filename) throws FileNotFoundException, IOException {
    init();
    pagedata = Utility.readFile(filename.getPath(), "UTF-8");
    mapModTime = System.currentTimeMillis();
    Utility.debug(1, "ParsedMapPage modTime constructor 1= " + mapModTime);

    try {
      parsePage(pagedata);
    } catch (Exception e) {
      throw new RuntimeException("Error in map " + filename + ": ignored");
    }
  }

  /**
   * Splitting on both CR and LF means CRLF endings give no empty tokens; blank and #-comment lines
   * are skipped. A map(...) line sets the header fields with defaults, e.g. a missing numCols
   * gives 4 and missing w and h give 256; later map lines overwrite earlier ones, and without one
   * the header fields keep their old values. elements is replaced and the indexes cleared before
   * reading, so a failure part way leaves them holding only the lines before it.
   */
  private void parsePage(String page) throws MapDataException {

    StringTokenizer st1 = new StringTokenizer(page, "\n\r");  // new line
    elements = new Vector();
    _entityDataSourceMap.clear();
    _entityList.clear();

    while (st1.hasMoreTokens()) {
      String tmp = st1.nextToken().trim();
      if (tmp.length() == 0 || tmp.startsWith("#"))
        continue;
      try {
        ParsedElement m = new ParsedElement(tmp);
        String type = m.getType();
        if (type.equals("map")) {
          mapname = m.getStringAttrib("name", "Anonymous Map");
          numCols = m.getIntAttrib("numCols", 4);
          bgImage = m.getStringAttrib("bgImage", "");
          bgColor = m.getStringAttrib("bgColor", "");
          width = m.getIntAttrib("w", 256);
          height = m.getIntAttrib("h", 256);
          acl = m.getStringAttrib("acl", null);
        } else {
          String name = m.getStringAttrib("name", "");
          if (!Utility.validateNameString(name)) {
            throw new MapDataException("visual name is invalid");
          }

          elements.addElement(m);

          // A visual without an entity adds nothing to the indexes; the datasource may be null.
          String entity = m.getStringAttrib("entity", null);
          String datasource = m.getStringAttrib("datasource", null);
          if (entity != null) {
            storeEntityReference(entity, datasource);
          }
        }
      } catch (RuntimeException re) {
        throw new MapDataException("Problem with map - " + re.getMessage());
      }
    }
    return;
  }



  /**
   * Normalises page text without changing this object: map, text and line rows are copied
   * verbatim, and every other row is rewritten as type(key="value",...) with underscores in keys
   * turned into spaces. Hashtable key order sets the attribute order, so it can differ from the
   * input.
   */
  public String rebuildMap(String page) throws MapDataException {
    StringBuffer sb = new StringBuffer();
    StringTokenizer st1 = new StringTokenizer(page, "\n\r");
    ParsedElement m = null;
    String tmp = "";
    String type = "";
    Hashtable nvps = null;
    Enumeration items = null;
    String propertyName = "";
    String newName = "";

    while (st1.hasMoreTokens()) {
      tmp = st1.nextToken().trim();
      if (tmp.length() == 0 || tmp.startsWith("#"))
        continue;
      try {
        m = new ParsedElement(tmp);
        type = m.getType();
        if (type.equals("map") || type.equals("text") || type.equals("line")) {
          sb.append(tmp + "\n");
        } else {
          if (type.equals("monitor")) {
            sb.append("monitor(");
          } else if (type.equals("button")) {
            sb.append("button(");
          } else if (type.equals("icon")) {
            sb.append("icon(");
          } else {
            sb.append(type + "(");
          }

          nvps = m.getAttribs();
          items = nvps.keys();

          while (items.hasMoreElements()) {
            propertyName = (String) items.nextElement();
            if (propertyName.indexOf('_') != -1) {
              newName = propertyName.replace('_', ' ');
              sb.append(newName + "=\"" + nvps.get(propertyName) + "\",");
            } else {
              sb.append(propertyName + "=\"" + nvps.get(propertyName) + "\",");
            }
          }

          // Turns the trailing comma into the closing parenthesis, e.g. icon(name="a", becomes
          // icon(name="a").
          sb.setCharAt(sb.toString().length() - 1, ')');
          sb.append("\n");
        }
      } catch (RuntimeException re) {
        throw new MapDataException("Problem with map - " + re.getMessage());
      }
    }
    return sb.toString();
  }


  public ParsedMapPage(String name, String page) throws MapDataException {
    init();
    pagedata = page;
    mapModTime = System.currentTimeMillis();
    Utility.debug(1, "ParsedMapPage modTime constructor 1= " + mapModTime);

    try {
      parsePage(pagedata);
      // mapname is null when the text has no map line, so such text fails this check as well.
      if (!name.equals(getName())) {
        throw new MapDataException("Name in text not equal to map name");
      }
    } catch (MapDataException e) {
      throw new MapDataException("Error in map " + name + ": " + e.getMessage());
    }
  }


  public void setName(String name) {
    mapname = name;
  }

  public void setNumCols(int nCols) {
    numCols = nCols;
  }

  public void setACL(String aclname) {
    acl = aclname;
  }


  public void setBackdropImage(String image) {
    bgImage = image;
  }

  public void setBackdropColor(String color) {
    bgColor = color;
  }

  public void setWidth(int w) {
    width = w;
  }

  public void setHeight(int h) {
    height = h;
  }

  public void rebuildPage() {


    StringBuffer bf = new StringBuffer();
    for (int n = 0; n < elements.size(); n++) {
      ParsedElement psele = (ParsedElement) elements.elementAt(n);
      Hashtable nvps = psele.getAttribs();
      String type = psele.getType();
      Enumeration items = nvps.keys();

      bf.append(type + "(");

      while (items.hasMoreElements()) {
        String propertyName = (String) items.nextElement();
        String newName = "";
        if (propertyName.indexOf('_') != -1) {
          newName = propertyName.replace('_', ' ');
          bf.append(newName + "=\"" + nvps.get(propertyName) + "\",");
        } else {
          bf.append(propertyName + "=\"" + nvps.get(propertyName) + "\",");
        }
      }

      bf.setCharAt(bf.toString().length() - 1, ')');
      if ((n + 1) != elements.size())
        bf.append("\n");

    }

    // Lines are joined by \n with none after the last, and a null field such as an unset acl is
    // written as the text null by string concatenation.
    String tmpdata = bf.toString();
    pagedata = "map(name=\"" + mapname + "\",numCols=\"" + numCols + "\",bgImage=\"" + bgImage
        + "\",bgColor=\"" + bgColor + "\",w=\"" + width
        + "\",h=\"" + height + "\",acl=\"" + acl + "\")\n" + tmpdata;

  }


  public String getName() {
    return mapname;
  }

  public int getNumCols() {
    return numCols;
  }

  public String getBackdropImage() {
    return bgImage;
  }

  public String getBackdropColor() {
    return bgColor;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Returns the field itself, so callers see later rebuilds of the index.
   */
  public Map getEntityDataSourceMap() {
    return _entityDataSourceMap;
  }

  /**
   * The key must be built as storeEntityReference builds it, with Utility.generateKey(entity,
   * datasource).
   */
  public Map getEntityDescription(String key) throws Exception {
    Map description = (Map) _entityDataSourceMap.get(key);
    if (description == null) {
      throw new Exception("Entity datasource pair '" + key + "' does not exist in this map!");
    }
    return description;

  }


  public boolean checkEntity(String entity) {
    return _entityList.contains(entity);
  }


  public String getMapPage() {
    return pagedata;
  }

  public String getACL() {
    return acl;
  }


  /**
   * pagedata is replaced only after parsePage succeeds; the failure is logged and its detail left
   * out of the thrown exception.
   */
  public void setData(String page) throws MapDataException {
    try {
      parsePage(page);
      pagedata = page;
    } catch (Exception e) {
      LogFile.println("Error in map " + getName() + ": ignored - " + e.getMessage());
      throw new MapDataException("Error in map " + getName() + ": ignored");
    }
  }


  public void setMapData(String mapdata)
      throws MapDataException {
    setMapData(mapdata, null);
  }


  /**
   * mapdata holds visual lines only: a header built from the current fields is prepended, so
   * parsePage re-reads the same header values. After parsing, pagedata becomes the rebuildMap form
   * of that text rather than the text itself.
   */
  public void setMapData(String mapdata, Locale locale)
      throws MapDataException {
    String data = new String("map(name=\"" + getName() + "\",numCols=\"" + getNumCols() + "\",bgImage=\"" + getBackdropImage()
        + "\",bgColor=\"" + getBackdropColor() + "\",w=\"" + getWidth()
        + "\",h=\"" + getHeight() + "\",acl=\"" + getACL() + "\")\n" + mapdata);

    try {

      parsePage(data);
      pagedata = rebuildMap(data);

    } catch (Exception e) {
      // Messages containing invalid, such as the visual name check, are passed on as they are; any
      // other failure gets a message from the maps translator for key
      // errormessage.mapparsingproblem with the map name as its argument.
      String err = e.getMessage();
      if (err.indexOf("invalid") != -1)
        throw new MapDataException(err);

      LogFile.println("Error in map " + getName() + ": ignored - " + e.getMessage());
      NCWTranslator translator = _translatorFactory.getTranslator(locale, "maps");
      String message = translator.format("errormessage.mapparsingproblem", "Error in map {0}: ignored",
          new Object[] { getName() });

      throw new MapDataException(message);
    }


  }

  /**
   * Writes only the header line, ending in \n\r, to name.map and resets pagedata to it, so no
   * visuals are written. The rethrown IOException keeps only the message.
   */
  public void createMapPage() throws IOException {
    if (isTransient()) {
      return;
    }
    try {
      String page = new String("map(name=\"" + mapname + "\",numCols=\"" + numCols + "\",bgImage=\"" + bgImage
          + "\",bgColor=\"" + bgColor + "\",w=\"" + width
          + "\",h=\"" + height + "\",acl=\"" + acl + "\")\n\r");

      pagedata = page;
      String fileName = resolveMapFile(mapname, ".map").getPath();
      writeDataToFile(page, fileName);
    } catch (IOException e) {
      LogFile.println("Error saving new map file " + mapname);
      throw new IOException(e.getMessage());
    }
  }


  /**
   * Rejects names whose canonical path leaves the maps directory. The base is the canonical parent
   * of mapsdir + "m", which matches how names are joined: with mapsdir /opt/maps/ the base is
   * /opt/maps and the name ../x resolves to /opt/x.map, failing the test; with mapsdir /opt/maps
   * the base is /opt.
   */
  private File resolveMapFile(String name, String extension) throws IOException {
    File file = new File(mapsdir + name + extension);
    String basePath = new File(mapsdir + "m").getAbsoluteFile().getParentFile().getCanonicalPath();
    // The added separator stops a sibling such as /opt/maps2 matching base /opt/maps; a root base
    // such as / already ends with it.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!file.getCanonicalPath().startsWith(prefix)) {
      throw new IOException("Invalid map name " + name);
    }
    return file;
  }

  /**
   * The file is written as UTF-8, and the writer is closed once opened; a close failure is only
   * logged, so it cannot replace an exception from the write.
   */
  private void writeDataToFile(String mapData, String fileName) throws IOException {
    Writer writer = null;
    try {
      File mapFile = new File(fileName);
      writer = new OutputStreamWriter(new FileOutputStream(mapFile), "UTF-8");

      writer.write(mapData);
      writer.flush();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ioe) {
          LogFile.println("Error while closing writer for file " + fileName + "\n" + ioe.getMessage());
        }
      }
    }
  }

  /**
   * Renames name.map to name.bak, then writes pagedata to name.map. If no .map file exists the
   * rename does nothing and the write still creates the file.
   */
  public void saveMapPage() throws IOException {
    if (_transient) {
      return;
    }
    LogFile.println("backing up map file " + mapname);
    File f1 = resolveMapFile(mapname, ".map");
    File f2 = resolveMapFile(mapname, ".bak");
    LogFile.println("Moving " + mapsdir + mapname + ".map to " + mapsdir + mapname + ".bak\n");
    f1.renameTo(f2);

    try {
      String fileName = f1.getPath();
      writeDataToFile(pagedata, fileName);
    } catch (IOException e) {
      LogFile.println("Error saving map file " + mapname);
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Any old name.bak is deleted first so name.map can be renamed onto it; the map is kept as the
   * backup rather than erased. The file comes from the argument, not from mapname, and a rejected
   * name is logged and ends the call.
   */
  public void destroy(String filename) {
    LogFile.println("backing up map file " + filename);
    File f1;
    File f2;
    try {
      f1 = resolveMapFile(filename, ".map");
      f2 = resolveMapFile(filename, ".bak");
    } catch (IOException e) {
      LogFile.println("Error removing map " + filename + ": " + e.getMessage());
      return;
    }
    if (f2.exists()) {
      f2.delete();
    }
    f1.renameTo(f2);

    LogFile.println("Removed map " + filename);
  }

  public boolean getDynamic() {
    return this.dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  /**
   * Finds the stored visual with the name given in visualData and returns it as
   * type(key="value",...), keys written as stored without the underscore change, or an empty
   * string when none matches.
   */
  public String getOldMapVisual(String visualData) {
    ParsedElement newElement = new ParsedElement(visualData);
    String visualName = "";

    for (int i = 0; i < elements.size(); i++) {
      visualName = newElement.getStringAttrib("name", null);
      ParsedElement nextElement = (ParsedElement) elements.get(i);
      String name = nextElement.getStringAttrib("name", null);
      if (name.equals(visualName)) {
        StringBuffer sb = new StringBuffer(nextElement.getType());
        sb.append("(");
        Hashtable nvps = nextElement.getAttribs();
        Enumeration enumeration = nvps.keys();
        while (enumeration.hasMoreElements()) {
          String propertyName = (String) enumeration.nextElement();
          sb.append(propertyName + "=\"" + nvps.get(propertyName) + "\",");
        }
        sb.setCharAt(sb.toString().length() - 1, ')');
        return sb.toString();
      }
    }
    return "";
  }

  /**
   * Removes the first stored visual with the same name. With an empty list the loop never runs, so
   * the exception message names no visual.
   */
  public void deleteMapVisual(String visualData)
      throws MapDataException {

    ParsedElement newElement = new ParsedElement(visualData);
    String visualName = "";


    for (int i = 0; i < elements.size(); i++) {
      visualName = newElement.getStringAttrib("name", null);
      ParsedElement nextElement = (ParsedElement) elements.get(i);
      // Every stored element has a valid name, as parsePage and addMapVisual check it.
      String name = nextElement.getStringAttrib("name", null);
      if (name.equals(visualName)) {
        elements.removeElement(nextElement);
        rebuildPage();
        rebuildEntities();
        mapModTime = System.currentTimeMillis();
        return;
      }
    }
    throw new MapDataException("visual " + visualName + " was not found");
  }

  /**
   * Merges into the stored visual with the same name: keys in visualData add or overwrite values,
   * with '_' in a key stored as a space, and attributes not mentioned keep their values.
   */
  public void modifyMapVisual(String visualData)
      throws MapDataException {

    ParsedElement newElement = new ParsedElement(visualData);
    String visualName = newElement.getStringAttrib("name", null);
    Hashtable changedAttribs = newElement.getAttribs();

    for (int i = 0; i < elements.size(); i++) {
      ParsedElement nextElement = (ParsedElement) elements.get(i);
      String name = nextElement.getStringAttrib("name", null);
      if (name.equals(visualName)) {
        Enumeration items = changedAttribs.keys();

        while (items.hasMoreElements()) {
          String key = (String) items.nextElement();
          if (key.indexOf('_') != -1) {
            nextElement.setAttrib(key.replace('_', ' '), (String) changedAttribs.get(key));
          } else {
            nextElement.setAttrib(key, (String) changedAttribs.get(key));
          }
        }

        // The same object is stored back; the change already happened through setAttrib.
        elements.set(i, nextElement);
        rebuildPage();
        rebuildEntities();
        mapModTime = System.currentTimeMillis();
        return;
      }
    }
    throw new MapDataException("visual " + visualName + " was not found ");
  }

  /**
   * An invalid name is rejected first, then a name already in use; otherwise the visual is
   * appended at the end.
   */
  public void addMapVisual(String visualData)
      throws MapDataException {
    ParsedElement newElement = new ParsedElement(visualData);
    if (!Utility.validateNameString(newElement.getStringAttrib("name", null))) {
      throw new MapDataException("visual name is invalid");
    }

    // Pages built by the header-only constructors have no element list yet.
    if (elements == null) {
      elements = new Vector();
    } else {
      // The name is validated above, before any element is compared.
      for (int i = 0; i < elements.size(); i++) {
        String visualName = newElement.getStringAttrib("name", null);
        if (!Utility.validateNameString(visualName)) {
          throw new MapDataException("visual name is invalid");
        }
        ParsedElement nextElement = (ParsedElement) elements.get(i);
        String name = nextElement.getStringAttrib("name", null);
        if (name.equals(visualName)) {
          throw new MapDataException("visual " + visualName + " already exists");
        }
      }
    }

    elements.add(newElement);
    rebuildPage();
    rebuildEntities();
    mapModTime = System.currentTimeMillis();
    return;
  }


  /**
   * Rebuilds both indexes from scratch in element order, so entities of removed or changed visuals
   * disappear.
   */
  private void rebuildEntities() {
    _entityDataSourceMap.clear();
    _entityList.clear();

    for (int i = 0; i < elements.size(); i++) {
      ParsedElement nextElement = (ParsedElement) elements.get(i);
      String entity = nextElement.getStringAttrib("entity", null);
      String datasource = nextElement.getStringAttrib("datasource", null);
      if (entity != null) {
        storeEntityReference(entity, datasource);
      }
    }
  }



  /**
   * Only the first occurrence of an entity name goes into the list, while the map keeps one entry
   * per entity and datasource key.
   */
  protected void storeEntityReference(String entity, String datasource) {
    Map entityDescription = new HashMap();
    entityDescription.put("entity", entity);
    entityDescription.put("datasource", datasource);

    _entityDataSourceMap.put(Utility.generateKey(entity, datasource), entityDescription);


    if (!_entityList.contains(entity)) {
      _entityList.add(entity);
    }
  }

}
