/*
 * Calls each servlet's processRequest directly through proxy request and response objects. The
 * Nova is written as WAVE text into a UTF-8 input stream, and whatever the servlet writes to the
 * output stream is read back with Java deserialization. The request proxy answers only getSession,
 * getUserPrincipal and getInputStream, and the response proxy only getOutputStream. Every other
 * method returns null.
 */
package com.velvedex.ncw.tools;

import static com.velvedex.ncw.tools.ToolTestSupport.nova;
import static com.velvedex.ncw.tools.ToolTestSupport.request;
import static com.velvedex.ncw.tools.ToolTestSupport.with;
import static org.junit.Assert.assertEquals;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool servlets past the session check, as the applet talks to them: WAVE text in, a
 * serialized Nova out.
 */
public class ToolServletsTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    /**
     * Takes the call as a method reference, so either servlet's processRequest can be passed in.
     */
    private static Nova post(AelServletCall servlet, HttpSession session, Nova body) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(new WAVEDataStorer().storeString(body).getBytes(StandardCharsets.UTF_8));
        ServletInputStream input = new ServletInputStream()
        {
            public int read() { return in.read(); }
            // Reports finished once the byte buffer is drained.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ToolServletsTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getSession": return session;
                        // The principal is always root, whatever user the Nova names or login.name
                        // holds.
                        case "getUserPrincipal": return (java.security.Principal) () -> "root";
                        case "getInputStream": return input;
                        // A proxy method with a primitive return type would throw a
                        // NullPointerException on this null, so the servlets must not call such
                        // methods here.
                        default: return null;
                    }
                });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ServletOutputStream output = new ServletOutputStream()
        {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(ToolServletsTest.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) ->
                    "getOutputStream".equals(method.getName()) ? output : null);
        servlet.call(req, resp);
        // The servlet must write exactly one serialized Nova; anything else fails in readObject or
        // in the cast.
        return (Nova) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
    }

    /**
     * Lets a method reference that throws checked exceptions stand in for the servlet call.
     */
    interface AelServletCall
    {
        void call(HttpServletRequest req, HttpServletResponse resp) throws Exception;
    }

    /** Tool execution waits while serial-affecting commands are queued for the session. */
    @Test
    public void pendingCommandsHoldToolExecution() throws Exception
    {
        HttpSession session = TestProfile.session("tools-s1");
        // The session's login.name is desktop, while the principal is root.
        session.setAttribute("login.name", "desktop");
        Nova exec = request("toolController", "root", with(new Nova("toolExecRequest"),
                with(nova("row", "serial", "1"), with(new Nova("journal"), nova("text", "value", "x")))));
        // Registered under the same id the session was made with, and removed at the end of the
        // test.
        UserMonitor.getInstance().addSession("tools-s1", session);
        // Queues one serials-affecting command, so the first execution request gets that command
        // back instead of running.
        CommandQueue.getInstance().addCommand(new Command("resync serials"), CommandQueue.CommandType.SERIALS_AFFECTING);

        NCWToolControllerServlet controller = new NCWToolControllerServlet();
        Nova response = post(controller::processRequest, session, exec);
        assertEquals("Pending update commands from server.", response.getAttributeValueByName("result"));
        assertEquals("commandResponse", response.getNovaAt(0).getType());

        // handed out once: the next request runs
        response = post(controller::processRequest, session, exec);
        // The queued command is not returned again, and the journal request now gets a
        // toolExecResponse.
        assertEquals("toolExecResponse", response.getNovaAt(0).getType());
        UserMonitor.getInstance().deleteSession("tools-s1");
    }

    @Test
    public void toolManagerServlet() throws Exception
    {
        // A fresh session id is used, separate from the other test's session.
        Nova response = post(new NCWToolManagerServlet()::processRequest, TestProfile.session("tools-s2"),
                request("toolManager", "root", with(new Nova("toolRequest"), nova("describe", "name", "Deacknowledge"))));
        // The first child is the toolResponse, and its first child is the described tool.
        assertEquals("Deacknowledge", response.getNovaAt(0).getNovaAt(0).getAttributeValueByName("name"));
    }
}
