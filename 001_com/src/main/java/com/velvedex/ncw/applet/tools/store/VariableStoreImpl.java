/*
 * Keeps string variables separately for each data source and refills them from the server on
 * request. resync builds a parameterRequest Nova that wraps an empty allVariables Nova, sends it
 * through ToolCommsManager, and passes the first child of the single response Nova to
 * storeAllVars. storeAllVars checks that container, swaps in an empty map for the data source,
 * then has storeVar check and add each child variable Nova. getVar reads from the same nested map,
 * and clearVars drops every data source at once.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VariableStoreImpl implements VariableStore {

    /**
     * Outer map from data source name to an inner HashMap of variable name to value, all Strings;
     * a data source has an entry only after storeAllVars or storeVar has run for it.
     */
    private Map    _dataSourceVarMaps;

    public VariableStoreImpl() {
        _dataSourceVarMaps = new HashMap();
    }

    public String getVar(String var, String dataSource) {
        assert (var != null) : "null var!";
        assert (dataSource != null) : "null dataSource!";

        ClientLogger.logEntry("VariableStoreImpl", "getVar",
                new Object[] { var, dataSource });

        // A data source never loaded and a variable missing from a loaded source both give null,
        // so callers can't tell the two apart.
        Map varsMap = (Map) _dataSourceVarMaps.get(dataSource);
        if (varsMap != null) {
            return (String) varsMap.get(var);
        }
        else {
            return null;
        }
    }

    public void clearVars() {
        _dataSourceVarMaps.clear();

        ClientLogger.log(3, "VariableStoreImpl", "clearVars",
                "Variable maps cleared.");
    }

    /**
     * Replaces, never merges: after a successful call the data source holds exactly the
     * container's variables, with later duplicate names overwriting earlier ones.
     */
    public void storeAllVars(Nova varContainer, String dataSource) 
        throws CannotStoreParameterException {

        assert (varContainer != null) : "null varContainer!";
        assert (dataSource != null) : "null dataSource!";

        ClientLogger.logEntry("VariableStoreImpl", "storeAllVars",
                new Object[] {
                    varContainer.getType(),
                    dataSource
                });

        // The container is checked before the old map is swapped out, so a bad container leaves
        // the previous variables in place.
        checkNova("allVariables", varContainer);

        // Create a new map for this data source.
        // Any existing map we replace.
        _dataSourceVarMaps.put(dataSource, new HashMap());

        // Put each variable in the map.
        for (int i = 0; i < varContainer.getNovaCount(); i++) {
            // A child that fails checkNova throws out of the loop, leaving the data source with
            // only the variables stored before it.
            Nova varNova = varContainer.getNovaAt(i);
            storeVar(varNova, dataSource);
        }
    }

    /**
     * Adds or overwrites one variable in the data source's map, creating that map if none exists
     * yet.
     */
    protected void storeVar(Nova varNova, String dataSource) 
        throws CannotStoreParameterException {

        assert (varNova != null) : "null varNova!";
        assert (dataSource != null) : "null dataSource!";

        checkNova("variable", varNova);

        // Retrieve the variable map for this data source.
        Map varMap = (Map) _dataSourceVarMaps.get(dataSource);
        if (varMap == null) {
            varMap = new HashMap();
        }

        // Get the parameter name and value from the Nova and put in the map.
        String varName = null;
        String varVal = null;

        // A variable Nova without a name or value property is logged and skipped, and the map is
        // left unchanged.
        try {
            varName = (String) varNova.getProperty("name");
            varVal = (String) varNova.getProperty("value");
        }
        catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);
            return;
        }

        // HashMap accepts a null name or value here, and getVar then returns null for that entry.
        varMap.put(varName, varVal);

        // Put the map back under its data source.
        _dataSourceVarMaps.put(dataSource, varMap);
    }

    /**
     * Both checks must pass: the Nova type must equal the expected type exactly, and its result
     * property must be "ok"; a missing result reads as "notOk" and so fails.
     */
    private void checkNova(String expNovaType, Nova nova)
        throws CannotStoreParameterException {

        assert (expNovaType != null) : "null expNovaType!";
        assert (nova != null) : "null nova!";

        // Check the type first.
        String novaType = nova.getType();
        if (!expNovaType.equals(novaType)) {
            throw new CannotStoreParameterException("Incorrect Nova type: " +
                    novaType);
        }

        // Check the result property.
        String respStatus = (String) nova.getProperty("result", "notOk");
        if (!"ok".equals(respStatus)) {
            throw new CannotStoreParameterException(
                    "Received bad parameter request result: " + respStatus);
        }
    }

    public void resync(ToolCommsManager commsMgr, String dataSource) {
        assert (commsMgr != null) :"null commsMgr!";
        assert (dataSource != null) : "null dataSource!";

        ClientLogger.logEntry("VariableStoreImpl", "resync", new Object[] {
            commsMgr,
            dataSource
        });

        Nova paramReqNova = createParamReq();
        ClientLogger.log(3, "VariableStoreImpl", "resync",
                         "paramReqNova:\n{0}", new Object[] {paramReqNova});

        Collection paramReqColl = new ArrayList();
        paramReqColl.add(paramReqNova);
        // The request goes out as a one-element collection, and the reply is expected to be a
        // collection holding exactly one Nova.
        Collection paramRespColl = commsMgr.sendParamReqToServer(paramReqColl,
                dataSource);
        assert (paramRespColl != null) : "null paramRespColl!";

        Nova paramRespNova = unpackRespColl(
                                      paramRespColl);
        ClientLogger.log(3, "VariableStoreImpl", "resync",
                         "paramRespNova:\n{0}",
                         new Object[] { paramRespNova });

        // Takes the first child of the response as the allVariables container that storeAllVars
        // checks.
        Nova allVarsNova = paramRespNova.getNovaAt(0);

        // Storage failures are only logged, so resync returns normally even when the data source
        // was not refreshed.
        try {
            storeAllVars(allVarsNova, dataSource);
        }
        catch (CannotStoreParameterException cspe) {
            ClientLogger.logException(cspe);
        }
    }

    /**
     * Builds a parameterRequest Nova whose single child is an empty allVariables Nova.
     */
    private Nova createParamReq() {
        Nova reqAllVarsNova = new Nova("allVariables");
        Nova paramReqNova = new Nova("parameterRequest");
        paramReqNova.addNova(reqAllVarsNova);

        return paramReqNova;
    }

    private Nova unpackRespColl(Collection paramRespColl) {
        assert (paramRespColl != null) : "null paramRespColl!";

        Object [] paramRespNovas = paramRespColl.toArray();
        assert (paramRespNovas.length == 1) :
            "paramRespNovas should contain only one Nova!";

        // Any extra response Novas are ignored once assertions are off; an empty collection makes
        // this index fail.
        return (Nova)paramRespNovas[0];
    }
}
