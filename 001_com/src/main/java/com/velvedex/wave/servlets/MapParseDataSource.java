/*
 * Turns each element parsed from map.html into text for one request. Text and bad markers pass
 * through unchanged, the MAPNAME marker becomes the escaped map name, and the MAPLET marker
 * becomes the maplet markup followed by its page script. Any other type gives empty text.
 */
package com.velvedex.wave.servlets;

import com.velvedex.wave.map.ParsedMapPage;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the values of map.html's markers for one request: the map name and the maplet.
 */
public class MapParseDataSource implements ParseDataSource
{
    protected HttpServletRequest _req;
    protected ParsedMapPage _map;
    protected String _mapName;

    public MapParseDataSource(HttpServletRequest req, ParsedMapPage map, String mapName)
    {
        _req = req;
        _map = map;
        _mapName = mapName;
    }

    public String translateDataElement(InserterParseElement element, Locale locale)
    {
        switch (element.getType())
        {
            case -1:
            case 0:
                return element.getValue();
            case MapViewRule.MAP_NAME_TOKEN:
                return MapViewHandler.escapeHtml(_mapName);
            case MapViewRule.MAPLET_TOKEN:
                // With no signed-in principal the user is null, and getMapView then shows only a
                // user map held in the session.
                String user = _req.getUserPrincipal() == null ? null : _req.getUserPrincipal().getName();
                String commandData = "map=\"" + _mapName + "\"";
                // The size is added only when both sides are positive, e.g. a 640 by 480 map named
                // x gives map="x",width=640,height=480.
                if (_map != null && _map.getWidth() > 0 && _map.getHeight() > 0)
                    commandData += ",width=" + _map.getWidth() + ",height=" + _map.getHeight();
                return MapViewHandler.getMapView(commandData, user, _req, "map")
                    + MapViewHandler.getMapletJavaScript();
            default:
                return "";
        }
    }
}
