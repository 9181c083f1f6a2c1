/*
 * Turns the CGI fields of a ToolDefinition into a "cgiurl" Nova appended to the saved tool node.
 * buildComponent sets the window, target, foreach and method properties first. It then splits the
 * stored URL: the query string is detached, the remaining URL text is parsed with
 * CGI_PARAM_PATTERN into children of a "url" node, and the query string plus the highlighted
 * selected fields become a "query" node. The url node goes in before the query node, matching the
 * positional reads on the display side.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.wave.utility.LogFile;

import java.util.regex.Matcher;

class CGICompBuilder implements ComponentBuilder, CGIToolConstants {

    private ComponentBuilderHelper _helper;

    public CGICompBuilder() {
        _helper = new ComponentBuilderHelper();
    }

    /**
     *		cgiurl--+--url
     *				|
     *				+--query
     */
    public void buildComponent(ToolDefinition toolDef, Nova saveTool) {
        //  Add cgiurl node and its attributes
        Nova cgiNova = new Nova("cgiurl");
        // Stored as "true" or "false" text, which the definition builder parses back with
        // Boolean.valueOf.
        cgiNova.setProperty("windowforeach", Boolean.valueOf(toolDef.isCgiWinForEach()).toString());
        setTarget(toolDef, cgiNova);
        cgiNova.setProperty("foreach", Boolean.valueOf(toolDef.isCgiExecForEach()).toString());
        setRequestMethod(toolDef, cgiNova);

        //      Add URL and URL parameters
        StringBuffer cgiUrlBuf = new StringBuffer(toolDef.getCgiUrl());
        // Runs before the matcher is built on cgiUrlBuf, so the pattern sees the buffer as the
        // helper leaves it.
        String urlQueryStr = _helper.detachCGIURLQueryStr(cgiUrlBuf);
        Nova urlNova = new Nova("url");
        // The matcher and convertToStructuredFormat get the same text, so match positions line up
        // with the string being split.
        Matcher matcher = CGI_PARAM_PATTERN.matcher(cgiUrlBuf.toString());
        _helper.convertToStructuredFormat(cgiUrlBuf.toString(), matcher, urlNova);

        //		Add query parameters
        String cgiFields[] = toolDef.getCgiFieldsSelHilited();
        Nova queryNova = _helper.convertCGIQueryStr(urlQueryStr, cgiFields);

        //		Add it to the tool node
        cgiNova.addNova(urlNova);
        // Order matters: the reader expects exactly url at index 0 and query at index 1.
        cgiNova.addNova(queryNova);
        saveTool.addNova(cgiNova);
    }

    private void setRequestMethod(ToolDefinition toolDef, Nova cgiNova) {
        String requestMethod = toolDef.getCgiMethod();
        // Anything other than exact "GET" or "POST", including null or "post", is logged and
        // replaced by "GET".
        if (!"GET".equals(requestMethod) && !"POST".equals(requestMethod)) {
            LogFile.println("ERROR CGICompBuilder.setRequestMethod() Unrecognized request method: " + requestMethod);
            requestMethod = "GET";
        }
        cgiNova.setProperty("method", requestMethod);
    }

    private void setTarget(ToolDefinition toolDef, Nova cgiNova) {
        String openMethod = toolDef.getCgiOpen();
        // Defaults to "_blank". A named window is used only for "cgiSpecWin" with a non-empty
        // name; any open method besides "cgiNewWin" is logged but still gets "_blank".
        String target = "_blank";
        if ("cgiSpecWin".equals(openMethod)) {
            target = toolDef.getCgiSpecWinName();
            if (target == null || "".equals(target)) {
                LogFile.println("ERROR CGICompBuilder.setTarget() Invalid CGI Tool window name: " + target);
                target = "_blank";
            }
        } else if (!"cgiNewWin".equals(openMethod)) {
            LogFile.println("ERROR CGICompBuilder.setTarget() Invalid CGI Tool open window method: " + openMethod);
        }
        cgiNova.setProperty("target", target);
    }
}
