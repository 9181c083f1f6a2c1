/*
 * Gives the CachedSystemFile it extends the map.html file name, a MapViewRule and a translated
 * fallback page, and keeps a mutex object in a static field.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.utility.Utility;

import java.util.Locale;

public class CachedMapPage extends CachedSystemFile
{
	protected static String _FALL_BACK_PAGE = "The map.html file has been removed from the system directory.";
	protected String _fileName = "map.html";
	protected static Object _mutex = null;

	public CachedMapPage(Object mutex)
	{
		super(mutex, new MapViewRule());
	}

	protected String getFileName(){ return _fileName; }
	protected String getFallBackPageContent(Locale locale)
	{
		NCWTranslator translator = 
			_tranFactory.getTranslator(locale, "cachedmappage");
		
		// The fallback body is looked up under map.file.notfound in the cachedmappage translator,
		// with _FALL_BACK_PAGE passed alongside the key, and is wrapped in html carrying the
		// locale's language and direction.
		return "<html lang=\""+Utility.getLang(locale)+"\" dir=\""+
			Utility.getPageOrientation(locale)+"\"><head></head><body>" +
			translator.str("map.file.notfound", _FALL_BACK_PAGE) +
			"</body></html>\n";
	}
	/**
	 * _mutex is static and separate from the one in CachedAELPage, so setting it here affects
	 * every CachedMapPage only.
	 */
	protected void setUseMutex(Object mutexObject){ _mutex = mutexObject; }
	protected boolean UseMutex(){ return _mutex !=null; }
	protected Object getMutexObject(){return _mutex;}

}
