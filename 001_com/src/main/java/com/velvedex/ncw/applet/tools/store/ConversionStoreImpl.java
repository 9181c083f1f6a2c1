package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maps each data source to a parameter map and each parameter map to
 * a conversion map. The conversion map stores a value -> label mapping for a
 * single parameter. In order of most specific to most general, the map we get
 * looks like this: dataSource -> parameter name -> value -> label.
 */
public class ConversionStoreImpl implements ConversionStore {

    /** The map of data sources to parameter maps. */
    private Map _dataSourceConvMaps;

    /**
     * Constructs the <tt>ConversionStoreImpl</tt> and creates the conversion
     * maps <tt>HashMap</tt> store.
     */
    public ConversionStoreImpl() {
        _dataSourceConvMaps = new HashMap();
    }

    /**
     * Returns the conversion map for the parameter specified in the specified
     * data source. If no such map exists, this method will return an
     * empty map.
     * 
     * @param paramName
     *            The name of the parameter to get the conversion map for.
     * @param dataSource
     *            The data source that the tools and parameters are for.
     * 
     * @return The conversion map for the parameter <tt>paramName</tt>.
     */
    public Map getConversionMap(String paramName, String dataSource) {
        assert (paramName != null) : "null paramName!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ConversionStoreImpl", "getConversionMap",
                new Object[] {paramName, dataSource});

        // get all parameter maps under the specified data source.
        Map map = null;
        // Raw maps: dataSource to paramName to (value to label).
        Map convMaps = (Map) _dataSourceConvMaps.get(dataSource);
        if (convMaps != null) {
            map = (Map) convMaps.get(paramName);
        }

