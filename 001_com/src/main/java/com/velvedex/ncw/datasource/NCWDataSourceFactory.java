/*
 * Builds and holds the process-wide set of datasources, keyed by name, and picks a default from
 * among them. On the first getInstance call the private constructor runs initialise. It first
 * turns each definition from the configured providers into a datasource through the connection
 * generator, registers it and brings up the enabled ones. It then reads the preferred default
 * names from a second file. Lookups, availability checks and the report all read the same
 * name-to-datasource map, and getDefaultDataSource combines that map with the ordered default
 * list. Loading errors are logged rather than thrown, so the factory can exist with few or no
 * datasources.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.ncw.datasource.definition.NCWDataSourceDefinition;
import com.velvedex.ncw.datasource.definition.NCWDataSourceDefinitionFileReader;
import com.velvedex.ncw.datasource.definition.NCWDataSourceDefinitionProvider;
import com.velvedex.ncw.datasource.definition.NCWDataSourceDefinitionStorer;
import com.velvedex.ncw.datasource.definition.NCWDefaultDataSourceListProvider;
import com.velvedex.ncw.datasource.definition.NCWDefaultDataSourceListProviderFileReader;
import com.velvedex.ncw.datasource.generator.NCWConnectionGenerator;
import com.velvedex.ncw.datasource.generator.NCWDataSourceGeneratorRequest;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Main datasource factory class.<p>
 * Loads datasources definitions, generates datasource objects using a
 * generator. Provides access to specific datasources by name and provides a
 * default datasource from a list of preferred datasources by name. All
 * datasources are returned via the getDataSourcesList.
 */
public class NCWDataSourceFactory implements NCWObject
{
	/**
	 * Created lazily; only getInstance assigns it, while holding the class lock.
	 */
	private static NCWDataSourceFactory _instance      = null;
	protected NCWConnectionGenerator _connectionGenerator = new NCWConnectionGenerator();
	/**
	 * Providers read by loadDataSourceDefinitions, which appends the file reader and then walks
	 * the whole list, so any provider already placed here is read as well.
	 */
	protected ArrayList _dataSourceDefinitionProviders    = new ArrayList();
	protected NCWDataSourceDefinitionStorer _dataSourceDefinitionStorer;
	protected NCWDefaultDataSourceListProvider _defaultDataSourceListProvider;
	/**
	 * Maps a name to its datasource; as a HashMap its iteration order is undefined, and so is
	 * which datasource the fallback in getDefaultDataSource finds first.
	 */
	protected Map _dataSources                               = new HashMap();
	/**
	 * Ordered default names; setDefaultDataSourcesList keeps this non-null.
	 */
	protected List _defaultDataSourcesList                   = new Vector();

	public Map getDataSources()
	{
		// Returns the live map rather than a copy, so a caller's changes affect every later
		// lookup.
		return _dataSources;
	}
	
	public Collection getDataSourcesList()
    {
        // A view backed by the map, so it reflects datasources added later.
        return _dataSources.values();
    }
	
	public Collection getDataSourceNames(){
		return _dataSources.keySet();
	}

	protected void addDataSource(NCWDataSource dataSource)
	throws NullPointerException
	{
		if( dataSource == null)
			throw new NullPointerException();
        
		// A datasource whose name is already registered replaces the earlier one.
		_dataSources.put(dataSource.getName(), dataSource);
        try
        {
            // Only enabled datasources are brought up; if that fails the error is printed and the
            // datasource stays registered, so it can still be looked up and reported.
            if(dataSource.isEnabled())
                dataSource.bringUp();

        }catch(Exception e)
        {
            Utility.printStackTrace(e);
        }

	}
    
	private NCWDataSourceFactory()
	{
      Utility.monitor(1, "Creating datasource factory.");
		try
		{
			// Any exception escaping initialise is logged here, so getInstance still returns an
			// instance, possibly with only the initial empty default list.
			initialise();
		}
       catch(Exception e)
       {
           Utility.printStackTrace(e);
           LogFile.println("NCWDataSourceFactory() caught Exception."+e.getMessage());
		}
	}

