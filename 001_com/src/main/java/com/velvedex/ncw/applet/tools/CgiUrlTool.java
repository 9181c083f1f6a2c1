package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.parameter.ParamValues;
import com.velvedex.ncw.applet.tools.store.ConversionStore;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.common.AppletUtils;
import com.velvedex.wave.applets.ael.comms.CommunicationManager;
import com.velvedex.wave.applets.ael.comms.CommunicationRequest;
import com.velvedex.wave.applets.ael.comms.HttpCommunicationResponse;
import com.velvedex.wave.applets.ael.glue.HttpGlue;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

/**
 * Tool subclass for the CGI/URL tool.
 */
class CgiUrlTool extends AbstractTool {
    /**
     * Pattern to find auto-conv conversion literal/field pairs.
     */
    private static final Pattern AUTO_CONV_PREFIX =
        Pattern.compile("%24selected_rows\\.(\\w+)=");
    /**
     * HTTP GET indicator;
     */
    private static final String GET = "GET";
    /**
     * HTTP POST indicator.
     */
    private static final String POST = "POST";
    /**
     * URL to fetch data from for POST operations.
     */
    private static final String PAGE_FETCH_URL =
        "$(SERVER)public/cgi_post_exec.jsp";
    /**
     * Milliseconds time to wait for popup to load browser object.
     */
    private static final int PAGE_FETCH_WAIT = 1000;
    /**
     * Javascript page option keys.
     */
    private static final String JS_SCROLLBARS = "scrollbars=yes";
    private static final String JS_DIRS = "directories=no";
    private static final String JS_LOCATION = "location=no";
    private static final String JS_NUMBER =
        "number=no";
    private static final String JS_TOOLBAR = "toolbar=no";
    private static final String JS_STATUS = "status=yes";
    private static final String JS_RESIZABLE = "resizable=yes";

    //================================================================
    // CONSTRUCTORS
    //================================================================
    /**
     * Constructor with fields to pass to superclass constructor.<pre>
     * @param propsMap Properties parsed from tool.
     * @param varsMap Variable information gathered from tool.
     * @param fieldsMap Field information gathered from tool.
     * @param promptsMap Prompt information gathered from tool.
     * </pre>
     */
    CgiUrlTool(Map propsMap, Map varsMap, Map fieldsMap,
               Map promptsMap) {
        // The asserts state the contract with CgiUrlToolConverter, which always fills all six
        // property keys; "url" and "query" may still map to null Novas, and constructCmd tolerates
        // only a null query.
        assert propsMap != null;
        assert varsMap != null;
        assert fieldsMap != null;
        assert promptsMap != null;

        assert propsMap.containsKey("target");
        assert propsMap.containsKey("method");
        assert propsMap.containsKey("windowforeach");
        assert propsMap.containsKey("foreach");
        assert propsMap.containsKey("url");
        assert propsMap.containsKey("query");

        _propsMap = propsMap;
        _varsMap = varsMap;
        _fieldsMap = fieldsMap;
        _promptsMap = promptsMap;
    }

    //================================================================
    // 'Implementing' METHODS
    //================================================================
    /**
     * Starts up execution of tool activity in a new thread.<pre>
     * </pre>
     */
    @Override
    public void execute() {
        // run() executes on a fresh thread so the network request, the popup sleep and the window
        // writes never block the caller.
        Thread toolThread = new Thread(this);
        toolThread.start();
    }

    /**
     * Runnable thread.  Used for GET or POST operations.<pre>
     * </pre>
     */
    public void run() {
        ClientLogger.log(2,
                         "Starting CGI/URL Tool execution thread.");

        // "method" only ever holds "GET" or "POST" once the converter accepts it; anything else is
        // just logged here and nothing is executed.
        String method = (String)_propsMap.get("method");

        if (GET.equals(method)) {
            runGETTool();
        }
        else if (POST.equals(method)) {
            runPOSTTool();
        }
        else {
            // this should not happen
            ClientLogger.log(0,
                             "Unsupported execution method: {0}",
                             new Object[] { method });
        }
    }

