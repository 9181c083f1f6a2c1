/*
 * Registers a filtered transient entity for the current user on request and replies with the names
 * of the transient entities held for the session. doGet calls processRequest, which registers the
 * entity when a filter name is given. It then builds a transaction with a "transiententities"
 * operation listing each stored entity by name. doGet writes that transaction with Java object
 * serialization. Registration failures are only logged, so the reply still lists the store as it
 * stands.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.entity.NCWEntityConstants;
import com.velvedex.ncw.entity.store.NCWEntityStore;
import com.velvedex.ncw.entity.store.NCWEntityStoreManager;
import com.velvedex.wave.entity.EntityFiltered;
import com.velvedex.wave.entity.TransientEntityFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TransientEntityRegisterServlet
        extends AelServlet
        implements NCWEntityConstants
{
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws
          IOException
  {

    req.setCharacterEncoding("UTF-8");
    resp.setContentType("text/html; charset=utf-8");

    setNoCache(resp);
    try {
      Nova transaction = processRequest(req, resp);
      OutputStream os = resp.getOutputStream();
      if (os == null) {
        Utility.debug(0, "TransientEntityRegisterServlet.processRequest() outputstream is null!");
        return;
      }

      // Written with Java serialization over a buffered stream; flush pushes the buffered bytes
      // out before the stream is closed.
      ObjectOutputStream obos = new ObjectOutputStream(new
              BufferedOutputStream(os));
      obos.writeObject(transaction);
      obos.flush();
      obos.close();
    }
    catch (IllegalStateException e) { // only reported when debugging
      if (Utility.debug()) {
        Utility.printStackTrace(e);
        Utility.debug(1, "TransientEntityRegisterServlet.processRequest() caught IllegalStateException " + e.getMessage());
      }
    }
    catch (Throwable t) {
      Utility.printStackTrace(t);
      Utility.debug(1, "Filters.processRequest() caught Throwable " + t.getMessage());
    }
  }

  private Nova processRequest(HttpServletRequest req,
                              HttpServletResponse resp) throws
          ServletException, IOException
  {

    String filterName = req.getParameter("filtername");
    String viewName = req.getParameter("viewname");
    String dataSource = req.getParameter("datasource");
    // useuserview = t is passed on as the use-user-view flag of the new transient entity
    boolean useUserView = "t".equals(req.getParameter("useuserview"));

    try {
      req.getParameter("filter");

    }
    catch (Exception ex) {
      LogFile.println(
              "TransientEntityRegisterServlet.processRequest failed to get filter");
    }

    TransientEntityFactory entityFactory = TransientEntityFactory.getInstance();
    HttpSession session = req.getSession();
    // Without a filter name nothing is registered, but the current transient entities are still
    // returned.
    if (filterName == null) {
      LogFile.println(
              "TransientEntityRegisterServlet.processRequest() unable to create transient entity.\nNo filter name specified in request");
    }
    else {
      try {
        entityFactory.registerUserTransientEntity(filterName, viewName,
                session, dataSource, useUserView);
      }
      catch (Exception e) {
        Utility.printStackTrace(e);
        LogFile.println(
                "TransientEntityRegisterServlet.processRequest() caught exception registering transient entity.\nfilterName:" +
                filterName + "\nviewName:" + viewName);
      }
    }

    Nova transaction = new Nova("transaction");
    Nova operation = new Nova("operation");

    operation.setProperty("type", "transiententities");
    transaction.addNova(operation);
    // The store is found by the session's MASTERJSESSIONIDSSO attribute together with the session
    // id; a null store leaves the operation empty.
    NCWEntityStore transientEntities =
            NCWEntityStoreManager.getInstance().
            getStore(session.getAttribute("MASTERJSESSIONIDSSO"),
                     session.getId());

    if (transientEntities != null) {
      // The store is cast to AbstractMap to reach its keys; each value is cast to EntityFiltered
      // and only its name is sent to the client.
      Set keys = ((AbstractMap) transientEntities).keySet();
      Iterator i = keys.iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        EntityFiltered entityFiltered = (EntityFiltered) transientEntities.get(key);
        Nova transientNova = new Nova("transiententity");
        transientNova.setProperty("name", entityFiltered.getName());
        operation.addNova(transientNova);
      }
    }
    return transaction;
  }
}
