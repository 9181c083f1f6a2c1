/*
 * Receives XML-RPC calls over HTTP POST and authenticates the caller from the Authorization
 * header. The request body goes to the shared XML-RPC server only when login succeeds and the user
 * is in the Webtop admin user list. parseAuth decodes the header into user and password, and the
 * security facade supplies a LoginContext that is logged in before membership is checked. Refusals
 * are returned as a one-string XML-RPC methodResponse built by buildResponse and written by
 * sendRes. The server reference is set in init and cleared in destroy, so doPost relies on init
 * having run.
 */
package com.velvedex.wave.servlets.autoadmin;

import com.ibm.tivoli.nam.security.DCISecurityFactory;
import com.ibm.tivoli.nam.security.IDCISecurityFacade;
import com.ibm.tivoli.nam.security.exceptions.DCISecurityException;
import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.servlets.NCOServlet;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Vector;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.Base64;

public class XMLRPCHandler extends NCOServlet {

	/**
	 * Shared server instance from getInstance; null before init and after destroy.
	 */
	private AutoAdminXMLRPCServer xmlrpcServer = null;
	
	/**
	 * Sent alone when the Authorization header is absent, and reused as the first sentence of
	 * UNAUTHORISED.
	 */
	private static String NOAUTHORISATION = "Permission denied.";
	private static String UNAUTHORISED =
		NOAUTHORISATION 
		+ " User {0} must be member of Webtop Administrator role in order to execute WAAPI commands.";
	/**
	 * {0} is replaced with the user name by MessageFormat; sent when LoginContext.login throws
	 * LoginException.
	 */
	private static String AUTHENTICATION_FAILED =
			"Login failed for user {0}. Please check that you have entered the correct credentials.";
	private static String SHUTDOWN = "** Server is shut down! ";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		xmlrpcServer = AutoAdminXMLRPCServer.getInstance();
	}

	public void destroy() {
		xmlrpcServer = null;
	}

	/**
	 * A missing header, a failed login or a non-admin user each get a text/xml refusal; an admin
	 * gets the bytes returned by the server's execute.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		String auth = req.getHeader("Authorization");

		String user = "", password = "";
		// sendRes assigns the response stream to its own parameter, so this local stays null.
		OutputStream output = null;
		byte[] result = null;
		StringBuffer response = new StringBuffer();

		boolean shutdown = false;

		if (auth == null) {
			result = buildResponse(NOAUTHORISATION).getBytes();
			sendRes(res, output, result);
			LogFile.println("WAAPI: " + NOAUTHORISATION);
		} else {
			// Element 0 is the user and element 1 the password, split at the first colon of the
			// decoded header.
			Vector v = parseAuth(auth);
			user = (String) v.get(0);
			password = (String) v.get(1);
			
			IDCISecurityFacade dciSecurityFacade = DCISecurityFactory
					.getSecurityFacade();

			LoginContext loginContext = null;
			try
			{
				// A DCISecurityException here leaves loginContext null, so the whole block below
				// is skipped.
				loginContext = dciSecurityFacade.loginContext(user, password);
			}
			catch (DCISecurityException e)
			{
				Utility.printStackTrace(e);
			}
			
			if (loginContext != null)
			{
				boolean isNCWAdmin;
				try
				{
					// Membership is looked up only after login succeeds; a DCISecurityException
					// from that lookup counts as not admin rather than as a login failure.
					loginContext.login();
					isNCWAdmin = NCWUserManager.getWebtopAdminUsers()
							.contains(user);
				}
				catch (LoginException e)
				{
					LogFile
							.println("Error while trying to authenticate user for waapi request - "
									+ e.getMessage());
					
					Object[] args = new Object[] { user };
					String msg = MessageFormat.format(AUTHENTICATION_FAILED, args);
					result = buildResponse(msg).getBytes();
					sendRes(res, output, result);
					
					// Returning here skips the logout below.
					return;
				} catch (DCISecurityException e)
				{
					Utility.printStackTrace(e);
					isNCWAdmin = false;
				}

				// A non-null remote address and admin membership are both required; if either is
				// missing, the UNAUTHORISED reply is sent.
				if (req.getRemoteAddr() != null && isNCWAdmin)
				{
						// Debug is switched off on the server class before each execution.
						AutoAdminXMLRPCServer.setDebug(false);

						LogFile.println("Executing WAAPI commands for " + user
								+ " ...");
						InputStream is = req.getInputStream();
						// The raw POST body is handed to the XML-RPC server, and its result bytes
						// are sent unchanged.
						result = this.xmlrpcServer.execute(is);
						sendRes(res, output, result);
						LogFile.println("WAAPI commands for " + user + " executed.");
				} else
				{
					Object[] args = new Object[] { user };
					String msg = MessageFormat.format(UNAUTHORISED, args);

					result = buildResponse(msg).getBytes();
					sendRes(res, output, result);
					LogFile.println("WAAPI: " + msg);
				}
				
				// Runs after both the execute and the refusal branch; a logout failure is only
				// logged, because the reply has already been written.
				try
				{
					loginContext.logout();
				}
				catch(LoginException le)
				{
					LogFile.println("Error during user log out after finishing waapi request - " + le.getMessage());
				}
				
			}
		}
	}

	public String getServletInfo() {
		return "XMLRPCHandler XMLRPC requests";
	}

	/**
	 * Content length is set from result.length before writing, so result must be the complete
	 * reply; the stream is flushed but not closed here.
	 */
	private void sendRes(HttpServletResponse res, OutputStream output, byte[] result) throws IOException
	{
		res.setContentType("text/xml");
		res.setContentLength(result.length);
		output = res.getOutputStream();
		output.write(result);
		output.flush();
	}

	/**
	 * Splits at the first colon, so the password may contain colons: a decoded 'bob:a:b' gives
	 * user 'bob' and password 'a:b'. The bytes become a String with the platform default charset.
	 */
	private Vector parseAuth(String line) {

		// skip the "Basic " prefix of the header value
		byte[] c = Base64.decode(line.substring(6).toCharArray());
		String str = new String(c);

		int col = str.indexOf(":");
		Vector sb = new Vector();
		sb.add(str.substring(0, col));
		sb.add(str.substring(col + 1));
		return sb;
	}

	/**
	 * True only when UserBox.allowUser returns 2 and a remote address is present.
	 */
	private boolean validateAuth(
		String user,
		String password,
		String remoteAddress) {
		UserBox ub = UserBox.getInstance();
		return (
			((ub.allowUser(user, password) == 2)
				&& (remoteAddress != null)));
	}

	/**
	 * Puts the message in as the single string param of a methodResponse, with no fault element,
	 * so clients read a refusal as an ordinary result.
	 */
	private String buildResponse(String message) {

		String response =
			"<?xml version='1.0'?><methodResponse><params><param><value><string>"
				+ escapeXml(message)
				+ "</string></value>"
				+ "</param></params></methodResponse>";

		return response;
	}

	// the message may contain the user name taken from the request
	private static String escapeXml(String text) {
		// A null message passes through, and concatenation in buildResponse then inserts the text
		// 'null'.
		if (text == null) {
			return text;
		}
		StringBuffer escaped = new StringBuffer();
		// Only &, < and > are replaced: 'a<b&c' becomes 'a&lt;b&amp;c'. Every other character,
		// quotes included, is copied as is.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '&') {
				escaped.append("&amp;");
			} else if (ch == '<') {
				escaped.append("&lt;");
			} else if (ch == '>') {
				escaped.append("&gt;");
			} else {
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}
}