    //================================================================
    // NON-PUBLIC INSTANCE METHODS
    //================================================================
    /**
     * Run a POST CGI Tool.<p>
     *
     * The results of each command are shown in a popup window. Execution
     * stops at the first command that returns no results.
     * @see constructCmd() for more.
     */
    private void runPOSTTool() {
        ClientLogger.log(2, "Running CGI/URL tool using POST.");

        // Commands go out one at a time in list order, and each successful response opens the same
        // target window again.
        Collection commands = constructCmd();
        Iterator it = commands.iterator();
        while (it.hasNext()) {
            String cmd = (String)it.next();

            // doPost returns null when the request throws, which makes the next call raise an
            // exception; the catch below logs it and moves on to the next command.
            HttpCommunicationResponse response = doPost(cmd);
            InputStream inStream = null;
            try {
                inStream = response.getInputStream();
                if (inStream != null) {
                    showPostResults(inStream);
                    // A response with a stream moves on to the next command; control falls through
                    // to the return below only when the stream is null.
                    continue;
                }
                else {
                    ClientLogger.log(0,
                                     "CgiUrlTool",
                                     "runPOSTTool",
                                     "No results returned from {0}.",
                                     new Object[] { cmd });
                }
            }
            catch (Exception e) {
                ClientLogger.logException(e);
                continue;
            }
            finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    }
                    catch (IOException ioe) {
                        ClientLogger.logException(ioe);
                    }
                }
            }

            // A null input stream ends the whole run, so any later commands are never sent.
            return; // no results, stop executing commands
        }
    }

    /**
     * Assemble options for window according to properties.
     * @return Javascript-friendly String containing the appropriate
     * open() arguments for window options.
     */
    private String assemblePageOptions() {
        // The result is wrapped in single quotes because it is pasted straight into the JavaScript
        // self.open(...) call as the third argument.
        StringBuffer options = new StringBuffer("'");

        options.append(JS_SCROLLBARS).append(",");
        options.append(JS_DIRS).append(",");
        options.append(JS_LOCATION).append(",");
        options.append(JS_NUMBER).append(",");
        options.append(JS_TOOLBAR).append(",");
        options.append(JS_STATUS).append(",");
        options.append(JS_RESIZABLE).append("'");

        return options.toString();
    }

    /**
     * Writes the results of the POST into the cgi_post_exec.jsp popup
     * window using LiveConnect.<pre>
     *
     * @param inStream Response of POST operation.
     * </pre>
     */
    private void showPostResults(InputStream inStream) {
        assert inStream != null : "null inStream!";

        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        // LiveConnect bridge to the page hosting the applet; without it no popup can be opened and
        // the POST output is lost.
        JSObject mainWindow = JSObject.getWindow(_toolData.getAelApplet());
        if (mainWindow == null) {
            ClientLogger.log(0,
                             "CgiUrlTool",
                             "showPostResults",
                             "Unable to load JSObject. Cannot launch AEL POST Tool page");
            return;
        }

        String target = (String)_propsMap.get("target");

        // The target property is spliced into the script unescaped, so a single quote in it breaks
        // the evaluated JavaScript.
        JSObject window = (JSObject)mainWindow.eval("self.open('" + getPostExecPage() + "','" + target +
                        "'," +
                        assemblePageOptions() +
                        ");");

        // Give a sec for the popup to load
        try {
            // Fixed one second wait; when the popup loads more slowly, getMember("document") can
            // still return an unready or null document.
            Thread.sleep(PAGE_FETCH_WAIT);
        }
        catch (InterruptedException ie) {
            ClientLogger.logException(ie);
            // An interrupted sleep abandons the output, and the reader is never closed here.
            return;
        }

        JSObject document = (JSObject)window.getMember("document");
        // It's not guaranteed this was a success but we have to
        // assume for now since we have already executed a pop-up.
        if (document == null) {
            ClientLogger.log(0,
                             "CgiUrlTool",
                             "showPostResults",
                             "Unable to obtain reference to CGI/URL POST tool execution window's document.");
            return;
        }

        // document.open() clears the popup before any output is written, so repeated POSTs into
        // the same target replace earlier output rather than append to it.
        document.call("open", null);
        try {
            String outputStr;
            while ((outputStr = reader.readLine()) != null) {
                Object[] writeArgs = new Object[] { outputStr };

                // Checked before every line so writing stops as soon as the user closes the popup;
                // the reader is still closed in the finally block.
                boolean closed = ((Boolean)window.getMember("closed")).booleanValue();
                if (closed) {
                    return;
                }

                document.call("writeln", writeArgs);
            }
        }
        catch (IOException ioe) {
            ClientLogger.log(0,
                             "CgiUrlTool",
                             "showPostResults",
                             "Caught IOException while reading CGI script output.");
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
                ClientLogger.log(0,
                                 "CgiUrlTool",
                                 "showPostResults",
                                 "Caught IOException while trying to close reader.");
            }
        }

        // Ensure we're not closed, then close the document.
        boolean closed =
            ((Boolean)window.getMember("closed")).booleanValue();
        // Closing the document ends the write stream so the browser finishes rendering; it is
        // skipped when the window is already gone.
        if (!closed) {
            document.call("close", null);
        }
    }

    /**
     * Get location of the CGI popup page.
     * @return String representing path to the CGI popup page.
     */
    private String getPostExecPage() {
        // "$(SERVER)" in PAGE_FETCH_URL is resolved against the applet by AppletUtils.
        return AppletUtils.parseURLString(PAGE_FETCH_URL,
                                          _toolData.getAelApplet());
    }

    /**
     * Perform an HTTP POST operation.  The data portion and URL
     * are demarcated by a '?'.<pre>
     *
     * @param urlString String describing the URL complete with user
     * supplied data portion.
     * </pre>
     * @return Response of the HTTP POST.
     */
    protected HttpCommunicationResponse doPost(String urlString) {
        int idx = urlString.indexOf("?");
        String url = null;
        String postdata = null;
        if (idx > -1) {
            url = urlString.substring(0, idx);
            postdata = urlString.substring(idx + 1);
        }
        else
            url = urlString;

        try {
            ClientLogger.log(3,
                             "CgiUrlTool",
                             "doPost",
                             "Sending POST request to " + url);

            CommunicationRequest request = new CommunicationRequest(postdata,
                url);
            HttpCommunicationResponse response =
                CommunicationManager.getInstance().
                commsEventPerformed(request);

            int respCode = response.getResponseCode();
            // A non-200 response is only logged; it is still returned, and the caller shows
            // whatever body came back.
            if (respCode != 200) {
                ClientLogger.log(0,
                                 "CgiUrlTool",
                                 "doPost",
                                 "Error executing {0} {1}, response code: {2}",
                                 new Object[] {
                                 url,
                                 postdata,
                                 new Integer(respCode)
                });
            }
            return response;
        }
        catch (Exception e) {
            ClientLogger.logException(e);
        }
        // Reached only when sending failed; callers must cope with a null result.
        return null;
    }

    /**
     * Run a GET CGI Tool.<p>
     *
     * Run once for non-list parameters.<br> Run once for all non-list
     * query parameters.<br> Run once per row for list parameters.<p>
     *
     * @see constructCmd() for more.
     */
    private void runGETTool() {
        ClientLogger.log(2, "Running CGI/URL tool using GET.");

        Collection commands = constructCmd();
        Iterator it = commands.iterator();
        while (it.hasNext()) {
            String cmd = (String)it.next();

            // Every command is checked by HttpGlue and then resolved against the applet codebase
            // host and the URI prefix before it is shown.
            String url = HttpGlue.validateURL(cmd);

            Applet aelApplet = _toolData.getAelApplet();
            String host = AppletUtils.getUrlBase(aelApplet.getCodeBase());
            URL finalUrl = null;
            try {
                finalUrl = AppletUtils.convertToUrl(host,
                    AppletUtils.getURIPrefix(aelApplet),
                    url);
                assert finalUrl != null : "Null finalUrl";
            }
            catch (MalformedURLException mue) {
                // A malformed URL skips only this command; the loop continues with the rest.
                ClientLogger.logException(mue);
            }

            // Only show the document if a valid URL was built.
            if (finalUrl != null) {
                // The browser opens the document in the named target, and one showDocument call is
                // made per command.
                _toolData.getAelApplet().getAppletContext().showDocument(
                    finalUrl,
                    (String)_propsMap.get("target"));
            }
        }
    }

    //========================================================
    // Command construction
    //========================================================
    /**
     * Constructs the command that should be executed for HTML and
     * Applet.<pre>
     *
     * </pre>
     * @return An object representing the CGI/URL command to be
     * executed.
     */
    protected Collection constructCmd() {
        // A query Nova that is present but has no children yields no query, so no '?' is appended.
        // A null query Nova leaves hasQuery true and reaches constructCmdPart's non-null assert.
        boolean hasQuery = true;

        // First, build up the CGI/URL tool command as described by the
        // Nova.
        Nova urlNova = (Nova)_propsMap.get("url");
        Nova queryNova = (Nova)_propsMap.get("query");

        // It's possible that there aren't any specified parameters for
        // the query portion of the tool; in this special case we just
        // set up the query to not be used
        if (queryNova != null && queryNova.getNovaCount() < 1) {
            hasQuery = false;
        }

        Collection urlCmdColl = constructCmdPart(urlNova);
        assert urlCmdColl != null : "Null urlCmdColl";

        // Generate the query piece of the command.
        Collection queryCmdColl =
            hasQuery ? constructCmdPart(queryNova) : null;

        // Merge the URL and query pieces
        Collection cmdColl = new ArrayList();
        Iterator urlIt = urlCmdColl.iterator();
        Iterator queryIt = hasQuery ? queryCmdColl.iterator() : null;
        // URL and query parts are paired by position, and pairing stops when the query list runs
        // out before the URL list. Example: url ["a","b"] and query
        // ["x","y"] give ["a?x","b?y"].
        while (urlIt.hasNext() && (!hasQuery || queryIt.hasNext())) {
            String urlCmd = (String)urlIt.next();
            String queryCmd = hasQuery ?
                "?" + (String)queryIt.next() : "";
            cmdColl.add(urlCmd + queryCmd);
        }
        return cmdColl;
    }

    /**
     * Constructs the command that should be executed for HTML and
     * Applet.<pre>
     *
     * @param toolPropNova Nova containing the Nova definition of the CGI/URL
     * invocation.  The only valid Nova tags you should find inside this folder
     * are 'field', 'prompt', 'variable', and 'text'.
     * </pre>
     * @return Collection of command parts, one per processed row.
     */
    protected Collection constructCmdPart(Nova toolPropNova) {
        assert toolPropNova != null : "toolPropNova must not be null!";
        assert "url".equals(toolPropNova.getType()) ||
            "query".equals(toolPropNova.getType()) : "Wrong Nova type: " +
            toolPropNova.getType();

        boolean isQueryNova = "query".equals(toolPropNova.getType());

        Map autoConvFields = null;
        if (isQueryNova) {
            autoConvFields = findAutoConv(toolPropNova);
            assert autoConvFields != null : "Null autoConvFields";
        }

        // Any order in getSerials carries through here; only serials[0] is used unless
        // windowforeach is set.
        String[] tentativeSerials = getSerials();

        // Unless a window is opened for each row (windowforeach prop on
        // the tool), reset serials to be a one element array containing
        // the first unique row
        Boolean winForEach = Boolean.valueOf((String)
                                             _propsMap.get(
            "windowforeach"));
        String[] serials;
        // Without windowforeach exactly one command is built, from the first row. An empty
        // selection leaves zero serials, so zero commands are produced.
        if (!winForEach.booleanValue() && tentativeSerials.length > 0) {
            serials = new String[1];
            serials[0] = tentativeSerials[0];
        }
        else {
            serials = tentativeSerials;
        }

        Collection cmdColl = new ArrayList();

        // In each iteration of this loop, we process the tool for one
        // row.  So, this loop iterates the indicated number of times.
        try {
            for (int i = 0; i < serials.length; i++) {
                String serial = serials[i];
                StringBuffer cmdStr = new StringBuffer();

                // Go through each of the possible paths for the CGI/URL
                // component.  As with renderer, if we see 'field' our
                // behaviour is a bit different in that we want to process
                // the entire data set for the field in one shot.
                for (int j = 0; j < toolPropNova.getNovaCount(); j++) {
                    Nova nova = toolPropNova.getNovaAt(j);

                    // Each child Nova contributes its text, variable, field or prompt value in
                    // document order; the value must already contain its own separators.
                    cmdStr.append(getCmdPart(nova, serial));
                }

                // Process autoConv fields in query parameters
                if (isQueryNova) {
                    // Conversion pairs are appended after the normal parameters in the order
                    // findAutoConv found them, thanks to its LinkedHashMap.
                    Iterator convKeysIt = autoConvFields.keySet().iterator();

                    while (convKeysIt.hasNext()) {
                        Nova fieldNova =
                            (Nova)autoConvFields.get(convKeysIt.next());
                        cmdStr.append(getConv(fieldNova, serial));
                    }

                    // append data source to cgi/url query
                    cmdStr.append(getDataSource());
                }

                cmdColl.add(cmdStr.toString());
            }
        }
        catch (NoSuchItemException nsie) {
            // A missing item drops that row and every later row, but the rows already built are
            // still returned, so the url and query lists can end up different lengths.
            ClientLogger.logException(nsie);
        }

        return cmdColl;
    }

    /**
     * Construct a String using the data contained in the supplied Nova.<pre>
     *
     * @param nova Inner Nova representing a tag with command parameters as
     * indicated by tool file.
     * @param currSerial Serial number of column responsible for this result.
     * </pre>
     * @return Constructed String.
     *
     * @exception NoSuchItemException
     */
    private String getCmdPart(Nova nova, String currSerial) throws NoSuchItemException {
        assert nova != null : "null nova!";
        assert currSerial != null : "null currSerial!";

        // The type of this nova should be one of:
        // text, variable, field, prompt
        String novaType = nova.getType();

        String paramStr = null;
        if (novaType.equals("text")) {
            // Text is inserted literally and unencoded, since it carries the URL structure itself
            // such as "&name=" separators.
            paramStr = getText(nova);
        }
        else if (novaType.equals("variable")) {
            // Variable, field and prompt values are UTF-8 form-encoded so user data cannot inject
            // separators; a space becomes '+'.
            paramStr = urlEncode(getVar(nova));
        }
        else if (novaType.equals("field")) {
            paramStr = urlEncode(getField(nova, currSerial, false));
        }
        else if (novaType.equals("prompt")) {
            paramStr = urlEncode(getPrompt(nova));
        }
        else {
            // This should never happen.
            ClientLogger.log(0,
                             "CgiUrlTool",
                             "getCmdPart",
                             "Unidentified component found in CGI/URL tool: {0}",
                             new Object[] { novaType });
            paramStr = "";
        }

        assert paramStr != null : "paramStr must not be null!";
        return paramStr;
    }

    /**
     * Adds the field values.<pre>
     *
     * @param fieldNova Field component being processed.
     * @param currSerial Current column serial being processed in the result set.
     * @param listInQuotes True to add quotes around the field values if needed.
     * </pre>
     * @return Field value(s).
     *
     * @exception NoSuchItemException
     */
    @Override
    protected String getField(Nova fieldNova,
                              String currSerial,
                              boolean listInQuotes) throws NoSuchItemException {
        assert fieldNova != null : "null fieldNova!";
        assert currSerial != null : "null currSerial!";

        String fieldName = convertToStr(fieldNova.getProperty("name"));
        Boolean convert = Boolean.valueOf(convertToStr(fieldNova.getProperty(
            "convert")));
        Boolean list = Boolean.valueOf(convertToStr(fieldNova.getProperty(
            "list")));
        Boolean forEach = Boolean.valueOf((String)_propsMap.get("foreach"));
        Boolean winForEach = Boolean.valueOf((String)
                                             _propsMap.get(
            "windowforeach"));
        String fieldValue = "";

        // All selected rows go into one value only when the field is a list, foreach is on and
        // windowforeach is off; every other case uses just the current row.
        if (list.booleanValue() && forEach.booleanValue() && !winForEach.booleanValue()) {
            // if a list, insert all items in querystring
            fieldValue = getMultipleFields(fieldName,
                                           convert.booleanValue(),
                                           listInQuotes);
        }
        else {
            // Otherwise there is only one value to choose for rendering.
            fieldValue = getSingleField(fieldName, currSerial,
                                        convert.booleanValue());
        }

        assert fieldValue != null : "null fieldValue!";
        return fieldValue;
    }

    /**
     * Encodes non-query string to be URL-friendly.<pre>
     *
     * @param str Un-encoded String.
     * </pre>
     * @return Encoded String.
     */
    private String urlEncode(String str) {
        assert str != null : "str must not be null!";

        String encodedStr;

        try {
            // UTF-8 is always supported by the JVM, so the unencoded fallback is not expected to
            // run.
            encodedStr = URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            ClientLogger.logException(uee);
            encodedStr = str;
        }

        return encodedStr;
    }

    /**
     * Accessor method for properties map.
     * @return Properties for this CGI/URL tool.
     */
    @Override
    protected Map getPropsMap() {
        return _propsMap;
    }

    /**
     * Method for converting datasource to a CGI/URL-friendly name value pair.
     * @return Data source part of CGI/URL.
     */
    private String getDataSource() {
        // The datasource is fetched from tool data on every call and must not be null, as
        // urlEncode asserts.
        return "&datasource=" + urlEncode(_toolData.getDataSource());
    }

    /**
     * Method for finding fields within a query nova that must be implicitly
     * converted.
     * @param queryNova Query properties nova.
     * @return Map containing field name/nova pairs.
     */
    private Map findAutoConv(Nova queryNova) {
        // LinkedHashMap keeps the order the literals appear in. A repeated field name keeps its
        // first position but takes the later Nova.
        Map autoConvs = new LinkedHashMap();

        try {
            for (int i = 0; i < queryNova.getNovaCount(); i++) {
                Nova paramNova = queryNova.getNovaAt(i);

                if ("text".equals(paramNova.getType())) {
                    String text = getText(paramNova);

                    // This matches an already-encoded literal such as "%24selected_rows.Node="
                    // ("%24" is '$') and captures the field name, here "Node".
                    Matcher matcher = AUTO_CONV_PREFIX.matcher(text);
                    if (matcher.find()) {
                        String fieldName = matcher.group(1);

                        if (fieldName != null &&
                            i + 1 < queryNova.getNovaCount()) {
                            Nova nextNova = queryNova.getNovaAt(i + 1);

                            if (fieldRequiresConv(fieldName, nextNova)) {
                                autoConvs.put(fieldName, nextNova);
                                // This skips the paired field Nova so it is not tested again as a
                                // possible literal.
                                i++;
                            }
                        }
                    }
                }
            }
        }
        catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);
        }

        return autoConvs;
    }

    /**
     * Method for checking if the nova following a conversion literal is the
     * matching unconverted list field.
     * @param fieldName Field looked for to be conversion pair.
     * @param fieldNova Nova to check against.
     * @return True or False depending on if the field nova requires
     * conversion.
     * @exception NoSuchItemException
     */
    private boolean fieldRequiresConv(String fieldName, Nova fieldNova) throws
        NoSuchItemException {
        // All four properties must match: a list field, no conversion, and the same name the
        // literal captured.
        if ("field".equals(fieldNova.getType()) &&
            "true".equals(fieldNova.getProperty("list")) &&
            "false".equals(fieldNova.getProperty("convert")) &&
            fieldName.equals(fieldNova.getProperty("name"))) {
            return true;
        }

        return false;
    }

    /**
     * This method is called once we realize that the field has to be
     * converted.
     *
     * @param fieldNova Field component being processed.
     * @param currSerial Current column serial being processed in the result set.
     * @return application/x-www-form-urlencoded representation of the
     * conversion(s) of a field's values.
     *
     * @exception NoSuchItemException
     */
    private String getConv(Nova fieldNova, String currSerial) throws
        NoSuchItemException {
        assert fieldNova != null : "null fieldNova!";
        assert currSerial != null : "null currSerial!";

        String fieldName = convertToStr(fieldNova.getProperty("name"));
        Boolean convert = Boolean.valueOf(convertToStr(fieldNova.getProperty(
            "convert")));
        Boolean list = Boolean.valueOf(convertToStr(fieldNova.getProperty(
            "list")));
        Boolean forEach = Boolean.valueOf((String)_propsMap.get("foreach"));
        Boolean winForEach = Boolean.valueOf((String)
                                             _propsMap.get(
            "windowforeach"));
        String convStr = "";

        // This uses the same list/foreach/windowforeach rule as getField, so conversions line up
        // with the field values beside them.
        if (list.booleanValue() && forEach.booleanValue() && !winForEach.booleanValue()) {
            // if a list, insert all items in querystring
            convStr = getMultipleConvs(fieldName, convert.booleanValue());
        }
        else {
            // Otherwise there is only one value to choose for rendering.
            convStr = getSingleConv(fieldName, currSerial,
                                    convert.booleanValue());
        }

        return convStr;
    }

    /**
     * Get all of the conversions related to a list field.
     * Looks up conversion values in the ConversionStore conversion map
     * and combines them together.
     * @param fieldName Name of list field.
     * @param convert True if a conversion should take place.
     * @return String containing List field values, cgi/url-encoded, and converted.
     */
    private String getMultipleConvs(String fieldName, boolean convert) {
        assert fieldName != null : "null fieldName!";

        ParamValues paramVals = (ParamValues)_paramValsMap.get("field");
        StringBuffer allConvs = new StringBuffer();
        Map convMap = getConvMap(fieldName, _toolData.getDataSource());
        // With no conversion map this returns "" before touching the row values.
        if (convMap.size() < 1) {
            return "";
        }

        String[] serials =
            (String[])paramVals.getSerials().toArray(new String[0]);

        // run through the list of rows and get the conversion for each one
        // then append each conversion to list for return value
        for (int i = 0; i < serials.length; i++) {
            // get value for field
            String fieldVal =
                paramVals.getParamValue(fieldName, serials[i], convert);
            String convStr = "";

            // get conversion value for value
            String fieldConv = (String)convMap.get(fieldVal);
            if (fieldConv != null) {
                convStr = urlEncode(fieldConv);

                if (allConvs.length() > 0) {
                    // The separator is an encoded comma ("%2C"), so it goes inside a single
                    // parameter value. Example: "a,b" becomes
                    // CONVERSION.%24selected_rows.Node=a%2Cb.
                    allConvs.append(urlEncode(","));
                }

                allConvs.append(convStr);
            }
        }

        if (allConvs.length() > 0) {
            // The parameter name is added only if at least one conversion was found, so a field
            // with no conversions leaves the query unchanged.
            allConvs.insert(0,
                            "&CONVERSION.%24selected_rows." + urlEncode(fieldName) +
                            "=");
        }

        return allConvs.toString();
    }

    /**
     * Get the single conversion of a field value.
     * Looks up the conversion value in the ConversionStore conversion map.
     * @param fieldName Name of non-list field.
     * @param currSerial Current data store row reference.
     * @param convert True if a conversion on of the field value should take place.
     * @return String containing conversion, cgi/url-encoded.
     */
    private String getSingleConv(String fieldName,
                                 String currSerial,
                                 boolean convert) {
        assert fieldName != null : "null fieldName!";
        assert currSerial != null : "null currSerial!";

        // The field value is fetched before the empty-map check, so the lookup runs even when
        // there is nothing to convert.
        ParamValues paramVals = (ParamValues)_paramValsMap.get("field");
        // get value for field
        String fieldValue =
            paramVals.getParamValue(fieldName, currSerial, convert);

        // get conversion value for value
        Map convMap = getConvMap(fieldName, _toolData.getDataSource());
        if (convMap.size() < 1) {
            return "";
        }

        String fieldConv = (String)convMap.get(fieldValue);
        String convStr = "";
        if (fieldConv != null) {
            // Example: field "Severity", value 5, mapping "Critical" gives
            // "&CONVERSION.%24selected_rows.Severity=Critical".
            convStr = "&CONVERSION.%24selected_rows." + urlEncode(fieldName) +
                "=" + urlEncode(fieldConv);
        }

        return convStr;
    }

    /**
     * Get the conversion of the field.
     * Conversion map is obtained from the ConversionStore.
     * @param fieldName Name of the field for which to get values.
     * @param dataSource Name of datasource, used by ConversionStore.
     * @return Map conversion of supplied values.
     */
    private Map getConvMap(String fieldName, String dataSource) {
        assert fieldName != null : "null fieldName!";
        assert dataSource != null : "null dataSource!";

        SingletonManager singlMgr = StoreSingletonManager.getInstance();
        ConversionStore convStore =
            (ConversionStore)singlMgr.getSingleton("convStore");
        // The lookup uses the tool's datasource; the dataSource parameter is only checked by the
        // assert.
        Map convMap =
            convStore.getConversionMap(fieldName, _toolData.getDataSource());

        if (convMap == null) {
            ClientLogger.log(2,
                             "CgiUrlTool",
                             "getConvMap",
                             "convMap is null.");
            // A null store result becomes an empty map, so callers just skip conversion instead of
            // failing.
            convMap = new HashMap();
        }

        return convMap;
    }
}
