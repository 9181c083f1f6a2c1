/*
 * Builds request Novas for the tool server, turns them into text with WAVEDataStorer, posts them
 * through the shared CommunicationManager to a handler path, and reads the reply back as a
 * serialised Java object cast to Nova. Tool execution wraps the row novas in a "toolExecRequest"
 * child under a "request" Nova that carries the datasource and target. Parameter and general
 * requests put the given novas straight under "request" and return the reply's children as a list.
 * A communication or read failure yields an empty Nova rather than an exception.
 */
package com.velvedex.ncw.applet.tools.comms;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.comms.CommunicationManager;
import com.velvedex.wave.applets.ael.comms.CommunicationRequest;
import com.velvedex.wave.applets.ael.comms.HttpCommunicationResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ToolCommsManager {

    /**
     * This is the type of the outer Nova of every request; its "target" and "datasource"
     * properties carry the handling controller name and the data source.
     */
    private static final String REQ_NOVA = "request";

    private static final String REQ_TARGET_PROP = "target";

    private static final String PARAM_REQ_TARGET_VAL = "toolController";

    private static final String REQ_DATASOURCE_PROP = "datasource";

    private static final String TOOL_EXEC_REQ_NOVA = "toolExecRequest";

    /**
     * Execution and parameter requests post to this same path; general requests use
     * GENERAL_REQ_HANDLER with the target "toolManager".
     */
    private static final String TOOL_EXEC_REQ_HANDLER = "/_tb37b/ael/Tools/Controller/";

    private static final String TOOL_EXEC_REQ_TARGET_VAL = "toolController";

    private static final String PARAM_REQ_NOVA = "parameterRequest";

    private static final String PARAM_RESP_NOVA = "parameterResponse";

    private static final String PARAM_REQ_HANDLER = "/_tb37b/ael/Tools/Controller/";

    private static final String GENERAL_REQ_TARGET_VAL = "toolManager";

    private static final String GENERAL_REQ_HANDLER = "/_tb37b/ael/Tools/Manager/";



    /////////////////////////////////////////////////////////////////////
    /////////////////////         PUBLIC METHODS        /////////////////
    /////////////////////////////////////////////////////////////////////

    public Nova sendToolExecReqToServer(Collection novaColl, String dataSource) {
        assert novaColl != null : "null novaColl!";
        assert dataSource != null : "null dataSource!";

        // Row novas are added in the collection's iteration order, so for a map's values
        // collection the order follows that map.
        Nova execReqNova = new Nova(TOOL_EXEC_REQ_NOVA);
        Iterator it = novaColl.iterator();
        while(it.hasNext()){
            Nova rowNova = (Nova)it.next();
            execReqNova.addNova(rowNova);
        } // end while

        Nova reqNova = createReqNova(execReqNova, dataSource);
        String reqNovaStr = convertNovaToStr(reqNova);
        // Both request and reply are logged at level 3; the reply is logged even when it is the
        // empty Nova produced after a failure.
        ClientLogger.log(3, "ToolCommsManager", "sendToolExecReqToServer", "reqNova:\n{0}", new Object[]{reqNova});
        Nova respNova = postReqToServer(TOOL_EXEC_REQ_HANDLER, reqNovaStr);
        ClientLogger.log(3, "ToolCommsManager", "sendToolExecReqToServer", "respNova:\n{0}", new Object[]{respNova});

       return respNova;
    } // end sendToolExecReqToServer()


    /**
     * Parameter requests go to the same path and target as execution requests; the result holds
     * the reply's top-level children.
     */
    public Collection sendParamReqToServer(Collection novaColl, String dataSource) {
        assert novaColl != null : "novaColl must not be null!";
        assert dataSource != null : "dataSource must not be null!";

        Collection respColl = sendReqToServer(novaColl,
                                              dataSource,
                                              PARAM_REQ_TARGET_VAL,
                                              PARAM_REQ_HANDLER);
        assert respColl != null : "null respColl!";
        return respColl;
    } // end sendParamReqToServer()


    /**
     * Works the same as sendParamReqToServer but is addressed to the manager; dataSource is not
     * checked here, though sendReqToServer asserts it.
     */
    public Collection sendGeneralReqToServer(Collection novaColl, String dataSource) {
        Collection respColl = sendReqToServer(novaColl,
                                              dataSource,
                                              GENERAL_REQ_TARGET_VAL,
                                              GENERAL_REQ_HANDLER);
        assert respColl != null : "null respColl!";
        return respColl;
    } // end sendGeneralReqToServer()

    /////////////////////////////////////////////////////////////////////
    /////////////////////        PRIVATE METHODS        /////////////////
    /////////////////////////////////////////////////////////////////////


    private Collection sendReqToServer(Collection novaColl,
                                      String dataSource,
                                      String reqTarget,
                                      String reqHandler) {
         assert novaColl != null : "null novaColl!";
         assert dataSource != null : "null dataSource!";
         assert reqTarget != null : "null reqTarget!";
         assert reqHandler != null : "null reqHandler!";

         Nova reqNova = createReqNovaFromColl(novaColl, dataSource, reqTarget);
         String reqNovaStr = convertNovaToStr(reqNova);

         Nova respNova = postReqToServer(reqHandler, reqNovaStr);
         Collection respColl = createParamRespColl(respNova);
         return respColl;
    } // end sendReqToServer()

    private Nova createReqNovaFromColl(Collection novaColl, 
                                       String dataSource,
                                       String target){
        assert novaColl != null : "novaColl must not be null!";
        assert target != null : "target must not be null!";

        Nova reqNova = new Nova(REQ_NOVA);
        reqNova.setProperty(REQ_TARGET_PROP, target);
        // A null data source leaves the "datasource" property off, so the request then carries
        // only the target.
        if(dataSource != null) {
            reqNova.setProperty(REQ_DATASOURCE_PROP, dataSource);
        } // end if

        Iterator it = novaColl.iterator();
        while(it.hasNext()){
            reqNova.addNova((Nova)it.next());
        } // end while

        return reqNova;
    } // end createReqNovaFromColl()


    /**
     * Copies only the top-level children into a new ArrayList; an empty reply Nova, as after a
     * failed post, gives an empty collection.
     */
    private Collection createParamRespColl(Nova respNovaContainer){
        assert respNovaContainer != null : "null respNovaContainer!";

        Collection respNovaColl = new ArrayList();
        for(int i = 0; i < respNovaContainer.getNovaCount(); i++){
            Nova respNova = respNovaContainer.getNovaAt(i);
            respNovaColl.add(respNova);
        } // end for

        return respNovaColl;
    } // end createParamRespColl()


    /**
     * Unlike createReqNovaFromColl, this method always sets the datasource property and nests the
     * given Nova as the single child.
     */
    private Nova createReqNova(Nova nova, String dataSource) {
        assert nova != null : "nova must not be null!";
        assert dataSource != null : "dataSource must not be null!";

        Nova reqNova = new Nova(REQ_NOVA);
        reqNova.setProperty(REQ_DATASOURCE_PROP, dataSource);
        reqNova.setProperty(REQ_TARGET_PROP, TOOL_EXEC_REQ_TARGET_VAL);
        reqNova.addNova(nova);
        return reqNova;
    } // end createReqNova()

    private String convertNovaToStr(Nova nova) {
        return new WAVEDataStorer().storeString(nova);
    }


    /**
     * Because the method is protected, a subclass can supply replies without a real post. A
     * response code other than 200 is only logged, and the body is still read. Any exception from
     * building or sending the request is logged and replaced by an empty Nova.
     */
    protected Nova postReqToServer(String urlString, String postData) {
        assert urlString != null : "null urlString!";
        assert postData != null : "null postData!";

        HttpCommunicationResponse response = null;


        try {
            CommunicationRequest request = new CommunicationRequest(postData, urlString);
            response = CommunicationManager.getInstance().commsEventPerformed(request);
            assert response != null : "response must not be null!";
            int respCode = response.getResponseCode();
            if (respCode != 200) {
                ClientLogger.log(0, "ToolCommsManager", "postReqToServer", "respCode = {0}", new Object[] {new Integer(respCode)});
            } // end if
        } catch (Exception e) {
            ClientLogger.logException(e);
            return new Nova();
        } // end catch

        return getNovaFromResp(response);
    } // end postReqToServer()



    private Nova getNovaFromResp(HttpCommunicationResponse response) {
        assert response != null : "response must not be null!";

        InputStream inStream = null;
        Object data = null;

        try {
            // The reply body must be a Java-serialised object. A missing stream, an unknown class
            // or a read error each logs and returns an empty Nova, which respNovaIsOk in
            // ToolExecutor treats as a failed reply.
            inStream = response.getInputStream();
            if (inStream != null) {
                ObjectInputStream objIn = new ObjectInputStream(new BufferedInputStream(inStream));
                data = objIn.readObject();
            } else {
                ClientLogger.log(0, "ToolCommsManager", "getNovaFromResp", "Received null response" +
                        " from server.");
                return new Nova();
            }// end else
        } catch (ClassNotFoundException cnfe) {
            ClientLogger.logException(cnfe);
            return new Nova();
        } catch (IOException ioe) {
            ClientLogger.logException(ioe);
            return new Nova();
        } catch (Exception e) {
            ClientLogger.logException(e);
            return new Nova();
        } finally {
            // The finally block closes the stream on every path, including the early returns, and
            // only logs a failure to close.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ioe) {
                ClientLogger.logException(ioe);
            } // end catch
        } // end finally

        assert data != null : "data must not be null!";
        return (Nova)data;
    } // end getNovaFromResp()

} // end Class ToolCommsManager