	protected void initialise()
	throws Exception
	{
        // Definitions load before defaults because getDefaultDataSource matches default names
        // against registered datasources.
        loadDataSourceDefinitions();
		loadDefaultDataSourcesList();
	}

	protected void loadDataSourceDefinitions()
	{
			// definitions are read from the file named in the webtop properties.
			NCWDataSourceDefinitionFileReader definitionReader = new NCWDataSourceDefinitionFileReader(); 
            // The file path comes from the datasource.definitions.file property.
            String defintionpath = WebtopProps.getInstance().getFileProperty("datasource.definitions.file"); 
			definitionReader.setFilePath(defintionpath);
			_dataSourceDefinitionProviders.add(definitionReader);
			Iterator i = _dataSourceDefinitionProviders.iterator();
			while(i.hasNext())
			{
				NCWDataSourceDefinitionProvider definitionsProvider =(NCWDataSourceDefinitionProvider) i.next();
				try
				{
					List dataSourceDefinitions = definitionsProvider.getDataSourceDefinitionList();
					Iterator it = dataSourceDefinitions.iterator();
					while(it.hasNext())
					{
						NCWDataSourceDefinition dataSourceDefinition = (NCWDataSourceDefinition) it.next();
						
						NCWDataSourceGeneratorRequest request = new NCWDataSourceGeneratorRequest();
						request.setDataSourceDefinition(dataSourceDefinition);
						// Each definition is handled on its own: a failing one is logged and
						// skipped, and the rest still load.
						try
						{
							NCWDataSource dataSource = _connectionGenerator.generateDataSource(request);
							addDataSource(dataSource);
							
						}catch(com.velvedex.ncw.datasource.NCWDataSourceException e)
						{
                            Utility.printStackTrace(e);
                            LogFile.println("NCWDataSourceFactory.intitialise() failed to add datasource "+dataSourceDefinition.getName()+"."+e.getMessage());
						}
                        catch(Exception e)
                        {
                            Utility.printStackTrace(e);
                            LogFile.println("NCWDataSourceFactory.intitialise() failed to add datasource  "+e.getMessage());
                        }
					}
				}catch(Exception e)
				{
                    // A failure to get one provider's list skips that provider's definitions but
                    // not the other providers.
                    Utility.printStackTrace(e);
                    LogFile.println("NCWDataSourceFactory.initialise() caught Exception."+e.getMessage());
				}
			}
	}

	protected void loadDefaultDataSourcesList() throws Exception
	{
			// the defaults list is read from the file named in the webtop properties.
			NCWDefaultDataSourceListProviderFileReader definitionReader = new NCWDefaultDataSourceListProviderFileReader(); 
            String defintionpath = WebtopProps.getInstance().getFileProperty("datasource.defaults.file"); 
			definitionReader.setFilePath(defintionpath);
            // A null list is replaced by an empty one in the setter; an exception here propagates
            // to the constructor's catch.
            List defaultsList = definitionReader.getDefaultDataSourceList();
            setDefaultDataSourcesList(defaultsList);
	}

	public static synchronized NCWDataSourceFactory getInstance()
	{
		if(_instance == null)
		{
			// Constructed while the lock is held, so two threads cannot both run initialise.
			_instance = new NCWDataSourceFactory();
		}
		return _instance;
	}

	public NCWDataSource getDataSource(String dataSourceName)
	throws NCWDataSourceException
	{
		// A null or empty name means the default, which is null when nothing qualifies, so this
		// method can return null.
		if(dataSourceName == null || "".equals(dataSourceName))
		{
			return getDefaultDataSource();
		}
		// An unknown name raises an exception instead of returning null.
		if(!_dataSources.containsKey(dataSourceName))
		{
			throw new NCWDataSourceException("NCWDataSourceFactory.getDataSource() unknown datasource "+dataSourceName);
		}
		return (NCWDataSource) _dataSources.get(dataSourceName);
	}
    
    /**
     * @return String the name of the default datasource.
     * @throws NCWDataSourceException if none available.
     */
    public String getDefaultDataSourceName() throws NCWDataSourceException {
      NCWDataSource dataSource = getDefaultDataSource();
      String name = "";
      // Turns a missing default into an exception, so a caller that gets a return value gets a
      // name.
      if(dataSource == null)
        throw new NCWDataSourceException("No default datasource avaialable!");
      name = dataSource.getName();

      return name;
    }
    