        if (map == null) {
            // A fresh empty map per call, so callers changing it do not affect the store.
            map = new HashMap();
        }
        return map;
    }

    /**
     * Remove all stored maps from the store.
     */
    public void clearMaps() {
        _dataSourceConvMaps.clear();
        ClientLogger.log(3, "ConversionStoreImpl",
                "clearMaps", "Conversion maps cleared.");
    }

    /**
     * This method stores all the conversions in the specified
     * <tt>allConversions</tt> container to the respective tools.
     * 
     * @param convContainer
     *            The response from the tool server containing conversions for
     *            all the parameters that the tool store contains.
     * @param dataSource
     *            The current datasource that the parameters are associated
     *            with.
     */
    public void storeAllConversions(Nova convContainer, String dataSource)
            throws CannotStoreParameterException {
        assert (convContainer != null) : "null convContainer!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ConversionStoreImpl", "storeAllConversion",
                new Object[] {convContainer.getType(), dataSource});

        // Validated before the old data is replaced, so a rejected response leaves existing
        // conversions in place.
        checkNova("allConversions", convContainer);

        // remove old conversion data
        _dataSourceConvMaps.put(dataSource, new HashMap());

        // populate the nested maps from the tool server response.
        for (int i = 0; i < convContainer.getNovaCount(); ++i) {
            // The first invalid child aborts the loop with an exception, after earlier children
            // are already stored.
            storeConversion(convContainer.getNovaAt(i), dataSource);
        }
    }

    /**
     * This method stores a <code>&lt;conversion&gt;</code> nova for
     * the parameter it names.
     * 
     * @param convNova
     *            The <code>&lt;conversion&gt;</code> nova for
     *            the parameter.
     * @param dataSource
     *            The current data source that the parameters are associated
     *            with.
     */
    public void storeConversion(Nova convNova, String dataSource)
            throws CannotStoreParameterException {
        assert (convNova != null) : "null convNova!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ConversionStoreImpl", "storeConversion",
                new Object[] {convNova.getType(), dataSource});

        checkNova("conversion", convNova);

        String convName = null; // parameter name
        Map convMap = null;
        try {
            // A conversion missing its name, or any item missing value or label, is logged and
            // skipped without storing a partial map.
            convName = (String) convNova.getProperty("name");
            convMap = createConvMap(convNova);
        } catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);
            return;
        }

        // insert into store
        Map conversionMaps = (Map) _dataSourceConvMaps.get(dataSource);
        if (conversionMaps == null) {
            conversionMaps = new HashMap();
        }

        // A later conversion with the same parameter name replaces the earlier one.
        conversionMaps.put(convName, convMap);
        _dataSourceConvMaps.put(dataSource, conversionMaps);
    }

    /**
     * This method takes the specified conversion <tt>Nova</tt> and turns into
     * a <tt>Map</tt> for storage.
     * 
     * @param convNova
     *            The <tt>Nova</tt> to use for the creation of the <tt>Map</tt>.
     * @return The <tt>Map</tt> representation of the specified <tt>Nova</tt>.
     * 
     * @exception NoSuchItemException
     *                If a particular property does not exist in the
     *                <tt>Nova</tt>
     */
    private Map createConvMap(Nova convNova) throws NoSuchItemException {
        assert (convNova != null) : "null convNova!";

        // temporary variables used in loop
        Map convMap = new HashMap();
        Nova itemNova = null;
        String convVal = null, convLabel = null;

        // populate map to return
        for (int i = 0; i < convNova.getNovaCount(); ++i) {
            itemNova = convNova.getNovaAt(i);
            convVal = (String) itemNova.getProperty("value");
            convLabel = (String) itemNova.getProperty("label");
            // A repeated value keeps the last label given for it.
            convMap.put(convVal, convLabel);
        }

        return convMap;
    }

    /**
     * This method checks the correctness of the response <tt>Nova</tt> type and
     * the occurance of the <tt>result</tt> property.
     * 
     * @param expNovaType
     *            The expected type that <tt>nova</tt> should be.
     * @param nova
     *            The <tt>Nova</tt> to check.
     * 
     * @throws CannotStoreParameterException
     *             If the <tt>nova</tt>'s type does not match
     *             <tt>expNovaType</tt>
     *             or the <tt>result</tt> property does not have a value of
     *             <tt>ok</tt>.
     */
    private void checkNova(String expNovaType, Nova nova)
            throws CannotStoreParameterException {
        String novaType = nova.getType();
        if (!expNovaType.equals(novaType)) {
            throw new CannotStoreParameterException("Incorrect Nova type: "
                    + novaType);
        } else {
            // check occurance of result property
            String respStatus = (String) nova
                    .getProperty("result", "notOk");
            if (!"ok".equals(respStatus)) {
                throw new CannotStoreParameterException(
                        "Received bad parameter request result: " + respStatus);
            }
        }
    }

    /**
     * This method synchronises the parameter store with all the latest
     * conversion for all the parameters in this store.
     * 
     * @param commsMgr
     *            The communications manager for this client.
     * @param dataSource
     *            The data source to query.
     */
    public void resync(ToolCommsManager commsMgr, String dataSource) {
        assert (commsMgr != null) : "null commsMgr!";
        assert (dataSource != null) : "null dataSource!";
        ClientLogger.logEntry("ConversionStoreImpl", "resync", new Object[] {
            commsMgr, dataSource});

        // construct an allConversions Nova and send to comms manager.
        Nova paramReqNova = createParamReq();
        ClientLogger.log(3, "ConversionStoreImpl", "resync",
                "paramReqNova:\n{0}", new Object[] {paramReqNova});
        Collection paramReqColl = new ArrayList();
        paramReqColl.add(paramReqNova);
        Collection paramRespColl = commsMgr.sendParamReqToServer(paramReqColl,
                dataSource);
        assert (paramRespColl != null) : "null paramRespColl!";

        Nova paramRespNova = unpackRespColl(paramRespColl);

        ClientLogger.log(3, "ConversionStoreImpl", "resync",
                "paramRespNova:\n{0}", new Object[] {paramRespNova});

        // store resync data in the store
        Nova allConvsNova = paramRespNova.getNovaAt(0);
        try {
            for (int i = 0; i < allConvsNova.getNovaCount(); ++i) {
                Nova convNova = allConvsNova.getNovaAt(i);
                // The first failing conversion stops the loop; those already stored stay stored.
                storeConversion(convNova, dataSource);
            }
        } catch (CannotStoreParameterException cspe) {
            ClientLogger.logException(cspe);
        }
    }

    /**
     * Creates the parameter request Nova for parameter resync purposes.
     * 
     * @return The parameter request Nova.
     */
    private Nova createParamReq() {
        Nova reqAllConvsNova = new Nova("allConversions"),
                paramReqNova = new Nova("parameterRequest");
        paramReqNova.addNova(reqAllConvsNova);
        return paramReqNova;
    }

    /**
     * This method extracts the parameter response <tt>Nova</tt> from the
     * specified response <tt>Collection</tt>.
     * 
     * @param paramRespColl
     *            The response <tt>Collection</tt> to get the parameter response
     *            <tt>Nova</tt> from.
     * 
     * @return The paramRespNova <tt>Nova</tt>.
     * 
     * @see ToolCommsManager#sendParamReqToServer(Collection, String)
     */
    private Nova unpackRespColl(Collection paramRespColl) {
        assert (paramRespColl != null) : "null paramRespColl!";
        // Assumes exactly one response; an empty collection throws ArrayIndexOutOfBoundsException
        // here.
        Object[] paramRespNovas = paramRespColl.toArray();

        // check array size
        assert ((paramRespNovas.length == 1)) : "paramRespNovas should contain "
                + "only one Nova!";

        return (Nova) paramRespNovas[0];
    }
}
