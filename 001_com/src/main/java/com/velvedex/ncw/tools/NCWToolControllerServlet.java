package com.velvedex.ncw.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.servlets.ael.AelServlet;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *
 * The servlet that receives all Tool Execution Requests.
 *
 * Must set up some of the parameter variables (user, etc...),
 * then send in to the ToolController to do all the work.
 *
 * Then return the response back to the client.
 */
public class NCWToolControllerServlet extends AelServlet {

  /**
   * Failures are logged before rethrowing; anything that is not an IOException or ServletException
   * becomes a bare IOException.
   */
  public void doPut( HttpServletRequest req, HttpServletResponse resp )
      throws IOException, ServletException {
    try {
      if( this.validateSession( req, resp ) ) {
        processRequest( req, resp );
      }
    } catch( IOException ioe ) {
      Utility.printStackTrace( ioe );
      throw ioe;
    } catch( javax.servlet.ServletException se ) {
      Utility.printStackTrace( se );
      throw se;
    } catch( Throwable t ) {
      Utility.printStackTrace( t );
      throw new IOException();
    }
  } //doPut

  /**
   * POST and PUT are handled identically.
   */
  public void doPost( HttpServletRequest req, HttpServletResponse resp )
      throws IOException, ServletException {
    this.doPut( req, resp );
  } //doPost

  protected void processRequest( HttpServletRequest req, HttpServletResponse resp )
      throws IOException, ServletException {

    HttpSession session;
    String username;
    Nova request, response;
    Nova actionResponse;
    Object dsConSession;
    String requestNovaType = "";

    username = this.getUserName( req, resp );
    // Without a resolved user the request is refused with 401 before the body is read.
    if( username == null ) {
      Utility.debug( 1,
          "NCWToolControllerServlet.processRequest() username is unknown (null)" );
      resp.sendError( HttpServletResponse.SC_UNAUTHORIZED,
          "Access only through published URL" );
      return;
    } else {
      this.setNoCache( resp );
    }

    request = this.readNovaRequestObject( req );

    // Only the first child's type is used to decide whether the pending-command check applies.
    if( request != null && request.getNovaCount() > 0 ) {
      requestNovaType = ( ( Nova )( request.getNovaAt( 0 ) ) ).getType();
      Utility.debug( 3,
          "NCWToolControllerServlet.processRequest() Request type: " +
          requestNovaType );
    }

    // getSession(false) returns null when no session exists; the calls below assume
    // validateSession has ensured one exists.
    session = req.getSession( false );
    dsConSession = session
        .getAttribute( "datasource.connectionsessions" );
    // The user, datasource connection sessions and locale are set on the top-level request, and
    // the controller copies them down to each action.
    request.setProperty( NCWTCommConst.PARAM_USER, username );
    request.setProperty( NCWTCommConst.PARAM_USER_CONNECTION_SESSION,
        dsConSession );
    request.setProperty( NCWTCommConst.PARAM_LOCALE,
        I18NLocale.getLocale( session ) );

    // send the request message to the ToolController
    NCWToolController toolController = NCWToolController.getInstance();
    // Execution is held back while serial-affecting commands are still queued for this user, and a
    // "commandResponse" entry tells the client why. Other request types go through.
    if( NCWTCommConst.REQUEST_EXECUTE.equals( requestNovaType ) &&
        hasPendingCommands( req, CommandQueue.CommandType.SERIALS_AFFECTING ) ) {
      response = new Nova( NCWTCommConst.RESPONSE );
      response.setProperty( NCWTCommConst.PARAM_RESULT,
          NCWTCommConst.VALUE_RESULT_PENDING_COMMANDS );
      response
          .setProperty(
              NCWTCommConst.PARAM_RESULT_COMMENT,
              "Request was " +
              request.getAttributeByName( NCWTCommConst.PARAM_TARGET ) +
              " was not " + NCWTCommConst.VALUE_TARGET_TOOL_CONTROLLER );
      actionResponse = new Nova( NCWTCommConst.RESPONSE_COMMANDS_PENDING );
      response.addNova( actionResponse );

    } else {
      response = toolController.processTransaction( request );
    }

    // After sendError the response object is still written to the client as well.
    if( NCWTCommConst.VALUE_RESULT_ERR_INVALID_REQUEST
        .equals( response
            .getAttributeValueByName( NCWTCommConst.PARAM_RESULT ) ) ) {
      String data = ( String )
          response
          .getAttributeValueByName( NCWTCommConst.PARAM_RESULT_COMMENT );
      Utility.debug( 1, "Error=" + data );
      resp.sendError( HttpServletResponse.SC_BAD_REQUEST, data );
    }

    super.writeObjectToClient( resp, response );
  } //processRequest

  /**
   * Reads the XML request in the HttpServletRequest and converts it
   * to a WAVE Nova object which can be executed.
   *
   * If the request cannot be parsed, or is not of type "request",
   * an IOException is thrown.
   *
   * @return the Nova object represeting the request in the HttpServletRequest.
   */
  private Nova readNovaRequestObject( HttpServletRequest req )
      throws IOException {
    Nova transaction;
    WAVEDataParser parser;

    parser = new WAVEDataParser();
    try {
      transaction = parser.parseReader(
          new InputStreamReader( req.getInputStream(), "UTF-8" ) );
      Utility
          .debug( 1,
              "NCWToolControllerServlet.readNovaRequestObject() Transaction:\n{0}",
              new Object[]{ transaction } );
      // should now have the nova object.

    } catch( ParseException pe ) {
      Utility.printStackTrace( pe );
      // had trouble parsing; report it to the caller
      throw new IOException(
          "NCWToolControllerServlet.readNovaRequestObject():ParseException: " +
          pe.getMessage() );
    }

    // Any root element other than "request" is rejected as an IOException, which the caller passes
    // on to the container.
    if( !NCWTCommConst.REQUEST.equals( transaction.getType() ) ) {
      throw new IOException( "Invalid request type( badly formatted request)" );
    }

    return transaction;
  } //readNovaRequestObject

  /**
   * Returns whether the user has pending commands of the given type.
   */
  private boolean hasPendingCommands( HttpServletRequest req, CommandQueue.CommandType type ) {
    Command[] commands = getCommandsForUser( req, type );
    if( commands == null || commands.length == 0 ) {
      return false;
    }

    return true;
  }

} // class NCWToolControllerServlet
