package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches prompt definitions per datasource and builds prompt templates from them; _storeLock
 * guards cache writes and template reads, while _resyncLock keeps one full resync at a time.
 */
public class PromptStoreImpl implements PromptStore
{

    /**
     * The cache comes from an overridable factory method, so a subclass can supply its own
     * PromptsCache.
     */
    public PromptStoreImpl()
    {
        _cache = createPromptsCache();
    }

    PromptsCache createPromptsCache()
    {
        return new PromptsCache();
    }

    public Prompt getPromptDef(String promptName, String datasource)
    {
        assert promptName != null : "null promptName";
        assert datasource != null : "null datasource";
        ClientLogger.logEntry("PromptStoreImpl", "getPrompt", new Object[]
                {
                    promptName, datasource
                });
        Prompt prompt = null;
        // Takes the store lock, so a lookup waits until any running store has finished writing
        // its response.
        _storeLock.lock();
        try
        {
            prompt = _cache.getPromptDef(promptName, datasource);
        }
        finally
        {
            _storeLock.unlock();
        }
        return prompt;
    }

    public PromptLayout getLayout( String layoutName, NCWToolData toolData )
    {
        ClientLogger.logEntry("PromptStoreImpl", "getLayout", new Object[]
                {
                    layoutName
                });
        PromptLayout promptLayout = null;
        _storeLock.lock();
        try
        {
            promptLayout = _cache.getLayout(layoutName, toolData);
        }
        finally
        {
            _storeLock.unlock();
        }
        return promptLayout;
    }

    public List<PromptTemplate> getPreparedTemplates(Collection<String> promptNames, NCWToolData toolData)
    {
        ClientLogger.logEntry("PromptStoreImpl", "getPreparedTemplates", new Object[]
                {
                    Arrays.deepToString(promptNames.toArray())
                });
        // An empty request returns an empty list at once and never contacts the server.
        if (promptNames.size() < 1)
        {
            return new ArrayList<PromptTemplate>(0);
        }
        List<PromptTemplate> templates = new ArrayList<PromptTemplate>(promptNames.size());

        // check for real time prompts
        Collection<String> realTimePrompts = checkRealTimePrompts(promptNames);

        // resynchronize if required
        if (realTimePrompts.size() > 0)
        {
            ClientLogger.log(2, "PromptStoreImpl", "getPreparedTemplates", "Resynchronising real-time Prompts");
            try
            {
                String dataSource = toolData.getDataSource();
                Nova respNova = performResync(realTimePrompts, _realTimeCommsMgr, dataSource);
                // A partial store: false keeps other cached prompts and the known real-time names
                // in place.
                storeResponse(respNova, dataSource, false);
            }
            catch (CannotStoreParameterException cspe)
            {
                ClientLogger.log(0, "PromptStoreImpl", "getPreparedTemplates", "Failed to resynchronise real-time Prompts");
                ClientLogger.logException(cspe);
            }
        }

        _storeLock.lock();
        try
        {
            // create prompts
            for (String promptName : promptNames)
            {
                // The list may hold null entries, either for an unknown prompt name or for an
                // unknown prompt type.
                PromptTemplate template = _cache.getTemplate(promptName, toolData);
                templates.add(template);
            }
        }
        finally
        {
            _storeLock.unlock();
        }
        return templates;
    }

    /**
     * Checks for existence of real-time Prompts in the given Collection of Prompt names
     *
     * @param promptNames Collection of Prompt names to be checked
     * @return real-time Prompt names
     */
    private Collection<String> checkRealTimePrompts(Collection<String> promptNames)
    {
        Collection<String> realTimePromptNames = new ArrayList<String>();
        for (String promptName : promptNames)
        {
            if (_realTimePrompts.contains(promptName))
            {
                realTimePromptNames.add(promptName);
            }
        }
        return realTimePromptNames;
    }

    public boolean isRealTimePrompt(String promptName)
    {
        return _realTimePrompts.contains(promptName);
    }

    /**
     * Processes the given Nova (must be type:prompt), stores it in the cache.
     */
    void storePrompt(Nova promptNova, String dataSource)
    {
        assert promptNova != null : "null promptNova!";
        assert dataSource != null : "null dataSource!";
        ClientLogger.logEntry("PromptStoreImpl", "storePrompt", new Object[]
                {
                    promptNova.getAttributeValueByName("name"), dataSource
                });
        // create Prompt
        Prompt prompt = null;
        try
        {
            prompt = new Prompt(promptNova);
        }
        catch (IllegalArgumentException iae)
        {
            ClientLogger.log(0, "PromptStoreImpl", "storePrompt", iae.getMessage());
            return;
        }
        //check for real-time Prompt
        if (isRealTimePrompt(prompt))
        {
            // Names are remembered here so later template requests know to fetch these prompts
            // again.
            _realTimePrompts.add(prompt.getName());
        }
        // Cache Prompt def
        _cache.cachePromptDef(prompt, dataSource);
    }

    private boolean isRealTimePrompt(Prompt prompt)
    {
        return "RealTimeDynamicChoice".equals(prompt.getType());
    }

    public void clearMaps()
    {
        _cache.clearAllCache();
    }

   /* Synchronizes prompts data on the local Store with the given server.
    *
    * @param promptNamesColl the names of the prompts for which the client wants to receive definitions
    * @param commsMgr the communications client manager used to talk to the server
    */

