/*
 * Turns SmartPage plugin commands into HTML that embeds one or more AEL applets, or into HTML
 * error tables when a parameter, entity, filter or data source is wrong. The three
 * get...ViewString entries parse the command text into a Hashtable of attributes and pass it to a
 * process... method, which picks the entity names (all entities, those in a map, one entity, a
 * comma list, or a transient entity built from a filter and view) and lays them out through
 * processAELTable or getAELString. For each entity, processParams checks the user's role, the
 * entity and the data source while adding entries to params, and processEmbedParams then builds
 * the applet parameter map that Embed turns into markup. The same params table is changed along
 * the way and read again for each later entity, so its contents depend on call order.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.applet.utility.Embed;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.EntityFiltered;
import com.velvedex.wave.entity.EntityNode;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.entity.TransientEntityFactory;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AELUtils
{
    // Translator table lookup
    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

    /**
     * Fragments of the "missing parameter" error table; names ending in t are fallback texts
     * handed to the translator, the others are fixed markup placed around the translated text.
     */
    protected static final String BAD_PARAMETERS_STRING1 = "<table border=\"1\"><tr><th>";
    protected static final String BAD_PARAMETERS_STRING2t = "Unable to display AEL applet(s)";
    protected static final String BAD_PARAMETERS_STRING3 = "</th></tr><tr><td><p>";
    protected static final String BAD_PARAMETERS_ARG = "<strong> {0} </strong>";
    protected static final String BAD_PARAMETERS_STRING4t = "The {0} parameter is missing from the SmartPage command";
    protected static final String BAD_PARAMETERS_STRING5 = "</p></td></tr></table>";

    /**
     * Same layout for the "entity does not exist" table built in processParams.
     */
    protected static final String BAD_ENTITY1 = "<table border=\"1\"><tr><th>";
    protected static final String BAD_ENTITY2t = "Unable to display AEL applet";
    protected static final String BAD_ENTITY3 = "</th></tr><tr><td><p>";
    protected static final String BAD_ENTITY_ARG = "<strong> {0} </strong>";
    protected static final String BAD_ENTITY4t = "The entity, {0} does not exist.";
    protected static final String BAD_ENTITY5 = "</p></td></tr></table>";

    /**
     * Fragments of the "filter or view incorrect" table used for transient entity failures.
     */
    protected static final String BAD_TRANSIENT1 = "<table border=\"1\"><tr><th>";
    protected static final String BAD_TRANSIENT2t = "Unable to display AEL applet";
    protected static final String BAD_TRANSIENT3 = "</th></tr><tr><td><p>";
    protected static final String BAD_TRANSIENT_ARG1 = "<br><strong>";
    protected static final String BAD_TRANSIENT_ARG2 = "{0}<br>";
    /**
     * The sentence is split so markup can surround the values: with BAD_TRANSIENT_ARG1 and
     * BAD_TRANSIENT_ARG2 as {0} and {1} it becomes "The filter or view is incorrect.<br><strong>
     * filter={0}<br>view", and BAD_TRANSIENT5 adds "={1}</strong>", so a second MessageFormat pass
     * fills in the filter and view.
     */
    protected static final String BAD_TRANSIENT4t = "The filter or view is incorrect.{0} filter={1}view";
    protected static final String BAD_TRANSIENT5 = "={1}</strong></p></td></tr></table>";

    public AELUtils()
    {

    }

    // getTableViewString(...) simply retrieves all the servlet parameters from the cmd arguments for
    // the SmartPage command:
    //
    //   AELTableViewPlugin(map="Computers",cols=5,width=10,height=170,debug=false,showinframe=true,background="/resources/plugins/l2.jpg",foreground=white)
    public static String getTableViewString(String commandData, HttpServletRequest req)
    {
        String cookie = req.getHeader("Cookie");
        // getSession(false) returns null rather than creating a session when none exists; that
        // null is passed on to the locale and entity lookups.
        HttpSession session = req.getSession(false);
        // force an encapsulating parenthesis.
        String peStr = new String("(" + commandData + ")");
        ParsedElement parsedElement = new ParsedElement(peStr);
        // Holds the command parameters, all of which are strings.
        Hashtable params = parsedElement.getAttribs();

        // params is the table that processParams and processAELTable later add datasource,
        // RefreshMode and aelIndex to.
        return processTableViewParams(req, params, cookie, session);
    }

    // getEntitiesViewString(...) simply retrieves all the servlet parameters from the cmd arguments for
    // the SmartPage command:
    //
    //   AELEntitiesViewPlugin(cols=5,width=10,height=170,debug=false,showinframe=true,background="/resources/plugins/l2.jpg",foreground=white)
    public static String getEntitiesViewString(String commandData, HttpServletRequest req)
    {
        String cookie = req.getHeader("Cookie");
        HttpSession session = req.getSession(false);
        // force an encapsulating parenthesis.
        String peStr = new String("(" + commandData + ")");
        ParsedElement parsedElement = new ParsedElement(peStr);
        // Holds the command parameters, all of which are strings.
        Hashtable params = parsedElement.getAttribs();

        // Every entity the engine knows is shown; no map or entity parameter is read.
        return processEntitiesViewParams(req, params, cookie, session);
    }

    // getEntityViewString(...) simply retrieves all the servlet parameters from the cmd arguments for
    // the SmartPage command:
    //
    //   AELEntityViewPlugin(entity="a", width=100, height=100, debug=false, showinframe=true,
    //                       filter="a", view="a", background="/resources/plugins/l2.jpg",
    //                       foreground=white, metric="Average", metricof="Latency")
    //
    // If filter & view are set, a transient entity is created from them and used instead of entity.
    public static String getEntityViewString(String commandData, HttpServletRequest req)
    {
        String cookie = req.getHeader("Cookie");
        HttpSession session = req.getSession(false);
        // force an encapsulating parenthesis.
        String peStr = new String("(" + commandData + ")");
        ParsedElement parsedElement = new ParsedElement(peStr);
        // Holds the command parameters, all of which are strings.
        Hashtable params = parsedElement.getAttribs();

        // Here entity, entities, filter with view, or filtername decide what is shown.
        return processEntityViewParams(req, params, cookie, session);
    }

    // Returns the applet parameters for the entity; throws if the entity or data source can't be used.
    public static java.util.Map getAELParams(HttpServletRequest req, String entity, Hashtable params, String cookie,
            HttpSession session) throws Exception
    {
        // Unlike getAELString, failures in processParams reach the caller as exceptions whose
        // message is the HTML error text.
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(req),
                "aelutils");
        // processParams must run first: it puts datasource, RefreshMode and possibly
        // datasourcenames into params, and processEmbedParams then copies those non-standard keys
        // into the applet parameters.
        processParams(params, req, entity, session, translator);
        java.util.Map embedParams = processEmbedParams(req, entity, params, session, translator);
        return embedParams;
    }

    // Returns the applet embed markup for the entity, or the error message if it can't be shown.
    public static String getAELString(HttpServletRequest req, String entity, Hashtable params, String cookie,
            HttpSession session)
    {
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(req),
                "aelutils");
        try
        {
            processParams(params, req, entity, session, translator);
        }
        catch (Exception e)
        {
            // The message is ready-made HTML from processParams, or an empty string when entity is
            // null.
            return e.getMessage();
        }
        java.util.Map embedParams = processEmbedParams(req, entity, params, session, translator);
        return Embed.getEmbedStr(embedParams);
    }

    /**
     * Checks in order the role, a non-null entity, that the entity exists, then the data source;
     * the first failed check throws with HTML text as its message. On success it adds datasource
     * when absent, RefreshMode and, if enabled, datasourcenames to params.
     */
    private static void processParams(Hashtable params, HttpServletRequest req, String entity,
            HttpSession session, NCWTranslator translator) throws Exception
    {
        // Is the user is authorised to see the applet?
        if (!isAuthorised(req))
        {
            String[] args = { req.getContextPath() };
            // The unauthorised template takes the context path as its only argument.
            String warningMsg = MessageFormat.format(InserterConstants._APPLET_UNAUTHORISED_STRING, args);

            throw new Exception(warningMsg);
        }

        if (entity == null)
        {
            // The empty message makes getAELString emit nothing for a null entity.
            throw new Exception("");
        }

        // We have a single entity: simple case. Does it exist?
        if (!EntityEngine.getInstance().entityExists(entity) &&
            EntityEngine.getInstance().getUserEntity(entity, session) == null)
        {
            // The entity passes if the engine knows it or finds it as a user entity in this
            // session; its name comes from the page command, so it is escaped before going into
            // HTML.
            Object[] args =
            {
                escapeHtml(entity)
            };
            Object[] args2 =
            {
                BAD_ENTITY_ARG
            };
            // The translated sentence gets BAD_ENTITY_ARG as its {0}, so after the second
            // MessageFormat pass an entity "a<b" reads "The entity, <strong> a&lt;b </strong> does
            // not exist."
            String badEntity = BAD_ENTITY1 + translator.str("aelutils.unabledisplayaelapplets", BAD_ENTITY2t)
                    +
                    BAD_ENTITY3 + translator.format("aelutils.entitydoesnotexist", BAD_ENTITY4t, args2) + BAD_ENTITY5;
            throw new Exception(MessageFormat.format(badEntity, args));
        }

        NCWDataSourceFactory dataSourceFactory = NCWDataSourceFactory.getInstance();
        // datasource may come from the command or from an earlier entity in the same table,
        // because params is shared across cells.
        String dataSource = (String) params.get("datasource");

        // check to see if the default datasource needs to be used
        if (dataSource == null || "".equals(dataSource))
        {
            try
            {
                // Fallback order: the data source named by the entity's view through View.getOS(),
                // then the factory default; lookup errors are only logged so the default still
                // applies.
                String viewName = EntityEngine.getInstance().getEntityView(entity, null);
                ViewBox viewbox = ViewBox.getInstance();
                View v = viewbox.getView(viewName);
                dataSource = v.getOS();
            }
            catch (Exception ex)
            {
                LogFile.println("Error attempting to get the datasource name:" + ex.getMessage());
            }
            if (dataSource == null || "".equals(dataSource))
            {
                NCWDataSource ds = dataSourceFactory.getDefaultDataSource();
                dataSource = ds.getName();
            }
            // Written back so processEmbedParams copies it to the applet, and so later entities
            // using this params table skip the lookup and keep this value.
            params.put("datasource", dataSource);
        }

        // see if the data source is 'acceptable'

        // would return null if datasource isn't a defined datasource
        NCWDataSource ds = null;
        try
        {
            // An exception here means the name is unknown; a null result falls through to the
            // unavailable message below.
            ds = dataSourceFactory.getDataSource(dataSource);
        }
        catch (Exception e)
        {
            Object[] args =
            {
                dataSource
            };
            throw new Exception(MessageFormat
                    .format(translator.str("datasource.message.unknown", InserterConstants._DATASOURCE_UNKNOWN_STRING),
                            args));
        }
        // the data source must be available
        if (ds != null && ds.isInAvailable())
        {
            // configurable refresh mode
            try
            {
                // Integer.getInteger reads the ael.refresh.mode system property and yields 1 when
                // it is absent or not a number; the Integer itself, not a string, is stored in
                // params.
                Integer refreshMode = Integer.getInteger("ael.refresh.mode", 1);
                params.put("RefreshMode", refreshMode);
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
            }

            try
            {
                // optionally pass the list of available data sources
                if (System.getProperty("eventlist.oslist.enabled", "false").equals("true"))
                {
                    String dataSourceNames = "";
                    Collection dataSources = dataSourceFactory.getDataSourcesList();
                    Iterator it = dataSources.iterator();
                    while (it.hasNext())
                    {
                        // ds is reused as the loop variable; the source checked above is not read
                        // after this point.
                        ds = (NCWDataSource) it.next();
                        String dataSourceName = ds.getName();

                        if (ds.isInAvailable())
                        {
                            dataSourceNames = dataSourceNames + dataSourceName;
                            dataSourceNames = dataSourceNames + ",";
                        }
                    }
                    params.put("datasourcenames", dataSourceNames);
                }
            }
            catch (Exception ex)
            {
                Utility.printStackTrace(ex);
            }
        }
        else
        {
            Object[] args =
            {
                dataSource
            };
            // Reached when ds is null or isInAvailable() returns false.
            throw new Exception(MessageFormat.format(
                    translator.str("datasource.message.unavailable", InserterConstants._DATASOURCE_UNAVAILABLE_STRING),
                    args));
        }
    }

    /**
     * Builds the applet parameter map from Embed.getStandardParams(), fixed class and archive
     * entries, and defaults of width 130, height 165, showinframe true, debug false and foreground
     * #000000; background is set only when given, then the remaining command parameters are copied
     * in.
     */
    private static java.util.Map processEmbedParams(HttpServletRequest req, String entity, Hashtable params,
            HttpSession session, NCWTranslator translator)
    {
        // The label is looked up per entity, falling back to a translated "Metric:".
        String metricLabel = getLabel(entity, session);
        String width = (String) params.get("width");
        if (width == null) width = "130";

        String height = (String) params.get("height");
        if (height == null) height = "165";

        String showInFrame = (String) params.get("showinframe");
        if (showInFrame == null) showInFrame = "true";

        String debug = (String) params.get("debug");

        if (debug == null) debug = "false";

        String foreground = (String) params.get("foreground");
        if (foreground == null) foreground = "#000000";

        String background = (String) params.get("background");

        java.util.Map embedParams = Embed.getStandardParams();

        // keep HTTPS consistent if enabled
        String codebasePage = Embed._pluginIEDownload;
        if (req.isSecure() && Embed._pluginIEDownload.startsWith("http://") && Embed._pluginIEDownload.length() > 7)
        {
            codebasePage = new String("https://" + Embed._pluginIEDownload.substring(7));
        }

        embedParams.put("object.codebase", codebasePage);

        embedParams.put("EntityName", entity);
        embedParams.put("width", width);
        embedParams.put("height", height);

        embedParams.put("code", "com.velvedex.wave.applets.ael.AEL.class");
        String contextPath = req.getContextPath();
        // All archive and codebase paths hang off the web application's context path, e.g. context
        // "/wave" gives "/wave/classes/ael.jar,...".
        embedParams.put("archive", contextPath + "/classes/ael.jar," + contextPath + "/classes/maplet.jar," +
                contextPath + "/classes/nova.jar," + contextPath + "/classes/jctableK.jar,"+
                contextPath + "/classes/jaxen-core.jar," +
                contextPath + "/classes/icu4j-3_6.jar," +
                contextPath + "/classes/saxpath.jar," + contextPath + "/classes/version.jar");
        embedParams.put("codebase", contextPath + "/classes/");
        embedParams.put("java_codebase", contextPath + "/classes/");
        embedParams.put("context", contextPath);
        embedParams.put("ShowInFrame", showInFrame);
        embedParams.put("Debug", debug);
        embedParams.put("MetricLabel", metricLabel);
        embedParams.put("mayscript", "true");
        embedParams.put("Foreground", foreground);
        embedParams.put("name", "ael");

        // Entries set up to here can be replaced by the copy below, since writeAppletParameters
        // skips only the names in isStandardParameter; any other command key goes to the applet as
        // given.
        if (background != null) embedParams.put("Background", background);

        // Set locale information
        // -----------------------
        Locale locale = I18NLocale.getLocale(req);
        // Locale parts go to the applet as three separate parameters; none are set when no locale
        // is found.
        if (locale != null)
        {
            embedParams.put("Locale-language", locale.getLanguage());
            embedParams.put("Locale-country", locale.getCountry());
            embedParams.put("Locale-variant", locale.getVariant());
        }

        // copy anything else that is currently in the params
        // ----------------------------------------------------------------
        writeAppletParameters(params, embedParams);

        // set additional plug-in download parameters
        // ------------------------------------------
        embedParams.put("plugin.message", translator.str("getpluginunsupportedpage.java2needed",
                "The Java 2 plug-in is required to run this Active Event List applet."));
        // Both plug-in messages come from the translator with English fallbacks.
        embedParams.put("plugin.downloadmessage",
                translator.str("getpluginunsupportedpage.download", "Plug-in"));

        // Flag to let AEL know we need to get the transient entities
        // ----------------------------------------------------------
        if (params.containsKey("refreshtransiententities"))
        {
            // Set after the copy so the applet gets the string "true" even though params holds
            // Boolean.TRUE under this key.
            embedParams.put("refreshtransiententities", "true");
        }

        return embedParams;
    }

    /**
     * Copies each params key not listed by isStandardParameter into embedParams with its value
     * unchanged, so RefreshMode stays an Integer; an entry already there under the same key is
     * replaced.
     */
    public static void writeAppletParameters(Hashtable params, java.util.Map embedParams)
    {
        for (Enumeration keys = params.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();

            if (!isStandardParameter(key))
            {
                embedParams.put(key, params.get(key));
            }
        }
    }

    /**
     * Matching ignores case, so "Width" or "WIDTH" is also held back; these names are either set
     * by processEmbedParams under their own keys or only steer the server-side choice of entity.
     */
    protected static boolean isStandardParameter(String name)
    {
        String[] standardParams =
        {
            "width", "height", "debug", "showinframe",
                    // expand parameter names here if
                        // there are new ones for which the
                            // ael.jar defaults should be used.
                                "entityname", "entity", "entities", "foreground", "background",
            "filter", "view", "transientname"
        };

        for (int i = 0; i < standardParams.length; i++)
        {
            if (standardParams[i].compareToIgnoreCase(name) == 0) return true;
        }
        return false;
    }

    /**
     * Returns the engine's metric label for the entity, or "Metric:" when entity is null or
     * unknown; a result equal to "Metric:" is replaced by its translation from the ael.uiresources
     * table.
     */
    private static String getLabel(String entity, HttpSession session)
    {
        String defaultLabel = "Metric:";
        String metricLabel = null;

        if (entity == null)
        {
            metricLabel = defaultLabel;
        }
        else
        {
            try
            {
                metricLabel = EntityEngine.getInstance().getEntityMetricLabel(entity, session);
            }
            catch (NoSuchEntityException nsee)
            {
                // Since AELEntityView can create transient entities on the fly,
                // the transient might not exist yet.
                Utility.debug(9, "AELUtils.getLabel(): "
                        + "NoSuchEntityException for entity " + entity);
                metricLabel = defaultLabel;
            }
        }

        // now translate the default label if it has not been translated
        // -------------------------------------------------------------
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(session),
                "ael.uiresources");
        // Compared with the untranslated default, so an engine label of exactly "Metric:" is
        // translated too.
        if (defaultLabel.equals(metricLabel))
        {
            metricLabel = translator.str("monitor.metric.label", defaultLabel);
        }
        return metricLabel;
    }

    /**
     * Chooses what to show in this order: filter with view registers a dynamic transient entity;
     * otherwise filtername registers a user transient entity; otherwise the command's entity, then
     * its entities list. A failed registration returns the transient error table at once.
     */
    private static String processEntityViewParams(HttpServletRequest req, Hashtable params, String cookie,
            HttpSession session)
    {
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(session),
                "aelutils");

        String entities = (String) params.get("entities");
        String entity = (String) params.get("entity");
        String filter = (String) params.get("filter");
        String view = (String) params.get("view");
        // The label comes from the command's entity before a transient entity may replace it, and
        // is passed into the dynamic transient.
        String metricLabel = getLabel(entity, session);
        String metricShow = (String) params.get("metric");
        String metricOf = (String) params.get("metricof");
        String transientName = (String) params.get("transientname");
        // The user can specify a database as well as a filter & view.
        String dataSource = (String) params.get("datasource");
        String filterName = (String) params.get("filtername");
        String viewName = (String) params.get("viewname");

        // need to a get an entity if we have a filter & view already.
        if (filter != null && view != null)
        {
            try
            {
                entity = createDynamicTransientEntity(transientName, filter, metricShow, metricOf, metricLabel, view,
                        session, dataSource);
                // Marks params so processEmbedParams tells the applet to fetch transient entities.
                params.put("refreshtransiententities", Boolean.TRUE);
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
                LogFile.println("AELUtils.processEntityViewParams() caught exception registering transient entity." +
                        "\nfilter:" + filter + "\nview:" + view);
                // Filter and view come from the command and are escaped before going into HTML.
                Object[] args =
                {
                    escapeHtml(filter), escapeHtml(view)
                };
                Object[] args2 =
                {
                    BAD_TRANSIENT_ARG1, BAD_TRANSIENT_ARG2
                };
                String badTransient = BAD_TRANSIENT1 +
                        translator.str("aelutils.unabledisplayaelapplets", BAD_TRANSIENT2t) + BAD_TRANSIENT3 +
                        translator.format("aelutils.filterorviewincorrect", BAD_TRANSIENT4t, args2) + BAD_TRANSIENT5;

                return MessageFormat.format(badTransient, args);
            }
        }
        else if (filterName != null)
            try
            {
                // The try is the whole body of the else-if; viewname falls back to the view
                // parameter, which may also be null.
                if (viewName == null) viewName = view;
                TransientEntityFactory.getInstance();
                EntityNode entNode = TransientEntityFactory.
                        registerUserTransientEntity(filterName, viewName, session, dataSource);
                entity = entNode.getName();
                // getView() is null for the default view, which a Hashtable cannot hold
                params.put("viewname", EntityEngine.getInstance().getEntityView(entity, session));
                // Replaces any datasource from the command with the transient entity's default
                // data source, which processParams then uses.
                params.put("datasource", ((EntityFiltered) entNode).getDefaultDataSource());
            }
            catch (Exception e)
            {
                LogFile.println("AELUtils.processEntityViewParams() caught exception registering transient entity." +
                        "\nfilter:" + filterName + "\nview:" + viewName);
                Object[] args =
                {
                    escapeHtml(filterName), escapeHtml(viewName)
                };
                Object[] args2 =
                {
                    BAD_TRANSIENT_ARG1, BAD_TRANSIENT_ARG2
                };
                String badTransient = BAD_TRANSIENT1 +
                        translator.str("aelutils.unabledisplayaelapplets", BAD_TRANSIENT2t) + BAD_TRANSIENT3 +
                        translator.format("aelutils.filterorviewincorrect", BAD_TRANSIENT4t, args2) + BAD_TRANSIENT5;

                return MessageFormat.format(badTransient, args);
            }

        StringBuffer sb = new StringBuffer(256);

        // Check if we have an entity or a list of entities.
        if (entity == null && entities == null)
        {
            // With neither entity nor entities, the missing-parameter table names "entities": the
            // sentence reads "The <strong> entities </strong> parameter is missing from the
            // SmartPage command".
            Object[] args =
            {
                "entities"
            };
            Object[] args2 =
            {
                BAD_PARAMETERS_ARG
            };
            String badParms = BAD_PARAMETERS_STRING1 +
                    translator.str("aelutils.unabledisplayaelapplets2", BAD_PARAMETERS_STRING2t) + BAD_PARAMETERS_STRING3 +
                    translator.format("aelutils.parammissing", BAD_PARAMETERS_STRING4t, args2) + BAD_PARAMETERS_STRING5;
            sb.append(MessageFormat.format(badParms, args));
        }
        else
        {
            // One entity, given or created above, takes priority over the entities list.
            if (entity != null)
            {
                sb.append(getAELString(req, entity, params, cookie, session));
            }
            else if (entities != null)
            {
                // Split on commas only: spaces around names are kept, and StringTokenizer skips
                // empty items such as the one in "a,,b".
                StringTokenizer st = new StringTokenizer(entities, ",");
                Vector entityNames = new Vector();
                while (st.hasMoreTokens())
                {
                    String nextEntity = st.nextToken();
                    entityNames.add(nextEntity);
                }
                sb.append(processAELTable(req, entityNames, params, cookie, session));
            }
        }
        return sb.toString();
    }

    /**
     * Lays entities out in an HTML table with cols cells per row, 4 by default and also 4 when
     * cols is not an integer; each cell holds getAELString for one entity.
     */
    private static String processAELTable(HttpServletRequest req, Vector entities, Hashtable params, String cookie,
            HttpSession session)
    {
        int cols = 4;
        String numColumns = (String) params.get("cols");

        if (numColumns != null)
        {
            try
            {
                cols = Integer.parseInt(numColumns);
            }
            catch (NumberFormatException e)
            {
                cols = 4;
            }
        }

        StringBuffer sb = new StringBuffer(256);
        // parseBoolean gives false for null or any text other than "true" in any letter case.
        boolean showAsMonitorBox = Boolean.parseBoolean((String) params.get("showinframe"));
        boolean maximizeBox = Boolean.parseBoolean((String) params.get("maximizeBox"));
        // The condition comes down to showinframe true and maximizeBox not true; only then are
        // cells spaced 5 pixels apart without full width.
        if (showAsMonitorBox && (!showAsMonitorBox || !maximizeBox))
        {
            sb.append("<TABLE CELLSPACING=\"5\" height=\"100%\"");
        }
        else
        {
            sb.append("<TABLE CELLSPACING=\"0\" height=\"100%\" width=\"100%\"");
        }

        sb.append(" CELLPADDING=\"0\">\n");
        sb.append("<TR>\n");

        // An empty list still yields a table with one empty row.
        int numberOfEntities = entities.size();
        int currentCol = 0;

        for (int i = 0; i < numberOfEntities; i++)
        {
            // Each applet learns its position through aelIndex, which writeAppletParameters
            // copies; params is shared, so values written for one cell, such as datasource, carry
            // into the next.
            params.put("aelIndex", String.valueOf(i));
            // A new row starts when the row is full: 5 entities with cols 2 give rows of 2, 2 and
            // 1. With cols 0 an empty row comes first and all cells share the next; negative
            // values never match, so all cells share one row.
            if (currentCol == cols)
            {
                sb.append("</TR>\n");
                sb.append("<TR>\n");
                currentCol = 0;
            }
            sb.append("<TD ALIGN=CENTER>\n");
            sb.append(getAELString(req, (String) entities.get(i), params, cookie, session));
            sb.append("</TD>\n");

            // we are now in the next cell.
            currentCol++;
        }
        // close off the last tr
        sb.append("</TR>\n");
        // close off the table.
        sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * Shows the entities that the named map contains, in engine order; without a map parameter it
     * returns the missing-parameter table naming "map".
     */
    private static String processTableViewParams(HttpServletRequest req, Hashtable params, String cookie,
            HttpSession session)
    {
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(session),
                "aelutils");
        StringBuffer sb = new StringBuffer(256);
        String map = (String) params.get("map");
        Vector matchedEntities = new Vector();

        if (map == null)
        {
            Object[] args =
            {
                "map"
            };
            Object[] args2 =
            {
                BAD_PARAMETERS_ARG
            };
            String badParms = BAD_PARAMETERS_STRING1 +
                    translator.str("aelutils.unabledisplayaelapplets2", BAD_PARAMETERS_STRING2t) + BAD_PARAMETERS_STRING3 +
                    translator.format("aelutils.parammissing", BAD_PARAMETERS_STRING4t, args2) + BAD_PARAMETERS_STRING5;
            sb.append(MessageFormat.format(badParms, args));
        }
        else
        {
            // Filter the entities in the map.

            String[] entities = EntityEngine.getInstance().getEntityNames();
            // Each engine entity is tested against the map one at a time through MapBox.
            for (int i = 0; i < entities.length; i++)
            {
                // We get a hit if the entity is in the specified map.
                if (MapBox.getInstance().mapContainsEntity(map, entities[i]))
                {
                    matchedEntities.add(entities[i]);
                }
            }
            sb.append(processAELTable(req, matchedEntities, params, cookie, session));
        }
        return sb.toString();
    }

    /**
     * Shows every engine entity in one table; no parameter selects or filters them.
     */
    private static String processEntitiesViewParams(HttpServletRequest req, Hashtable params, String cookie,
            HttpSession session)
    {
        StringBuffer sb = new StringBuffer(256);

        // We'll always have the entities.
        String[] entities = EntityEngine.getInstance().getEntityNames();
        Vector ents = new Vector(entities.length);
        for (int i = 0; i < entities.length; i++)
        {
            ents.add(entities[i]);
        }
        sb.append(processAELTable(req, ents, params, cookie, session));

        return sb.toString();
    }

    /**
     * Registers a dynamic transient entity for the filter and view and returns its name. The
     * metric defaults to Average of Severity, and a blank transientname is derived from filter,
     * view and data source by the factory.
     */
    private static String createDynamicTransientEntity(String transientName, String filter, String metricShow,
            String metricOf, String metricLabel, String view, HttpSession session, String dataSource) throws Exception
    {
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(session),
                "aelutils");

        // A filter containing a semicolon is logged and no entity is registered.
        if (filter.indexOf(";") != -1)
        {
            LogFile.println(" AELUtils: createDynamicTransientEntity: failed to create transient with filter '"
                    + filter + "'");

            Object[] args =
            {
                filter, view
            };
            Object[] args2 =
            {
                BAD_TRANSIENT_ARG1, BAD_TRANSIENT_ARG2
            };
            String badTransient = BAD_TRANSIENT1 +
                    translator.str("aelutils.unabledisplayaelapplets", BAD_TRANSIENT2t) + BAD_TRANSIENT3 +
                    translator.format("aelutils.filterorviewincorrect", BAD_TRANSIENT4t, args2) + BAD_TRANSIENT5;

            return MessageFormat.format(badTransient, args);
        }

        if (metricShow == null)
        {
            metricShow = "Average";
        }

        if (metricOf == null)
        {
            metricOf = "Severity";
        }

        if (transientName == null || "".equals(transientName))
        {
            transientName = TransientEntityFactory.getTransientEntityName(filter, view, dataSource);
        }

        LogFile.println(" AELUtils: createDynamicTransientEntity: creating transient entity " + transientName);

        TransientEntityFactory.getInstance();
        TransientEntityFactory.registerDynamicTransientEntity(transientName, filter, metricShow, metricOf,
                metricLabel, view, session);
        return transientName;
    }

    // Single place for the authorisation check for viewing AELs.
    public static boolean isAuthorised(HttpServletRequest req)
    {
        // processParams calls this for each entity before any applet markup is built, through the
        // container's role check.
        return req.isUserInRole(UserBox.NCW_USER);
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. Tom's <b> becomes "Tom&#39;s
     * &lt;b&gt;"; null gives null.
     */
    private static String escapeHtml(String s)
    {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
