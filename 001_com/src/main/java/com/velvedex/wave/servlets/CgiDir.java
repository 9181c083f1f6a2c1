package com.velvedex.wave.servlets;

import com.velvedex.wave.utility.Utility;

import java.io.File;

/***
 *  The CgiDir class returns data about the CgiFiles and the 
 *  path to that directory
**/
public class CgiDir
{
  protected boolean     _hasParent = false;
  protected CgiFile[]   _files     = null;
  protected String      _pathString = null;
  protected String[]    _path      = null;
  protected String      _name      = null;
  protected String      _parentString = null;
  protected static final String _seperatorBase = File.separator;
  protected String      _separator  = null;

  public CgiDir (CgiFile[] files, String pathString, String[] path)
  {
    _files = files;
    _pathString = pathString;
    _path = path;
    _separator = _seperatorBase;

    // A null or empty path leaves the name empty; otherwise it is the last path element plus the
    // separator, e.g. {"a","b"} gives "b" plus the separator.
    if(_path == null || _path.length == 0)
    {
      _name = "";
      
    } 
    else
    {
      _name  = _path[path.length-1] + _separator;
    }

    // Must run after _path and _separator are set, since it reads both; a later setSeparator call
    // does not rebuild the name or parent string.
    _parentString = getParentString();

    sortFiles();
  } /* constructor */



  /**
   *  Placeholder for sorting files; currently does nothing.
   */
  private void sortFiles()
  { 
  }


  /**
   *  Sorts the names of the given files; does not build a sorted
   *  CgiFile array and returns null.
   */
  private CgiFile[] getSortedNames(CgiFile[] files)
  { 
    int size = files.length;
    CgiFile[] newFiles = null;

    String[] strings = new String[size];

    /**
     *  Get Names out of CgiFiles
     */
    for(int i=0;i<size;i++)
    {
      strings[i] = files[i].getName();
    }

    strings = Utility.sortStringArray(strings);

    return newFiles;
  }
  
  public String getName()
  {
    return _name;
  }

  private void dumpInfo()
  {
   if (_path == null)
   {
   }

   for(int i=0;i<_path.length;i++)
   {
   }

  }


  /**
   *  Return current directory's parent directory. Returns null if
   *  no parent exists, or an empty string if useEmptyString is set
   */
  public String getParentString(boolean useEmptyString)
  {
   // Only a null path yields a null parent here; a one-element path yields "", which is returned
   // as is.
   if (_parentString == null)
    return useEmptyString ? "" : null;
   else
    return _parentString;
  }

 protected String getParentString()
 {
   StringBuffer b = new StringBuffer();
   
   if (_path == null)
   {
    return null;
   } else
   {
    // A single-element path has an empty parent string, which differs from the null returned when
    // no path is set.
    if (_path.length == 1) 
      return "";
    else
    {
      // Joins every element but the last, each followed by the separator, e.g. {"a","b","c"} gives
      // "a/b/" with a "/" separator.
      for(int i=0;i<_path.length-1;i++)
        b.append(_path[i]).append(_separator);

      return b.toString();
    }
    
   }

 }


  /**
   *  Returns the directory path, or an empty string if no path
   *  is set and useEmptyString is set
   */
  public String getDirPath(boolean useEmptyString)
  {
    // Returns _pathString itself, which is null here, when useEmptyString is false.
    if (_pathString == null)
      return useEmptyString ? "" : _pathString;
    else
      return _pathString;
  }


  /**
   *  Set field hasParent to false if no parent directory exists
   */
  public void setHasParent(boolean value)
  {
    _hasParent = value;
  }
  
  public boolean hasParent()
  {
    return _hasParent;
  }


  /**
   *  Files in this directory
   */
  public CgiFile[] getFiles()
  {
    return _files;
  }

  public String separator()
  {
    return _separator;
  }

  public void setSeparator(String separator)
  {
    _separator = separator;
  }
}