	/**
	 * Return the first available datasource from the default list, otherwise
     * the last registered one from that list. If none of the defaults is
     * registered, the first available registered datasource is returned. It
     * is possible to return null.
	 */
	public NCWDataSource getDefaultDataSource()
	{
		NCWDataSource dataSource = null;
		List defaultDataSources = getDefaultDataSourcesList();
		if(defaultDataSources != null && defaultDataSources.size() != 0)
		{
			for( Iterator i = defaultDataSources.iterator(); i.hasNext(); )
			{
				String name = (String) i.next();
				try
				{
					// With defaults ["A","B"], A registered but unavailable and B registered and
					// available, the loop first holds A, continues, then takes B and stops.
					if(dataSourceExists(name))
					{
						dataSource = getDataSource(name);
						if(dataSource.isInAvailable())
						{
							break;
						}
					}
				}catch(Exception e)
				{
					Utility.debug(2, "Unable to get default datasource '"+name+"'. Getting next available datasource.");
				}
			}
		}
		// The fallback runs only when no default name is registered at all, not when registered
		// defaults are merely unavailable.
		if(dataSource == null)
		{
			// get the first available datasource
			for(Iterator i1 = getDataSourcesList().iterator(); i1.hasNext();)
			{
				NCWDataSource nextDataSource = (NCWDataSource) i1.next();
				if(nextDataSource.isInAvailable() )
				{
					dataSource = nextDataSource;
					break;
				}
			}
		}
		return dataSource;
	}
	
	public NCWReport getReport(NCWReportRequest reportRequest)
	{
		NCWSimpleReport report = new NCWSimpleReport();
		// datasource factory report
		Nova content = new Nova(this.getClass().getName());
        // The report first gives the count, then nests the content of each datasource's own
        // report.
        content.setProperty("Configured DataSources", new Integer(_dataSources.size()));
		Collection c = _dataSources.values();
		for(Iterator i = c.iterator(); i.hasNext(); )
		{
			NCWDataSource dataSource = (NCWDataSource) i.next();
			NCWReport dataSourceReport = dataSource.getReport(reportRequest);
			Nova dataSourceContent = dataSourceReport.getContent();
			content.addNova(dataSourceContent);
		}
		// Default names are numbered from 1 in list order, giving lines such as "Default
		// DataSource 1: A".
		int j=1;
		List defaultDataSources = getDefaultDataSourcesList();
		for(Iterator i1 = defaultDataSources.iterator(); i1.hasNext(); )
		{
			Nova defaultNova = new Nova("Default DataSource "+j+": "+(String) i1.next());
			content.addNova(defaultNova);
			j++;
		}
		
		report.setContent(content);
		return report;
	}
	
	public boolean noDataSourceAvailable()
	{
		Collection c = _dataSources.values();
		for(Iterator i = c.iterator(); i.hasNext(); )
		{
			NCWDataSource dataSource = (NCWDataSource) i.next();
			if(dataSource.isInAvailable())
			{
				return false;
			}
		}
		// Also reached when no datasource is registered.
		return true;
	}
	
	public boolean isDataSourceAvailable(String name)
	{
		// An unknown name yields false rather than an exception.
		NCWDataSource dataSource = (NCWDataSource) _dataSources.get(name);
		if(dataSource != null && dataSource.isInAvailable() )
		{
			return true;
		}
		return false;
	}
	
	public boolean dataSourceExists(String name)
	{
		return _dataSources.containsKey(name);
	}
    
    
    protected void setDefaultDataSourcesList(List defaultsList)
    {
        // Keeping the list non-null matters because getReport iterates it without a null check.
        if(defaultsList == null)
        {
            LogFile.println("DataSource factory. Attempt to set null default datasource list ignored! Check the default datasource list file.");
            _defaultDataSourcesList = new Vector();
        }
        else
        {
            _defaultDataSourcesList = defaultsList;
        }
    }
    
	protected List getDefaultDataSourcesList()
	{
		return _defaultDataSourcesList;
	}
}
