/*
 * Receives the applet's tool manager posts. doPost runs processRequest only after the session
 * validates. processRequest checks for a user, disables caching, parses the UTF-8 WAVE body into a
 * Nova and stamps the user name on it. It then writes the tool manager's response Nova back to the
 * client.
 */
package com.velvedex.ncw.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.wave.servlets.ael.AelServlet;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that receives the applet's menu and tool definition requests
 * (target "toolManager"); like the tool controller it reads WAVE text and
 * answers a serialized Nova.
 */
public class NCWToolManagerServlet extends AelServlet {

  public void doPost( HttpServletRequest req, HttpServletResponse resp )
      throws IOException, ServletException {
    if( this.validateSession( req, resp ) ) {
      processRequest( req, resp );
    }
  } //doPost

  protected void processRequest( HttpServletRequest req, HttpServletResponse resp )
      throws IOException, ServletException {
    String username = this.getUserName( req, resp );
    // Without a user the post is refused with 401 before its body is read.
    if( username == null ) {
      resp.sendError( HttpServletResponse.SC_UNAUTHORIZED,
          "Access only through published URL" );
      return;
    }
    this.setNoCache( resp );

    Nova request;
    try {
      request = new WAVEDataParser().parseReader(
          new InputStreamReader( req.getInputStream(), "UTF-8" ) );
    } catch( ParseException pe ) {
      // A parse failure is rethrown as an IOException, so no response Nova is written for that
      // post.
      throw new IOException( "NCWToolManagerServlet: ParseException: " + pe.getMessage() );
    }
    // Only a top-level request node is passed on. Any other type also ends as an IOException.
    if( !NCWTCommConst.REQUEST.equals( request.getType() ) ) {
      throw new IOException( "Invalid request type( badly formatted request)" );
    }
    // NCWToolManager reads the user from this attribute, so it is set here from the session name
    // checked above.
    request.setProperty( NCWTCommConst.PARAM_USER, username );

    super.writeObjectToClient( resp, NCWToolManager.getInstance().processTransaction( request ) );
  } //processRequest

} // class NCWToolManagerServlet
