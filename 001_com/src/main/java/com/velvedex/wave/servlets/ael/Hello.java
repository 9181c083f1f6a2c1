/*
 * Answers a client's first connection with a serialized session description. doGet first requires
 * validateSession to pass and an existing HTTP session to be present. It then puts a shared
 * EntitySerialTracker into that session if none is stored yet, and requires a user name. Next it
 * calls loadDataBox for that user and writes a transaction Nova holding one session Nova. Failures
 * while writing are only logged, not turned into an error status.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/* Hello 
*********************
* Servlet that recieves a AEL web connection request and responds with a login Nova
* containing important intial information to the client.
  
*/

public class Hello extends AelServlet
{
    public void doGet (HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        setNoCache( resp );
        // When validation fails this method writes nothing more and simply returns.
        if ( !validateSession(req, resp) )
        {
            Utility.debug(1, "Hello.doGet() validateSession failed!" );
            return;
        } 
    
        // Passing false means no new session is created, so a request without a session gets a 401
        // instead of a fresh, empty session.
        HttpSession session = req.getSession( false );
        if ( session == null )
        {
            Utility.debug(1, "Hello.doGet() session is null!" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED, "You do not have permission to use the Active Event List." );            
            return;            
        }
                
        // Create the session's entity serial tracker on first use
        Object o = session.getValue("EntitySerialTracker");
        // The tracker is stored only when absent, so every later request in the same session
        // reuses the same instance.
        if (o == null) {
            o = new EntitySerialTracker();
            session.putValue("EntitySerialTracker", o);
        }
    
        String username = getUserName( req, resp );
        if ( username == null )
        {
            Utility.debug(1, "Hello.doGet() username is null!" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED, "Access only through published URL" );            
            return;
        }
    
        loadDataBox( "filter", "users", username );
    
        Nova transaction = new Nova( "transaction" );

        Nova sessionNova = new Nova("session");
        transaction.addNova(sessionNova);
        sessionNova.setProperty("username", username);
        // The flag is stored as the String "true", not as a Boolean.
        sessionNova.setProperty("authenticated", "true");
                
        try 
        {
            OutputStream os = resp.getOutputStream();
            if ( os != null )
            {
                // The client must read this with an ObjectInputStream, since the body is a Java
                // serialization stream.
                ObjectOutputStream obos = new ObjectOutputStream(os);
                obos.writeObject(transaction);
                obos.flush();
                obos.close();
            }
            else
            {
                Utility.debug(1, "Hello.handleRequest() outputstream is null!" );
            }

        }
        catch (IllegalStateException e)
        {
            Utility.printStackTrace( e );
            String msg = e.getMessage();
            Utility.debug(1, "Hello.handleRequest() caught IllegalStateException " + msg);
        }
        catch (Throwable t)
        {
            Utility.printStackTrace( t );
            String msg = t.getMessage();
            Utility.debug(1, "Hello.handleRequest() caught Throwable " + msg);
        }
    }
    
    
    /**
    * Returns a short description of this servlet.
    *
    * @return    The servletInfo value
    */
    public String getServletInfo()
    {
        return "Active Event List Hello servlet";
    }
}
