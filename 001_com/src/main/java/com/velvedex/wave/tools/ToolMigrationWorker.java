package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.prompt.NCWPrompt;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManager;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManagerIfc;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolMigrationWorker
{
	//the old SQL handler URL, sometimes held as the url of an SQL nova in the migrated
	//.xml file
	protected static final String OLD_SQL_HANDLER_URL = "$(SERVER)$(SQL_HANDLER)";
	
	//the new SQL handler URL
	protected static final String NEW_SQL_HANDLER_URL = "$(SERVER)/_tb37b/ael/Tool/Controller";
	
	//strings for holding regex expressions, default values supplied
	private String _cgiParamRegex = "(?:\\{\\%[\\w\\.]+\\})|" + 
									"(?:\\{\\@\\w+\\})|" + 
									"(?:\\{\\$prompt\\.\\w+\\})|" + 
									"(?:\\{\\$selected_rows\\.\\w+\\})|" +
									"(?:\\{CONVERSION\\((?:\\@\\w+|\\$\\w+\\.\\w+)\\)\\})";
	
	private String _cmdlineParamRegex = "(?:\\{\\%[\\w\\.]+\\})|" + 
										"(?:\\{\\@\\w+\\})|" + 
										"(?:\\{\\$prompt\\.\\w+\\})|" + 
										"(?:\\{\\$selected_rows\\.\\w+\\})|" +
										"(?:\\{CONVERSION\\((?:\\@\\w+|\\$\\w+\\.\\w+)\\)\\})";
	
	private String _sqlParamRegex = "(?:\\%\\w+)|" + 
									"(?:\\@\\w+)|" +
									"(?:\\$prompt\\.\\w+)|" + 
									"(?:\\$selected_rows\\.\\w+)|" +
									"(?:CONVERSION\\((?:\\@\\w+|\\$\\w+\\.\\w+)\\))";
	
	private String _paramRegex = "(?:(CONVERSION)\\((\\@|\\$prompt\\.|\\$selected_rows\\.)(\\w+)\\))|" +
								 "(?:([%@]|\\$prompt\\.|\\$selected_rows\\.)([\\w\\.]+))";

	
	private static final String CMDLINE_PARAM_REGEX_PROP = "cmdline_param_regex";
	private static final String CGI_PARAM_REGEX_PROP = "cgi_param_regex";
	private static final String SQL_PARAM_REGEX_PROP = "sql_param_regex";
	private static final String PARAM_REGEX_PROP = "param_regex";
	
	//group indexes used when splitting up a parameter string with the param regex
	private static final int REGEX_CONVERSION = 1;
	private static final int REGEX_CONV_PARAM_TYPE = 2;
	private static final int REGEX_CONV_PARAM_NAME = 3;
	private static final int REGEX_PARAM_TYPE = 4;
	private static final int REGEX_PARAM_NAME = 5;
	
		
	//cgi commands
	private static final String CGI_URL_NOVA = "url";
	private static final String CGI_QUERY_NOVA = "query";
	private static final int CGI_URL_NOVA_ELEM = 0;
	private static final int CGI_QUERY_NOVA_ELEM = 1;
	
	//command line commands
	private static final String CMDLINE_PATH_NOVA = "path";
	
	//sql
	private static final String SQL_STRUCT_NOVA = "structure";
	
	//structure command
	private static final String TEXT_NOVA = "text";
	private static final String TEXT_DATA_PROP = "data";
	
	//variable
	private static final String VAR_NOVA = "variable";
	private static final String VAR_NAME_PROP = "name";
	
	//field command
	private static final String FIELD_NOVA = "field";
	private static final String FIELD_NAME_PROP = "name";
	private static final String FIELD_CONVERT_PROP = "convert";
	private static final String FIELD_LIST_PROP = "list";
	
	//prompt
	private static final String PROMPT_NOVA = "prompt";
	private static final String PROMPT_NAME_PROP = "name";
	private static final String PROMPT_INSERT_PROP = "insert";
	private static final String PROMPT_INSERT_VALUE_VAL = "value";
	private static final String PROMPT_INSERT_LABEL_VAL = "label";
	
	//new tool xml tags
	
	//generic
	private static final String FOR_EACH = "foreach";
	private static final String WINDOW_FOR_EACH = "windowforeach";
	private static final String ENABLED = "enabled";
	
	//tool
	private static final String SQL = "sql";
	private static final String TYPE = "type";
	private static final String CHOICE = "choice";
	private static final String ACL = "acl";
	
	//cgi
	private static final String METHOD = "method";
	private static final String TARGET = "target";
	private static final String CGI_URL = "cgiurl";
	
	
	//command
	private static final String COMMAND = "command";
	private static final String PLATFORM = "platform";
	
	//command line
	private static final String CMD_LINE = "cmdline";
		
	//JournalEntry
	private static final String JOURNAL = "journal";
	
	private static final String DEP_DEFAULT_ORDER = "10";
	/**
	 * This is the label put onto the DynamicChoice prompt param that
	 * represents an "easy" select prompt.
	 */
	private static final String DEP_DEFAULT_LABEL = "Select an item";
	
	
	public ToolMigrationWorker()
	{
	}

	/**
	 * Retrieve the regular expressions from the regex props file.  The regex props file is a file
	 * that is basically delineated by setting the value of a property name so that that is a regex
	 * to apply to a certain part of the parameter substitution string.
	 * 
	 * @param regexFile a <code>String</code> giving the path to a .props file.
	 */
	public void getRegexes(String regexFile)
	{
		Properties regexProps = new Properties();
		
		//load the properties file
		try
		{
			BufferedInputStream regex = new BufferedInputStream(new FileInputStream(regexFile));
			regexProps.load(regex);
		}
		catch (FileNotFoundException fnfe)
		{
			LogFile.println("Regex props file cannot be found!");
		}
		catch (IOException ioe)
		{
			LogFile.println("Problem loading regex props file!");
		}
		
		//grab the properties from the .props file
		String regex = regexProps.getProperty(CGI_PARAM_REGEX_PROP);	
		if ((regex != null) && (!"".equals(regex)))
		{
			_cgiParamRegex = regex;
		}
		regex = regexProps.getProperty(CMDLINE_PARAM_REGEX_PROP);					
		if ((regex != null) && (!"".equals(regex)))
		{
			_cmdlineParamRegex = regex;
		}
		regex = regexProps.getProperty(SQL_PARAM_REGEX_PROP);	
		if ((regex != null) && (!"".equals(regex)))
		{
			_sqlParamRegex = regex;
		}
		regex = regexProps.getProperty(PARAM_REGEX_PROP);	
		if ((regex != null) && (!"".equals(regex)))
		{
			_paramRegex = regex;
		}
	} //getRegexes
		

	/**
	 * Create two new Nova objects - one to represent the URL for a CGI
	 * command, the other to represent the query.  It is necessary to return
	 * two of these because of the different regexes used to determine parameters
	 * in the URL and query string of a CGI command.
	 * 
	 * @param textStr a <code>String</code> containing the text that 
	 * is normally posted to the CGI tool upon invocation.
	 * @param urlStr a <code>String</code> containing the old URL of the CGI tool.
	 * @return the two Nova objects in an array, urlNova being first.
	 */
	public Nova[] migrateTextNUrl(String textStr, String urlStr)
	{
		Matcher matcher;
		Pattern pattern;
		
		assert (_cgiParamRegex != null) : "_cgiParamRegex has not been set!";
		
		pattern = Pattern.compile(_cgiParamRegex);
				
		//the query part of the URL is stripped and added onto the front of the text part,
		//joined by an &.  So get the query string part and add it 
		//onto the beginning of the hidden text string.	
		
		//In some cases, there isn't a query string at all?  So this should be able to
		//cope?
		
		//remove the end of the URL string if it is going to end in an "?" - this will be ambiguous
		//with normal processing if not
		if (urlStr.endsWith("?"))
		{
			// Only one trailing "?" is removed. Without this, "a?" would give an empty query and a
			// stray "&" in front of the text.
			urlStr = urlStr.substring(0,  urlStr.length()-1);
		}
		
		//get the location of the query string bit by splitting the url string by "?".
		String urlQueryStr = null;
		int queryStrStart = urlStr.indexOf("?");
		
		//check to make sure that we have a string to process
		if (queryStrStart > -1) //0 will be at the start of the string
		{
			//grab the second portion of the string and add it onto the text
			urlQueryStr = urlStr.substring(queryStrStart+1, urlStr.length());

			// This test is made on the whole URL, so a trailing "&" on the query is dropped.
			// Because a trailing "?" was already cut off, the query is never empty here. For
			// example, "a?b=1&" gives "b=1".
			if (urlStr.endsWith("&"))
			{
				//remove the &
				urlQueryStr = urlQueryStr.substring(0, urlQueryStr.length()-1);
			}
			
			//remove it from the url
			urlStr = urlStr.substring(0, queryStrStart);

		} //if - processed
		
		
		//...and process the URL part of the CGI tool
		matcher = pattern.matcher(urlStr);
		
		Nova urlNova = new Nova(CGI_URL_NOVA);
		urlNova = execMigration(urlStr, matcher, urlNova);
		
		assert (urlNova != null) : "urlNova is null!";		
		

		//Do the processing for the text prior to migrating it
		String newTextStr;
		
		newTextStr = processCGITextStr(textStr);
		
		//If we have a query string to pre-append, then add it
		if (urlQueryStr != null)
		{
			// The query taken from the URL goes in front of the processed text, joined by "&". For
			// example, "b=1" and "X={X}" give "b=1&X={X}". An empty text still leaves a trailing
			// "&".
			newTextStr = urlQueryStr + "&" + newTextStr;
		}
		
		//grab the text
		matcher = pattern.matcher(newTextStr);

		Nova queryNova = new Nova(CGI_QUERY_NOVA);
		queryNova = execMigration(newTextStr, matcher, queryNova);
		assert (queryNova != null) : "queryNova is null!";				
		
		//return both in array - urlNova is first, queryNova is second
		Nova[] rtnArray = new Nova[2];
		
		// Callers rely on this order, with the URL at index 0 and the query at index 1, and add
		// both to the cgiurl Nova in that order.
		rtnArray[CGI_URL_NOVA_ELEM] = urlNova;
		rtnArray[CGI_QUERY_NOVA_ELEM] = queryNova;
		
		return rtnArray;
	} //migrateTextNUrl


	/**
	 * When the old css-tool module encodes the posted text parameters, it generates a cgi parameter
	 * for each element in the posted list.  For example, if the text was "NodeName, Identifier"
	 * then the new post string would read like: "NodeName={NodeName}&Identifier={Identifier}".
	 * 
	 * This method basically does this processing, taking a <code>String</code> that represents the
	 * text posted and returning another that represents the converted text string.
	 * 
	 * @param textStr a <code>String</code> containing the text prior to any processing.
	 * @return a <code>String</code> containing the newly processed text string.
	 */
	protected String processCGITextStr(String textStr)
	{
		assert (textStr != null) : "textStr is null!";
		
		// An empty text gives an empty string and not "={}". A null text is ruled out only by the
		// assert.
		if (textStr.length() <= 0)
		{
			//empty string - split() will barf
			return "";
		}
		
		//split the entry "," delimited text string into an array of strings
		String selRowArray[] = textStr.split(",");
		
		//go through each comma seperated range of values and process it
		StringBuffer procStrBuf = new StringBuffer();
		for (int i=0; i<selRowArray.length; i++)
		{
			//process each of these strings
			String selRowElem = selRowArray[i].trim();
			
			//encode it before appending it to the buffer as the parameter name
			try
			{
				// Only the parameter name is URL-encoded. The value is kept raw inside braces so
				// that the CGI regex can still match it as a substitution later.
				procStrBuf.append(URLEncoder.encode(selRowElem, "UTF-8"));
			}
			catch (UnsupportedEncodingException uee)
			{
				//append unencoded
				Utility.printStackTrace(uee);
				procStrBuf.append(selRowElem);
			}
			
			//append the unencoded element wrapped in braces as the parameter value
			procStrBuf.append("={");
			procStrBuf.append(selRowElem);
			procStrBuf.append("}"); 
			
			//if there is another entry in the list, append a "&"
			if (i < (selRowArray.length - 1))
			{
				procStrBuf.append("&");
			}
		} //for - number of elements in the array
		
	
		return procStrBuf.toString();
	} //processCGITextStr


	/**
	 * Takes the parameter substitutions from a command line path.  
	 * 
	 * @param oldStr a <code>String</code> containing {%}-constructed strings within it.
	 * @return a <code>Nova</code> containing the Nova-constructed representation of the 
	 * path string.
	 */
	public Nova migratePath(String oldStr)
	{
		Matcher matcher;
		Pattern pattern;
		
		assert (_cmdlineParamRegex != null) : "_cmdlineParamRegex has not been set!";
		
		pattern = Pattern.compile(_cmdlineParamRegex);
				
		//get the string and the regex
		matcher = pattern.matcher(oldStr);
		
		Nova pathNova = new Nova(CMDLINE_PATH_NOVA);
		
		//split the parameters into their component Nova
		pathNova = execMigration(oldStr, matcher, pathNova);
				
		assert (pathNova != null) : "pathNova is null!";		
		
		return pathNova;
	} //migratePath
	
	
	/**
	 * Takes the parameter substitutions from an SQL text.  
	 * 
	 * @param oldStr a <code>String</code> containing parameter substitutions within it.
	 * @return a <code>Nova</code> containing the Nova-constructed representation of the 
	 * SQL string.
	 */
	public Nova migrateText(String oldStr)
	{
		Matcher matcher;
		Pattern pattern;
		
		assert (_sqlParamRegex != null) : "_sqlParamRegex has not been set!";
		
		pattern = Pattern.compile(_sqlParamRegex);
				
		//get the string and the regex
		matcher = pattern.matcher(oldStr);
		
		Nova sqlNova = new Nova(SQL_STRUCT_NOVA);
		
		sqlNova = execMigration(oldStr, matcher, sqlNova);
				
		assert (sqlNova != null) : "sqlNova is null!";		
		
		return sqlNova;
	} //migrateText
	
	
	
	/**
	 * Split the parameter substitutions from a CGI, command-line or SQL type end into their
	 * respective Nova objects, returning the top-levl Nova object based on what parameters,
	 * conversions and text have been found.
	 * 
	 * @param oldStr a <code>String</code> containing {%}-constructed strings within it.
	 * @param matcher a <code>Matcher</code> used to get the matches for a string.
	 * @param nova a <code>Nova</code> giving the top-level Nova object.
	 * @return a <code>Nova</code> containing the Nova-constructed representation of the 
	 * string.
	 */
	private Nova execMigration(String oldStr, Matcher matcher, Nova nova)
	{
		Nova paramNova;
		String textStr;
		int textStart = 0;
		int textEnd = -1;
		
		//now get the variable names
		while (matcher.find())
		{
			textEnd = matcher.start();

			// Text between two matches becomes a text Nova. When two parameters are adjacent, no
			// empty text Nova is added between them.
			if (textEnd > textStart)
			{
				//we've got some text between the start of this loop and the variable, so add that text
				//onto the tree as "structure" elements
				textStr = oldStr.substring(textStart, textEnd);
				nova.addNova(createTextNova(textStr));
			}
			
			// Text after the last match is picked up below. Children are added in order, so the
			// order of text and parameter Novas follows the source string.
			textStart = matcher.end();
			
			//now add the variable as a "structure" label
			paramNova = createParamNova(matcher.group());
			nova.addNova(paramNova);
		} //while - there are more parameters to process

		//check for text remaining between the end of the last parameter and the end of the string
		if (textStart < oldStr.length())
		{
			textStr = oldStr.substring(textStart, oldStr.length());
			nova.addNova(createTextNova(textStr));
		}
				
		assert (nova != null) : "nova is null!";		
		
		return nova;
	} //execMigration
					

	
	/**
	 * Creates a text i.e. base text Nova object and set the data to be the supplied string.
	 * 
	 * @param textStr a <code>String</code> giving the text to use.
	 * @return a <code>Nova</code> giving the constructed text Nova object.
	 */
	private Nova createTextNova(String textStr)
	{
		Nova textNova = new Nova(TEXT_NOVA);
		
		textNova.setProperty(TEXT_DATA_PROP, textStr);
		
		assert (textNova != null) : "textNova is null!";
		
		return textNova;
	} //createTextNova
	
	
	/**
	 * Creates a nova object representing a variable, and sets that variable name.
	 * 
	 * @param varName a <code>String</code> giving the name of the variable to use.
	 * @return a <code>Nova</code> giving the constructed variable Nova object.
	 */
	private Nova createVarNova(String varName)
	{
		Nova varNova = new Nova(VAR_NOVA);
		
		varNova.setProperty(VAR_NAME_PROP, varName);
		
		assert (varNova != null) : "varNova is null!";
		
		return varNova;
	} //createVarNova
	
	
	/**
	 * Creates a nova object representing a field, and sets the field name, whether it is a list of
	 * values or a single value, and whether is requires conversion.
	 * 
	 * @param fieldName a <code>String</code> giving the name of the variable to use.
	 * @param isList a <code>boolean</code> giving whether the field represents a list of
	 * values or a single value.
	 * @param hasConv a <code>boolean</code> giving whether the field requires conversion.
	 * @return a <code>Nova</code> giving the constructed field Nova object.
	 */
	private Nova createFieldNova(String fieldName, boolean isList, boolean hasConv)
	{
		Nova fieldNova = new Nova(FIELD_NOVA);
		
		fieldNova.setProperty(FIELD_NAME_PROP, fieldName);
		fieldNova.setProperty(FIELD_CONVERT_PROP, Boolean.toString(hasConv));
		fieldNova.setProperty(FIELD_LIST_PROP, Boolean.toString(isList));
		
		assert (fieldNova != null) : "fieldNova is null!";
		
		return fieldNova;
	} //createFieldNova
	
	
	/**
	 * Creates a nova object representing a prompt parameter, sets the name and indicates whether
	 * the label or value should be inserted into the string.
	 * 
	 * @param promptName a <code>String</code> giving the name of the prompt parameter to use.
	 * @param hasConv a <code>boolean</code> giving whether the prompt uses a conversion.
	 * @return a <code>Nova</code> giving the constructed prompt Nova parameter object.
	 */
	private Nova createPromptNova(String promptName, boolean hasConv)
	{
		Nova promptNova = new Nova(PROMPT_NOVA);
		
		promptNova.setProperty(PROMPT_NAME_PROP, promptName);
		
		//according to whether the value needs to be converted, insert the value or the label
		String insertVal = (hasConv) ? PROMPT_INSERT_LABEL_VAL : PROMPT_INSERT_VALUE_VAL;
		promptNova.setProperty(PROMPT_INSERT_PROP, insertVal);
		
		assert (promptNova != null) : "promptNova is null!";			
		
		return promptNova;
	} //createPromptNova
	
	
	/**
	 * Takes the parameter substitution string and splits it up to work out contituent parts of
	 * it.  The parts of the parameter substitution are regularily split.
	 * 
	 * E.g. Strings might take the form:
	 * {CONVERSION(@fieldName)}. pull out @ => variable, fieldName. 
	 * {CONVERSION($prompt.promptName)}. pull out $prompt. => prompts, promptName.
	 * {$prompt.promptName}, pull out $prompt. => prompts, promptName.
	 * {%date}, pull out % => system paramter, conversion type.
	 * {@fieldName}, pull out @ => field, fieldName.
	 * Etc.
	 * 
	 * @param param a <code>String</code> giving the substitution string that is to be broken up.
	 * @return a <code>Nova</code> giving the processed data as a Nova object.
	 */
	private Nova createParamNova(String param)
	{
		assert (param != null) : "param is null!";
		
		Nova paramNova = null;
		Matcher matcher;
		Pattern pattern;
		String paramName;
		String paramType;
		boolean conversion = false;

		assert (_paramRegex != null) : "_paramRegex has not been set!";
		pattern = Pattern.compile(_paramRegex);
		matcher = pattern.matcher(param);		
		
		//...but there should only be one entry
		while (matcher.find())
		{
			//set the parameter
			paramType = matcher.group(REGEX_PARAM_TYPE);
			paramName = matcher.group(REGEX_PARAM_NAME);
			
			//if we have the conversion command, then we want the next
			if (matcher.group(REGEX_CONVERSION) != null)
			{
				conversion = true;
				paramType = matcher.group(REGEX_CONV_PARAM_TYPE);
				paramName = matcher.group(REGEX_CONV_PARAM_NAME);					
			}
						
			// The type "%" gives a variable Nova and never uses conversion. Names may contain
			// dots, for example "%a.b".
			if ("%".equals(paramType))
			{
				//variable
				paramNova = createVarNova(paramName);
				assert (paramNova != null) : "paramNova is null!";
			}
			else if ("@".equals(paramType))
			{
				//field
				paramNova = createFieldNova(paramName, false, conversion);
				assert (paramNova != null) : "paramNova is null!";				
			}
			else if ("$prompt.".equals(paramType))
			{
				//prompt
				paramNova = createPromptNova(paramName, conversion);
				assert (paramNova != null) : "paramNova is null!";
			}
			else if ("$selected_rows.".equals(paramType))
			{
				//field list
				paramNova = createFieldNova(paramName, true, conversion);
				assert (paramNova != null) : "paramNova is null!";				
			}
		} //while - matcher.find()

		//at least one nova object should have been created
		assert (paramNova != null) : "paramNova is null - _paramRegex did not match!";
		
		return paramNova;
	} //createParamNova
	


	
	public void migrate(ToolDescription tool) throws Exception
	{
		Utility.monitor(0, "Migrating tool " + tool.getName() + " ...");

		int toolType = tool.getToolType();

		//0 = SQL tool, 2 = CGI tool, 4 = command line tool
		switch (toolType)
		{
			case 0 :
				migrateSQLTool(tool);
				break;
			case 2 :
				migrateCGITool(tool);
				break;
			case 4 :
				migrateCommandTool(tool);
				break;
			default :
				Utility.monitor(0, "Unrecognised tool type " + tool.getName());
				break;
		} //switch

		Utility.monitor(0, tool.getName() + " tool migrated.");
	} //migrate


	/**
	 * Performs the migration for an SQL tool.
	 * 
	 * @param toolToMigrate a <code>ToolDescription</code> containing the old CSS tool.
	 * @throws Exception if there were any problems during the migration of the tool.
	 */
	public void migrateSQLTool(ToolDescription toolToMigrate)
		throws Exception
	{						
		Utility.monitor(0, "Migrating SQL tool " + toolToMigrate.getName());
				
		//create the base tool structure
		Nova newTool = generateBaseToolNova(toolToMigrate);

		//get the information about the sql part of the tool
		ToolDescriptionComponent sqlDescription = toolToMigrate.getSqlComponent();

		//construct the sql nova
		Nova sqlNova = new Nova(SQL);
		sqlNova.setProperty(FOR_EACH, Boolean.toString(sqlDescription.getForEach()));
		
		//if the url string holds the old handler url or is missing, place the new
		//handler url in instead, otherwise use the parsed url
		String handlerUrl = sqlDescription.getUrl();
		// The new handler URL replaces both the old handler placeholder and a missing URL. Any
		// other URL is kept as it is.
		if ((OLD_SQL_HANDLER_URL.equals(handlerUrl)) || (handlerUrl == null))
		{
			handlerUrl = NEW_SQL_HANDLER_URL;
		}
		sqlNova.setProperty("url", handlerUrl);
		
		//now process the sql query and add it into the sql Nova
		Nova structureNova = new Nova(SQL_STRUCT_NOVA);		
		// The Nova created just above is replaced by the one that migrateText returns.
		structureNova = migrateText(sqlDescription.getText());				
		sqlNova.addNova(structureNova);
		
		//add the sql component into the tool
		newTool.addNova(sqlNova);

		//put the journal string in if we have one
		ToolDescriptionComponent journalDescription = toolToMigrate.getJournalComponent();
		if (journalDescription != null)
		{
			Nova journalNova = new Nova(JOURNAL);
			journalNova.setProperty(FOR_EACH, Boolean.toString(journalDescription.getForEach()));
			
			//always set it to this URL
			journalNova.setProperty("url", NEW_SQL_HANDLER_URL);
		
			//build the structure of the journal string

			structureNova = new Nova(SQL_STRUCT_NOVA);
			structureNova = migrateText(journalDescription.getText());			
			
			journalNova.addNova(structureNova);				
		
			newTool.addNova(journalNova);
		}
			
		
		//go through the prompts
		for (int i=0; i<toolToMigrate.getPromptCount(); i++)
		{
			Nova prompt = toolToMigrate.getPromptAt(i);
			prompt.setProperty("type", "DynamicChoice");
			// All migrated prompts go to the store separately. They are not attached to the tool
			// Nova.
			ServerPromptStoreManagerIfc psm = ServerPromptStoreManager.getInstance();

			//this must be an "easy" select
			Nova promptSql = prompt.getNovaAt(0);

			if (promptSql != null)
			{	
				prompt.removeNovaAt(0); //remove the sql nova (it has been taken out of the parent nova tree)				
				//Construct a parameters nova and add it to the prompt
				Nova paramNova = new Nova("parameters");
				paramNova.setProperty("label", DEP_DEFAULT_LABEL);
				paramNova.setProperty("order", DEP_DEFAULT_ORDER);
				paramNova.setProperty("localized", Boolean.toString(false));
				paramNova.setProperty("sqlCommand", promptSql.getProperty("text"));

				prompt.addNova(paramNova);
			}
			
			NCWPrompt prompt1 = new NCWPrompt(prompt);
			
			psm.addPrompt(prompt1);
			
		} //for - prompts				
		


		//add the tool to the tool store
		ServerToolStoreManager tsm = ServerToolStoreManager.getInstance();
		
		tsm.addTool(new NCWTool(newTool));
				
	} //migrateSQLTool


	/**
	 * Constructs the base, common parameter of a tool, namely the name and the 
	 * acls of the tool.  Constructs the top-level Nova object to which anything
	 * else can be added.
	 * 
	 * @param toolToMigrate a <code>ToolDescription</code> containing the old 
	 * tool data.
	 * @return a <code>Nova</code> giving the base Nova object of the tool which
	 * can be added to.
	 */
	protected Nova generateBaseToolNova(ToolDescription toolToMigrate)
	{		
		Nova baseNova = new Nova("tool");
		//set the name up
		baseNova.setProperty("name", toolToMigrate.getName());

		//acls
		baseNova.setProperty(ACL, toolToMigrate.getAclsString());
		
		return baseNova;
	} //generateBaseToolNova

	
	/**
	 * Performs the migration for an CGI tool.
	 * 
	 * @param toolToMigrate a <code>ToolDescription</code> containing the old CSS tool.
	 * @throws Exception if there were any problems during the migration of the tool.
	 */
	public void migrateCGITool(ToolDescription toolToMigrate)
		throws Exception
	{
		Utility.monitor(0, "Migrating CGI tool " + toolToMigrate.getName());
		
		//create the base tool structure
		Nova newTool = generateBaseToolNova(toolToMigrate);

		ToolDescriptionComponent cgiDescription = toolToMigrate.getCGIComponent();
		
		Nova cgiUrlNova = new Nova(CGI_URL);
		cgiUrlNova.setProperty(TARGET, cgiDescription.getTarget());
		cgiUrlNova.setProperty(METHOD, toolToMigrate.getMethodString());
		
		cgiUrlNova.setProperty(WINDOW_FOR_EACH, Boolean.toString(cgiDescription.getWindowForEach()));
		cgiUrlNova.setProperty(FOR_EACH, Boolean.toString(cgiDescription.getForEach()));

		//the migrateTextNUrl method returns an array of two Nova objects - the first of which represents
		//the base url and the second of which represents the query that should follow it
		Nova[] urlTextNovas = migrateTextNUrl(cgiDescription.getText(), cgiDescription.getUrl());
		// These are added in array order, with the URL first and then the query.
		for (int i=0; i<urlTextNovas.length; i++)
		{
			cgiUrlNova.addNova(urlTextNovas[i]);
		}
		
		
		//add the Nova tool branch back into the tool
		newTool.addNova(cgiUrlNova);
		
		//and add the ncc tool to the tool store
		ServerToolStoreManager.getInstance().addTool(new NCWTool(newTool));		
	} //migrateCGITool
	
	/**
	 * Performs the migration for an command line tool.
	 * 
	 * @param toolToMigrate a <code>ToolDescription</code> containing the old CSS tool.
	 * @throws Exception if there were any problems during the migration of the tool.
	 */
	public void migrateCommandTool(ToolDescription toolToMigrate)
		throws Exception
	{
		Utility.monitor(0, "Migrating Command Line tool " + toolToMigrate.getName());
		
		//create the base tool structure
		Nova newTool = generateBaseToolNova(toolToMigrate);										

		Nova cmdLineNova = new Nova(CMD_LINE);
		ToolDescriptionComponent[] commandDescriptions = toolToMigrate.getCommandComponents();
		for (int i=0; i<commandDescriptions.length; i++)
		{
			ToolDescriptionComponent commandDescription = commandDescriptions[i];

			//construct separate Nova objects for each of these command tools
			Nova commandNova = new Nova(COMMAND);
			
			commandNova.setProperty(WINDOW_FOR_EACH, Boolean.toString(commandDescription.getWindowForEach()));
			commandNova.setProperty(FOR_EACH, Boolean.toString(commandDescription.getForEach()));

			//set platform
			commandNova.setProperty(PLATFORM, commandDescription.getPlatform());

			//set enabled
			commandNova.setProperty(ENABLED, Boolean.toString(commandDescription.getEnabled()));
			
			// The command is added before its path child is attached, so the path is added through
			// the same reference.
			cmdLineNova.addNova(commandNova);

			//add the path in here
			Nova pathNova = migratePath(commandDescription.getPath());		

			commandNova.addNova(pathNova);			
		}
		
		//add the cmdline to the newTool Nova
		newTool.addNova(cmdLineNova);
		
		//add the ncc tool to the tool store
		ServerToolStoreManager.getInstance().addTool(new NCWTool(newTool));
	} //migrateCommandTool		
}
