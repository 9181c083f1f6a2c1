package com.velvedex.wave.servlets;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that runs a configured CGI program for the request path and relays its output, either as
 * raw bytes or as text that may be a smart page.
 */
public class CGIServlet extends Inserter
{
	protected static CGIManager _cgiManager = CGIManager.getInstance();
	
	private static final String NCHOME = "nchome";
	private static final String CATALINA_BASE = "catalina.base";
	private static final String DEFAULT_HOME_UNIX = "/opt/netcool";
	private static final String DEFAULT_HOME_WIN  = "C:\\Program Files\\Velvedex\\Netcool";
	private static final String EXPIRES           = "expires";
	private static final String DOMAIN            = "domain";
	private static final String PATH              = "path";
	private static final String SECURE            = "secure";
	private static final String COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss zzz";

	private static SimpleDateFormat _formatter;

	public void init( ServletConfig config ) throws ServletException
	{
		super.init(config);
		// The formatter is shared by all requests through a static field, so it must be set before
		// any cookie with an expires value is parsed.
		_formatter = new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.US );
	}


	/**
	 * Service method.  This is used to route the request 
	 */
	public void service( HttpServletRequest req, 
		HttpServletResponse res ) throws ServletException,IOException
	{
		CgiInvokation invoke = null;
		String base = null;
		HttpSession session = null;
		String userName = null;

		// Make sure the session is correctly and we have not timed out.  This
		// determines whether the user is logged in or not. In many ways it can
		// be viewed as a security hook.  
		if ( !this.validateSession(req,res ) )
			return;

		this.setNoCache( res );

		userName = this.getUserName( req, res );
			
			base = req.getPathInfo();

			// The access code decides the outcome: 0 runs the CGI, 1 answers forbidden, 2 and any
			// other value answer not found.
			invoke = _cgiManager.allow( userName, base );

			// use the accessType property to work out what was returned from the 
			// allow phase.
			switch ( invoke.getAccess() )
			{
				// Yes it is allowed.
				case 0 : 
				{
					try
					{
						// Go and execute it.
						runCgi( invoke, req, res );
					}
					catch(IOException IOEx)
					{
						String message = IOEx.getMessage();
						LogFile.println("Error invoking CGI. - " +
							(message==null?"":message));
						// A failure while running the CGI is reported to the user as a missing
						// file, not as a server error.
						this.fileNotFound( req, res );
					}
				}
					break;

				// no - they are not allowed.
				case 1 : 
					res.setStatus( res.SC_FORBIDDEN );
					break;

				// no - report it as not found.
				case 2 : 
					res.setStatus( res.SC_NOT_FOUND );
					this.fileNotFound( req, res );
					break;


				default :
					this.fileNotFound( req, res );
					res.setStatus( res.SC_NOT_FOUND );
					break;
			}
	}
	
	
	protected void runCgi( CgiInvokation invoke, 
					HttpServletRequest req, HttpServletResponse res ) 
		throws IOException,ServletException
	{		
		String fullPath  = invoke.getFullPath();
		// The environment is built from the request before the process starts, because the CGI
		// reads every request value only through these variables.
		String[] enviroment = getCgiEnvironment(req,res);
	
		dumpEnvironment(enviroment);

		// The manager may rewrite the configured path into the command line that is passed to
		// exec.
		fullPath = _cgiManager.formatCGICommand(fullPath);
		
		try{
			Process process = 
				Runtime.getRuntime().exec(fullPath, enviroment );
			drainErrorStream(process);
		
			try
			{
				int numOfBytesRead = -1;
				// Holds if the information we are reading is binary Data.
				boolean binaryData=false;
				// Holds the line read in from the buffered reader.
				String line=null;
				// Stream that will read from the CGI process stream.
				InputStream cgiStream=null;
				
				// Read only the HTTP headers printed at the top of the output
				// coming from the CGI process.
				InputStream headerStream = new StripOffHTTPHeaderInputStream(process.getInputStream());
	
				// Mark the process stream so that the non binary case can reset
				// to the start of the output.
				process.getInputStream().mark(0);
				
				//Use a reader so that we can determine the content type of the CGI output.
				BufferedReader headerReader=new BufferedReader(new InputStreamReader(headerStream));
				
				   // Reading stops at the first empty line or at end of stream; the header stream
				   // ends on its own at the blank line as well.
				   while ( ( line=headerReader.readLine() )!=null && !("".equals(line)) )
				   {
						  if ( line.indexOf(":")>=0 )
						  {
							 // Only the first colon splits the line, so a value that holds colons,
							 // such as a URL, stays whole.
							 String headerType=line.substring(0,line.indexOf(":")).trim();
							 String headerValue=line.substring(line.indexOf(":")+1).trim();
							 // Now add these headers to the response, since they should be set in a binary 
							 // output case.
							 res.addHeader(headerType,headerValue);
							 
							 // A Content-Type that is not text means the output is binary.
							 if ( headerType.toLowerCase().equals("content-type") && 
								  !headerValue.toLowerCase().startsWith("text") )
							 {
								 // Set up the response to send the correct back.
								 binaryData=true;
								 res.setContentType(headerValue);
								 res.setHeader("Cache-Control", "public" ); // HTTP 1.1
							 }
						  }
						  else
							LogFile.println("The header contains a corrupt line");            
				   }
				
				if ( !binaryData )
				{
					 // Text output is read again from the start, so that the headers can be parsed
					 // a second time and the body checked for the smart page marker.
					 processNonBinaryData(req, res, process, invoke, fullPath, enviroment);
				}
				else
				{
				   // Use this to send binary data to the browser.
				   byte[] buffer=new byte[4096];
				   // Output stream pipes the results to the browser.
				   OutputStream out=res.getOutputStream();
				   // In binary mode the headers are already consumed, so the bytes copied from
				   // here on are the body only.
				   cgiStream = process.getInputStream();
					while ( ( numOfBytesRead=cgiStream.read(buffer) ) != -1 )
					{
						// Send the data to the browser.
						out.write(buffer,0,numOfBytesRead);    
					}
					cgiStream.close();
				}  
								 
			}
	
			catch ( IOException e )
			{       
				Utility.printStackTrace( e );
				return;
			}
	
			finally
			{
				// The process is destroyed on every path, including a failure, so no child process
				// outlives the request.
				process.destroy();
			}
	
		}
		
		catch (Exception e)
		{
			Utility.printStackTrace(e);
			
			// getPathInfo may be null, and then the message ends in the text "null".
			String msg = req.getServletPath()+req.getPathInfo(); 
			
			LogFile.println("Failed to execute CGI \""+msg+"\". "+
							"Check that the file exists and is executable.");
			// Send back to the Not Found page.
			req.setAttribute("cgimsg", msg);
			// A failure to start the process, or any other exception not caught above, is sent to
			// the CGI error page, with the path in the "cgimsg" attribute.
			getServletContext().
				getRequestDispatcher("/public/cgi_post_error.jsp").forward(req, res);			
		}
		
	}
	
	

	/** 
	 * Process all of the data that will be sent back to the browser and determine if this 
	 * is smart data that should be inserted into a user template.
	 */
	private void processNonBinaryData(HttpServletRequest req, HttpServletResponse res, Process process, 
										CgiInvokation invoke, String fullPath, String[] enviroment ) throws IOException
	{
		String string = null;
		
		// If the input stream does not support marks then the process
		// concerned is destroyed and a new one started, so that the output
		// can be read again from the start.
		if ( process.getInputStream().markSupported() )
		{
			// return to the marker set before we read the HTTP HEADERS
			process.getInputStream().reset();
		}
		else
		{
		   // Destroy the old process and start a new one.
			process.destroy();
			process = Runtime.getRuntime().exec( fullPath, enviroment );
			drainErrorStream(process);
		}
	
		InputStreamReader inputStreamReader = 
			new InputStreamReader(process.getInputStream());			
			
		LineNumberReader lineReader = 
			new LineNumberReader(inputStreamReader);
	
		try
		{				
			// Each header name maps to an array of values, so headers that repeat, such as
			// Set-Cookie, keep every value.
			Hashtable httpHeaders = getHTTPHeaders(lineReader);
			String[] valueArray = null;
			// Collect all of the HTTP headers from the output and add them to the 
			// response.  This data will be sent back to the browser.
			Enumeration headers = httpHeaders.keys();

			while ( headers.hasMoreElements() )
			{
				String name = headers.nextElement().toString();						 
				valueArray = (String[])(String[])httpHeaders.get(name);
				
				String cookieHeaders = "";

				// Go through the array of values that match this key
				// and add them to the response header.
				for(int i = 0; i < valueArray.length;i++)
				{
					String value = valueArray[i];

					// Each Set-Cookie value becomes a separate servlet cookie instead of a raw
					// header.
					if ( name.equalsIgnoreCase("Set-Cookie") )
					{
						cookieHeaders += ": " + value;
						javax.servlet.http.Cookie cookie = buildCookie(value);
						res.addCookie(cookie);
						continue;
					}
					// The Status header in the CGI output sets the status of
					// the response; values that are not numbers are ignored.
					else if (name.equalsIgnoreCase("Status"))
					{
						try
						{
							// The Status value starts with the number; a reason phrase after it,
							// as in "404 Not Found", is ignored.
							res.setStatus(new Integer(value.trim().split("\\s+")[0]));
						}
						catch(NumberFormatException NFE)
						{
						}
						continue;											
					}				
					else
					{
						// setHeader replaces the value, so when a name other than Set-Cookie or
						// Status repeats, only its last value is sent.
						res.setHeader(name,value);
					}
				}
			}

			PrintWriter out = res.getWriter();
				
			if ( invoke.useSmartPage()  &&
				isSmartPage(lineReader) )
			{
				// Smart pages are passed through the inserter only when this CGI is configured for
				// smart page commands.
				serveInserterPage(req, res, lineReader, out);
			}

			// This is for the non smart pages in this case the pages will be delivered
			// in raw form
			else
			{
				while ( (string = lineReader.readLine()) != null)
				{
					// write the output to the client 
					out.println(string);
					// Each line is flushed as it is written, so the client receives the output as
					// the CGI produces it.
					out.flush();
				}

			}
			out.close();
		}

	
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ServletException e)
		{
			e.printStackTrace();
		}

	}


	/**
	 *  Checks to see if the file contents are in smart page form.
	 */
	private boolean isSmartPage( LineNumberReader lineReader) throws IOException
	{
		// Set the marker of the buffer so that after reading the first line
		// the output can be reset and sent to the client as it was taken in.
		lineReader.mark(1024);
		
		// read the first line
		String smartPageIndicator = lineReader.readLine();

		// reset the file back to its marker position.
		lineReader.reset();
						

		// check to see if we have an indicator that its a smart page.
		if ( smartPageIndicator != null &&
			smartPageIndicator.toUpperCase().indexOf("<!-- ENABLE:SMARTPAGE -->") != -1 )
		{
			// The marker must be on the first body line; the match ignores case.
			return true;
		}
		return false;
	}


	/**
	 * Gets the CGI enviroment that will be needed
	 */
	private String[] getCgiEnvironment( HttpServletRequest req, HttpServletResponse res ) throws IOException
	{
		// The user name is passed to the CGI as WEBTOP_USER.
		String userName = null;
		
		try
		{
			// A failure to get the user name is logged, and the value then reaches the CGI as the
			// text "null".
			userName = this.getUserName( req, res );
		}
		
		catch(ServletException se)
		{
			LogFile.println(se.getMessage());
		}
		
		// Take the home directory from the system properties, failing that
		// fall back to the default install location.
		
		String ncHome = System.getProperty(NCHOME);
		// The nchome property comes first; after it, the parent of catalina.base; after that, a
		// fixed path chosen by the operating system.
		if(ncHome == null)
		{
			ncHome = System.getProperty(CATALINA_BASE);
			if(ncHome == null)
			{
				if(System.getProperty("os.name").indexOf("Windows") != -1)
					ncHome = DEFAULT_HOME_WIN;
				else
					ncHome = DEFAULT_HOME_UNIX;
			}
			else
				ncHome = ncHome + "/..";

			LogFile.println(( "CGIServlet.getEnvironment(): NCHOME not defined, using " + ncHome));
		}
	
		// list of cgi environment variables
		String[] environment = {
			"AUTH_TYPE=" + req.getAuthType(),
			"CONTENT_LENGTH=" + req.getContentLength(), // int     
			"CONTENT_TYPE=" + req.getContentType(),
			"GATEWAY_INTERFACE=CGI/1.1",
			"HTTP_ACCEPT=" + req.getHeader( "Accept" ),
			"HTTP_ACCEPT_CHARSET=" + req.getHeader( "Accept-Charset" ),
			"HTTP_ACCEPT_ENCODING=" + req.getHeader( "Accept-Encoding" ),
			"HTTP_ACCEPT_LANGUAGE=" + req.getHeader( "Accept-Language" ),
			"HTTP_FORWARDED=" + req.getHeader( "Forwarded" ),
			"HTTP_HOST=" + req.getHeader( "Host" ),
			"HTTP_PROXY_AUTHORIZATION=" + req.getHeader( "Proxy-authorization" ),
			"HTTP_USER_AGENT=" + req.getHeader( "User-Agent" ),
			"PATH_INFO=" + req.getPathInfo(),
			"PATH_TRANSLATED=" + req.getPathTranslated(),
			"QUERY_STRING=" + getQueryString(req),
			"REMOTE_ADDR=" + req.getRemoteAddr(),
			"REMOTE_HOST=" + req.getRemoteHost(),
			"REMOTE_USER=" + req.getRemoteUser(),
			"REQUEST_METHOD=" + req.getMethod(),
			"SCRIPT_NAME=" + req.getRequestURI(),
			"SERVER_NAME=" + req.getServerName(),
			"SERVER_PORT=" + req.getServerPort(),  // int
			"SERVER_PROTOCOL=" + req.getProtocol(),
			"SERVER_SOFTWARE=" + getServletContext().getServerInfo(),
			"HTTP_COOKIE=" + createHTTPCookieString(req),
			"WEBTOP_USER=" + userName,
			"NCHOME=" + ncHome			
			};
		
		// Extra variables from the manager are added after the standard ones.
		String[] additionalEnviromentVaribles =
				_cgiManager.getEnviromentVariables();
		
		if(additionalEnviromentVaribles.length > 0)
		{
			ArrayList totalEnviromentVariblesList = new ArrayList();
			for(int i = 0;i < environment.length;i ++)
				totalEnviromentVariblesList.add(environment[i]);
			
			for(int i = 0;i < additionalEnviromentVaribles.length;i ++)
				totalEnviromentVariblesList.add(additionalEnviromentVaribles[i]);
			
			String[] totalEnviromentVaribles =
				new String[totalEnviromentVariblesList.size()];
			
			for(int i = 0;i < totalEnviromentVariblesList.size();i ++)
				totalEnviromentVaribles[i] = 
					(String)totalEnviromentVariblesList.get(i);
			
			return totalEnviromentVaribles;
		}
		
		return environment;
	}


	/**
	 * Returns the HTTP header from the list of keys and values.  It a key is repeated like 
	 * is allowed with request headers then the values hashtable will hold both values for the 
	 * key in a string array. It is up to the client to find out if this value has been seen
	 * before.
	 */
	private Hashtable getHTTPHeaders(LineNumberReader lineReader) throws IOException 
	{
		Hashtable keyMap = new Hashtable();
		
		String header = "";
		// The line count restarts so that it counts from the start of the CGI output.
		lineReader.setLineNumber(0);
		
		while((header = lineReader.readLine()) != null)
		{											
			// check to see if the line is blank then it is the end of the 
			// header.
			if(header.trim().length() == 0)
				break;
			
			// Character 58 is ':'. A header line with no colon gives -1 here, and the substring
			// then throws StringIndexOutOfBoundsException.
			int indexOfColon = header.indexOf(58);
			String key = header.substring(0,indexOfColon);							
			String value = header.substring(indexOfColon+1).trim();					

			// check to see if key has been used - If the Key has been seen
			// then add the new value to the str array, if it not there then just
			// add the value as a key.
			if ( keyMap.containsKey(key) )
			{
				String [] oldArray = (String []) keyMap.get(key);
				// Create a new array of the correct size for the number of values 
				// associated with the key
				String [] newArray = new String[oldArray.length+1];
				int i;
				for (i=0;i < oldArray.length; i ++)
					newArray[i]=oldArray[i];
				newArray[i]=value;
				// The key is put back with the enlarged array, so the values keep the order in
				// which they appeared.
				keyMap.remove(key);
				keyMap.put(key,newArray);
			}
			else
			{
				String [] valueArray = {value};
				keyMap.put(key,valueArray);
			}
		}	
		return keyMap;
	}
	
	/**
	 * Returns the query string for the request, this is needed because we
	 * cannot really trust the value req.getQueryString() if we are posting.
	 */	
	private String getQueryString(HttpServletRequest req)
	{
		// Only GET passes the raw query string; for other methods the string is rebuilt from the
		// parsed parameters.
		if(req.getMethod().equalsIgnoreCase("GET"))
		{
			return req.getQueryString();
		}
		else
		{
			StringBuffer sB = new StringBuffer();
			String enc = req.getCharacterEncoding();
			if(enc == null)
				enc = "ISO-8859-1";
			Enumeration e = req.getParameterNames();
			
			while(e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				String[] values = req.getParameterValues(name);
				
				for(int i = 0; i < values.length;i ++)
				{
					// Names and values are encoded again before they are joined;
					// for example, a=1 and b=2 give "a=1&b=2".
					sB.append(encodeQueryPart(name, enc)).append("=").append(encodeQueryPart(values[i], enc)).append("&");
				}
			}
			String queryString = sB.toString();
			
			// When there are no parameters the result is null rather than an empty string.
			if(queryString.length() == 0)
				return null;
				
			if(queryString.endsWith("&"))
				 queryString = queryString.substring(0,queryString.length()-1);
				 
			return queryString;
		}
	}
	
	/**
	 * Takes as a string that has come from the CGI and converts it to a valid 
	 * cookie (Servlet version).
	 */
	private javax.servlet.http.Cookie buildCookie(String cookieAsString)
	{
		StringTokenizer mainTokenizer = new StringTokenizer(cookieAsString,";");
		int indexOfEqual;
		
		if(mainTokenizer.hasMoreTokens())
		{
			String cookieString = mainTokenizer.nextToken();
			
			indexOfEqual = cookieString.indexOf('=');
			// A first token with no '=' makes indexOf return -1, and substring then throws
			// StringIndexOutOfBoundsException.
			String cookieKey = cookieString.substring(0,indexOfEqual).trim();
			String cookieValue = cookieString.substring(indexOfEqual+1).trim();
			
			// Just create the cookie as we will probably need it for the rest of
			// the method.
			javax.servlet.http.Cookie cookie =
				new javax.servlet.http.Cookie(cookieKey, cookieValue);
			boolean secureCaseHandled = false;
			
			int counter = 0;
			while(mainTokenizer.hasMoreTokens())
			{
				String cookieParameter = mainTokenizer.nextToken();
				
				// Certain cookie parameters are not in key value pairs and 
				// we need to handle these. 
				
				// Secure
				if(!secureCaseHandled && 
				    cookieParameter.trim().equalsIgnoreCase(SECURE))
				{
					cookie.setSecure(true);
					secureCaseHandled = true; 
					continue;
				}
				
				// Here we are building a generic case in the hope that if other 
				// cases are found then we only need to add them here.
				indexOfEqual = cookieParameter.indexOf('=');
				if(indexOfEqual < 0)
					continue;
				String cookieParameterKey   = 
					cookieParameter.substring(0,indexOfEqual).trim();
				String cookieParameterValue = 
					cookieParameter.substring(indexOfEqual+1).trim();
				
				// Expires
				// The value is expected in the form
				// Thu, 27-Feb-2003 12:25:10 GMT
				if(cookieParameterKey.equalsIgnoreCase(EXPIRES))
				{
					ParsePosition position = new ParsePosition(0);
					// Parsing uses the pattern "EEE, dd-MMM-yyyy HH:mm:ss zzz"; a value that does
					// not fit gives null and the max age is left unset.
					Date expireTime;
					synchronized(CGIServlet.class)
					{
						expireTime = _formatter.parse(cookieParameterValue,position );
					}
					
					if(expireTime == null)
					{
						LogFile.println("CGIServlet.buildCookie(): expiry time in cookie null - time not set.");							
						continue;
					}

					Date currentTime = new Date();
					// As the expire for cookies is measured in seconds from now we
					// need to do some calculations first vis.
					
					// This gives use the seconds to the moment.
					long whenToExpireInSeconds = 
						(expireTime.getTime() - currentTime.getTime()) / 1000;
					
					// Now get this value and set that with the cookie.
					cookie.setMaxAge(new Long(Math.max(0L, whenToExpireInSeconds)).intValue());
					continue;
				}
				
				// Domain
				if(cookieParameterKey.equalsIgnoreCase(DOMAIN))
				{
					cookie.setDomain(cookieParameterValue);
					continue;
				}
				
				// Path
				if(cookieParameterKey.equalsIgnoreCase(PATH))
				{
					cookie.setPath(cookieParameterValue);
					continue;
				}
			}
			
			return cookie;
		}
		return null;
	}
	
	/**
	 * Create a cookie string to store details of in the CGI environment variable.
	 * Cookies whose value is the session id are left out.
	 */
	private String createHTTPCookieString(HttpServletRequest req) 
	{
		javax.servlet.http.Cookie[] cookies = req.getCookies();
                boolean findValidCookie = false;

		// getCookies returns null when the request has no cookies.
		if (cookies == null || cookies.length <= 0)
		{
			return null;
		}
		
		// Get the session id from this session so we know which cookies to remove.
		HttpSession session = req.getSession(true);
		String sessionId = session.getId();
		
		StringBuffer cookiesString = new StringBuffer();

		for(int i= 0; i < cookies.length; i++)
		{
			// A cookie is left out when its value equals the session id, whatever its name.
			if(!cookies[i].getValue().equals(sessionId))
			{
                                if (!findValidCookie)
                                {
                                        cookiesString.append(cookies[i].getName()+"="+cookies[i].getValue());
                                        findValidCookie=true;
                                }
                                else
                                {
                                        // Cookies are joined with ';' and no space, for example
                                        // "a=1;b=2".
                                        cookiesString.append(";"+cookies[i].getName()+"="+cookies[i].getValue());
                                }
			}
		}
		
		// No cookies were added to the string 
		if(cookiesString.toString().trim().length() == 0)
			return null;

		return cookiesString.toString();
	}

	private static void drainErrorStream( final Process process )
	{
		Thread drainer = new Thread()
		{
			public void run()
			{
				try
				{
					InputStream err = process.getErrorStream();
					byte[] buffer = new byte[1024];
					while ( err.read(buffer) != -1 )
					{
					}
					err.close();
				}
				catch ( IOException e )
				{
				}
			}
		};
		drainer.setDaemon(true);
		drainer.start();
	}

	private static String encodeQueryPart( String text, String enc )
	{
		try
		{
			return URLEncoder.encode(text, enc);
		}
		catch ( UnsupportedEncodingException e )
		{
			return URLEncoder.encode(text);
		}
	}

	/** 
	 * Debugging method.
	 */
	private void dumpEnvironment( String[] environment )
	{
		if ( !Utility.debug() )
			return;
		else
			{
				int size = environment.length;
				for ( int i=0; i < size; i++ )
					{
						String entry = environment[i];
						// Credentials are not written to the log.
						if ( entry != null &&
							( entry.startsWith("HTTP_PROXY_AUTHORIZATION=") || entry.startsWith("HTTP_COOKIE=") ) )
							entry = entry.substring(0, entry.indexOf('=') + 1) + "****";
						Utility.debug(12, "CGIServlet:dumping environment: " 
									  + entry );
						
					}
			}
	}	
	
	
	/**
	 * Input stream that ends at the blank line closing the HTTP header
	 * printed out by a running CGI script.
	 */	
	public class StripOffHTTPHeaderInputStream extends InputStream
	{
		// The underlying stream the HTTP header is read from.
		private InputStream inputStream;

		// The various stages in the stripping off the HTTP header.
		// Starting position
		private static final int POSITION = 0;
		// This stage is when you have found the first CR.
		private static final int FIRST_CR = 1;
		// This stage is when you have found the first LF.
		private static final int FIRST_LF = 2;
		// This stage is when you have found the second CR.
		private static final int SECOND_CR= 3;
		// Finally this stage is the final stage in stripping off the HTTP
		private static final int STRIP_OFF_HTTP_HEADER_END= 4;

		// Hold the current position in the stripping off of the HTTP.
		// Header information. Set it to POSITION first.  Used to check if 
		// we have stopped stripping off the information or not.
		private int currentPos;

		/**
		 * Constructor for this input stream takes the inputstream that is initialised 
		 * as a buffered reader using the InputStreamReader so that we can readLine()
		 * until we found out whether the data is plain text or binary data.
		 */
		StripOffHTTPHeaderInputStream( InputStream inputStreamParam )
		{
			inputStream = inputStreamParam;
			currentPos = POSITION;

		}

		/**
		 * Reads the underlying stream and passes the data on until the end of
		 * the HTTP header is reached.
		 * The starting position is always POSITION; the stream ends as soon as
		 * a LF, CR, LF or a LF, LF combination ends the header.
		 */
		public int read() throws IOException
		{                
			if ( currentPos == STRIP_OFF_HTTP_HEADER_END )
			{
				// The end of the header has been reached.
				return -1;
			}
			else
			{
				// Read from the Input Stream provided in the previous stream
				// calls and then just return the result.
				int valueOfByte=inputStream.read();
				
				switch(valueOfByte)
				{
					case 10:
					{
						// Check which stage of stripping off the header
						// you are in currently.
						switch(currentPos)
						{
							case POSITION:
								currentPos=FIRST_LF;
								break;
							case FIRST_CR:
								currentPos=FIRST_LF;
								break;
							case SECOND_CR:
								currentPos=STRIP_OFF_HTTP_HEADER_END;
								break;
							case FIRST_LF:
								currentPos=STRIP_OFF_HTTP_HEADER_END;
								break;
						}// End of switch(currentPos)

						break;
					}// End of case 10:
					case 13:
					{
						// Again you need to see at which stage in the stripping of the
						// HTTP header you are currently at.
						switch(currentPos)
						{
							case POSITION:
								currentPos=FIRST_CR;
								break;
							case FIRST_LF:
								currentPos=SECOND_CR;
								break;
						}// End of switch(currentPos)

						break;
					}// End of case 13:
					default:
					{
						// Anything that is not part of a line ending starts the
						// process over.
						currentPos=POSITION;
						break;
					}
				}// End of switch(valueOfByte)

				// Every byte, line endings included, is passed to the caller unchanged; this
				// stream never removes anything.
				return valueOfByte;
			}// End of else

		}// End of public int read()

	}// End of class StripOffHTTPHeaderInputStream
	
}