    public void resync(Collection<String> promptNamesColl, ToolCommsManager commsMgr, String dataSource)
    {
        assert promptNamesColl != null : "null promptNamesColl!";
        assert commsMgr != null : "null commsMgr!";
        ClientLogger.logEntry("PromptStoreImpl", "resync", new Object[]
                {
                    promptNamesColl, commsMgr, dataSource
                });
        if (!_resyncLock.tryLock())
        {
            ClientLogger.log(3, "PromptStoreImpl", "resync", "Resynchronization already in progress...");
            return;
        }

        // send request for all prompt definitions, through the communications manager
        try
        {
            Nova paramRespNova = performResync(promptNamesColl, commsMgr, dataSource);
            // true clears this datasource's prompts and their real-time names before storing, so
            // prompts missing from the response disappear.
            storeResponse(paramRespNova, dataSource, true);
        }
        catch (CannotStoreParameterException cspe)
        {
            ClientLogger.logException(cspe);
            // On failure the existing cache is kept, because clearing happens only inside
            // storeResponse.
            return;
        }
        finally
        {
            _resyncLock.unlock();
        }
    }

    private Nova performResync(Collection<String> promptNamesColl, ToolCommsManager commsMgr, String dataSource) throws CannotStoreParameterException
    {
        // create Nova request
        Nova promptParamReqNova = createParamReq(promptNamesColl);
        ClientLogger.log(3, "PromptStoreImpl", "performResync", "promptParamReqNova:\n{0}", new Object[]
                {
                    promptParamReqNova
                });

        // send Nova request
        Collection<Nova> paramReqColl = new ArrayList<Nova>();
        paramReqColl.add(promptParamReqNova);
        // Only a single request Nova is sent; unpackRespColl keeps only the first response.
        Collection<Nova> promptRespColl = commsMgr.sendParamReqToServer(paramReqColl, dataSource);
        assert promptRespColl != null : "null promptRespColl!";
        Nova paramRespNova = unpackRespColl(promptRespColl);
        ClientLogger.log(3, "PromptStoreImpl", "resync", "paramRespNova:\n{0}", new Object[]
                {
                    paramRespNova
                });
        return paramRespNova;
    }

    private void storeResponse(Nova paramRespNova, String dataSource, boolean fullRefresh) throws CannotStoreParameterException
    {
        _storeLock.lock();
        try
        {
            if (fullRefresh)
            {
                // Drops the real-time names of this datasource's prompts only, so those of other
                // datasources stay real-time along with their definitions.
                for (String promptName : new ArrayList<String>(_realTimePrompts))
                {
                    if (_cache.getPromptDef(promptName, dataSource) != null)
                    {
                        _realTimePrompts.remove(promptName);
                    }
                }
                _cache.clearCache(dataSource);
            }

            for (int i = 0; i < paramRespNova.getNovaCount(); i++)
            {
                // get nova at given position
                Nova promptNova = paramRespNova.getNovaAt(i);

                // if it's a Prompt Nova, store it in the cache
                if ("prompt".equals(promptNova.getType()))
                {
                    // storePrompt runs while _storeLock is held, so the cache and the real-time
                    // set are updated together.
                    storePrompt(promptNova, dataSource);
                }
                else
                {
                    ClientLogger.log(1, "PromptStoreImpl", "resync", "Unrecognized Nova type: " + promptNova.getType());
                }
            }
        }
        finally
        {
            _storeLock.unlock();
        }
    }

    /**
     * Creates a parameterRequest Nova containing Nova elements of type <b>prompt</b>.
     *
     * @param promptNamesColl a Collection of Strings, where each String is the
     *                        name associated with one of the Prompts to include in the request
     */
    private Nova createParamReq(Collection<String> promptNamesColl)
    {
        assert promptNamesColl != null : "null promptNamesColl!";
        Nova paramReqNova = new Nova("parameterRequest");
        // create Prompt elements
        for (String promptName : promptNamesColl)
        {
            Nova promptNova = new Nova("prompt");
            promptNova.setProperty("name", promptName);
            paramReqNova.addNova(promptNova);
        }
        return paramReqNova;
    }

    /**
     * Unpacks and returns the Nova received from the server (must be of type <b>parameterResponse</b>).
     * Communication errors are handled elsewhere.
     *
     * @param paramRespColl the responses from the server
     * @return Nova of type <b>parameterresponse</b>.
     * @throws com.velvedex.ncw.applet.tools.store.CannotStoreParameterException
     *          if unable to unpack the return Collection from the server
     */
    private Nova unpackRespColl(Collection<Nova> paramRespColl) throws CannotStoreParameterException
    {
        assert paramRespColl != null : "null paramRespColl!";
        int respCollSize;
        // An empty collection counts as a failure; extra responses are logged and ignored.
        if (paramRespColl == null || (respCollSize = paramRespColl.size()) < 1)
        {
            throw new CannotStoreParameterException("Invalid parameter response");
        }
        if (respCollSize > 1)
        {
            ClientLogger.log(1, "Unexpected number of parameter responses: " + respCollSize);
        }
        return paramRespColl.iterator().next();
    }

    private PromptsCache _cache;
    private Collection<String> _realTimePrompts = new HashSet<String>();
    // used only for real-time Prompts
    private ToolCommsManager _realTimeCommsMgr = new ToolCommsManager();
    private Lock _resyncLock = new ReentrantLock();
    private Lock _storeLock = new ReentrantLock();
}
