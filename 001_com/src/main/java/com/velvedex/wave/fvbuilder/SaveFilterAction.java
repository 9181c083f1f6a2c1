/*
 * Processes a submitted filter form for the Create, Copy, Edit and Delete actions and saves the
 * result. It first settles the action name, checks the filter name and, except on Delete, builds
 * the SQL and checks it against the selected object server. It then takes the filter box and
 * current filter from the session, resolves or creates the target filter(s) for the action, and
 * copies the form's properties into them before saving through the DAO. Delete returns early after
 * removing and saving. On success it clears the mapping's form attribute and replaces the
 * session's "user" with a freshly built WebtopUser. Each failure returns its own named forward.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.entity.TransientEntityFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

// The SaveFilterAction is responsible for performing database writes
// to the filter database based on the submission of the FilterForm
// with a valid action.
public final class SaveFilterAction extends Action
{


    /**
     * Session attributes "filterbox", "filter" and "user" are read and written here, and they
     * carry state between requests.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {


        getLocale(request);
        HttpSession session = request.getSession();
        if( session == null) return mapping.findForward( "relogin" ); // Cannot happen - just paranoia

        FilterForm subform = (FilterForm) form;
        String action = subform.getAction();
        // The username comes from a request parameter. It is used for the duplicate check and for
        // transient entity updates, and is replaced by the principal's name on the non-admin copy
        // path and after saving.
        String username = request.getParameter( "username" );
        String filterName = request.getParameter( "filtername" );
        String role = null;
        java.security.Principal principal = request.getUserPrincipal( );
        // role is "admin" only when a principal exists and has NCW_ADMIN. This decides the allowed
        // copy targets and which box a copied filter is saved into.
        if( principal != null && NCWUserManager.hasRole( principal.getName( ), NCWUserManager.NCW_ADMIN ) )
        {
            role = "admin";
        }
        request.getParameter( "type" );
        String cpToUser = subform.getCopytouser();
        String cpToGlobal = subform.getCopytoglobal();
        Filter[] copiedUserFilters = null;
        Filter  copiedGlobalFilter = null;
        String[] usernames = null;

        // fm is the one DAO used for every load and save below.
        DAO fm = DAO.getDAO( 1 );

        if( action == null )
        {
            // If neither "action" nor "oldaction" is supplied, "?" matches no branch. A filter
            // already held in the session is then validated and saved as if it were being edited.
            action = request.getParameter( "oldaction");
            if( action == null) action = "?";
        }

        LogFile.println( "SaveFilterAction:  Processing " + action + " action");

        // Filter Name must be valid unless we are deleting
        if(! ( "Delete".equals( action) || Utility.validateNameString( filterName ) ) )
        {
            LogFile.println( "SaveFilterAction: Invalid filter name");
            return mapping.findForward( "filter.error.nameerror" ); //cannot let user go any further
        }

        // Check we are not trying to create a filter with a name that exists already
        if(action.equals("Create"))
        {
            // The comparison ignores case, so "Alarms" is rejected when "alarms" already exists.
            String[] filterNames = Utility.getAllFilterNames( username );
            String tempFN = null;
            for( int i = 0; i < filterNames.length; i++ )
            {

                if( filterName.equalsIgnoreCase( filterNames[i] ) )
                {
                    LogFile.println( "SaveFilterAction: Filter name already exists");
                    return mapping.findForward( "filter.error.duplicate" );
                }
            }
        }

        String sql="";
        if( !"Delete".equals( action ) )
        {
            // Fill out the sql statement and populate the filter's sql field.
            if( "advanced".equals( subform.getMode() ) )
            {
                sql = subform.getSql();
            }
            else
            {
                sql = Utility.caculateSql( subform.getMatch(), subform.getField(), subform.getComparator(), subform.getValue());
            }
            // Perform the sql filter validation check on the source object server.
            boolean changedFilterValidation = false;
            if( !Boolean.getBoolean( "server.validate.filter" ))
            {
              System.setProperty( "server.validate.filter", "true");
              changedFilterValidation = true;
            }

            if( !com.velvedex.ncw.datasource.NCWOSUtils.validateFilter ( sql, subform.getOs() ) )
            {
                if( changedFilterValidation ) System.setProperty( "server.validate.filter", "false" );
                LogFile.println( "SaveFilter: SQL Statement '" + sql + "' is a bad query");
                return mapping.findForward( "filter.error.sql" );
            }
            if( changedFilterValidation ) System.setProperty( "server.validate.filter", "false" );

            // Writing the SQL back into the form lets copyProperties later carry it onto the
            // filter.
            subform.setSql( sql);

        }
        FilterBox filterbox = (FilterBox) session.getAttribute( "filterbox");
        if( filterbox == null) return mapping.findForward( "relogin");
        String fbname = filterbox.getBoxname( );
        // This may be null; Create and Edit fill it in, and Delete needs it to be present.
        Filter filter = (Filter) session.getAttribute( "filter");

        if("Create".equals(action))
        {
            try
            {
                // Any failure in createFilter is reported as a duplicate name.
                filter = filterbox.createFilter( filterName);
            } catch( Exception e)
            {
                LogFile.println( "SaveFilterAction: Cannot create "+ filterName + " - "+ e.getMessage() );
                return mapping.findForward( "filter.error.duplicate" );
            }
            session.setAttribute( "filter", filter);
        }
        else if("Copy".equals(action))
        {
          try
          {
              if("admin".equals( role))
              {
                  // The length check ensures there is something left after the first and last
                  // characters are stripped. For example, "[ops, dev]" becomes "ops, dev", which
                  // gives the tokens ops and dev.
                  if( null != cpToUser && cpToUser.length() > 1)
                  {
                     // Strip the enclosing brackets from the user list
                     cpToUser = cpToUser.substring ( 1, cpToUser.length()-1);
                     // Comma and space are both delimiters. Counting tokens before any are
                     // consumed makes the two arrays the same size as the number of targets.
                     java.util.StringTokenizer st = new java.util.StringTokenizer ( cpToUser, ", " );
                     copiedUserFilters = new Filter[st.countTokens()];
                     usernames = new String[st.countTokens()];
                     int i = 0;
                     while ( st.hasMoreTokens()) {
                       String user = st.nextToken();
                       usernames[i] = user;
                       // A target equal to the current box name reuses the box already in the
                       // session.
                       if( user.equals( fbname) ) {
                           copiedUserFilters[i] = filterbox.createFilter( filterName );
                       } else {
                          FilterBox fb = fm.getFilterBox( user);
                          // When the user's box is not cached, a box is fetched, the filter is
                          // created, filled and saved, and the box is then re-read so the stored
                          // filter is taken from it.
                          if( fb == null )
                          {
                              fb = (FilterBox) Utility.getUserDataBox(fm, user, "filter");
                              filter = fb.createFilter( filterName);
                              PropertyUtils.copyProperties( filter, subform );
                              fm.save("filter", "users", user, "");
                              fb = fm.getFilterBox( user);
                              copiedUserFilters[i] = fb.getFilter( filterName);
                          } else {
                              copiedUserFilters[i] = fb.createFilter( filterName );
                          }
                          copiedUserFilters[i].setOs(subform.getOs());
                       }
                       i++;
                     }
                  } //end cpToUser

                  // A non-blank global target creates the copy in the "global" box, loading that
                  // box first if it is not cached.
                  if( null != cpToGlobal && !cpToGlobal.trim().equals("")) {

                      if( "global".equals( fbname) ) {
                          copiedGlobalFilter = filterbox.createFilter( filterName );
                      } else {
                          FilterBox fb = fm.getFilterBox( "global");
                          if( fb == null ) {//Need to reload global
                              fm.load( "filter", "global", "global");
                              fb = fm.getFilterBox( "global");
                          }
                          copiedGlobalFilter = fb.createFilter( filterName );
                      }
                  }// end cpToGlobal
              } else {
                  // A normal user can only copy into their own filter box
                  username = principal.getName( );
                  if( "global".equals( fbname ) )
                  {
                      FilterBox fb = fm.getFilterBox( username );
                      if( fb == null) {
                          fm.load( "filter", "users", username );
                          fb = fm.getFilterBox( username );
                      }
                      copiedGlobalFilter = fb.createFilter( filterName );
                  }
                  else
                      copiedGlobalFilter = filterbox.createFilter( filterName );
              }
            }
            catch (IOException e)
            {
                // Only IOException and IllegalArgumentException are caught here; any other
                // exception propagates out of execute.
                LogFile.println( "SaveFilterAction: Cannot copy '" + filterName + "' - " + e.getMessage());
                return mapping.findForward( "filter.error.loading" ); //cannot let user go any further
            }
            catch(IllegalArgumentException iae)
            {
                LogFile.println( "SaveFilterAction: Cannot copy '" + filterName + "' - " + iae.getMessage());
                return mapping.findForward( "filter.error.duplicate" ); //cannot let user go any further
            }
        }
        else if( filter == null && "Edit".equals(action) )
        {
            // Edit loads the filter by name when the session does not hold one.
            filter = filterbox.getFilter( filterName );
            if( filter == null )
            {
                LogFile.println( "SaveFilterAction: Missing Filter "+ filterName + " in filter box '" + fbname + "'");
                return mapping.findForward( "error.system" );
            }
            session.setAttribute( "filter", filter);
        }
        // Handles deletion
        if( "Delete".equals(action) )
        {
            // Deleting removes the filter from the box and the session, saves the box under
            // "global" or "users" depending on the box name, and then deletes the transient
            // entities tied to the filter.
            if( filter == null )
            {
                LogFile.println( "SaveFilterAction: No filter to delete in filter box '" + fbname + "'");
                return mapping.findForward( "error.system" );
            }
            LogFile.println( "SaveFilterAction: Deleting filter '" + filter.getFiltername() + "' from filter box '"+ fbname+ "'");
            filterbox.removeFilter( filter );
            session.removeAttribute( "filter" );
            try
            {
                String access = "users";
                if( "global".equals(fbname))
                {
                    access = "global";
                }
                fm.save("filter", access, fbname, "");
                TransientEntityFactory factory = TransientEntityFactory.getInstance();
                factory.deleteTransientEntities(username, filter);
            } catch (Exception e)
            {
                LogFile.println( "SaveFilterAction: Error saving to database "+e.getMessage());
                return mapping.findForward( "filter.error.deleting" ); //cannot let user go any further
            }
            return mapping.findForward( "success.delete" );
        }

        LogFile.println( "SaveFilterAction: Populating database from form bean");
        // Fill out objects with fields from the subform
        try
        {
            // A null description makes decode throw; that is caught below and forwards to
            // filter.error.saving.
            String description = java.net.URLDecoder.decode( subform.getDescription(), "UTF-8" );
            subform.setDescription(description);

            // Save a created or edited filter; copies are saved below
            if( filter != null && !"Copy".equals(action))
            {
              // Copies are left out here because their targets are saved separately, each into its
              // own box.
              PropertyUtils.copyProperties( filter, subform );
              String access = "users";
              if( "global".equals(fbname)) access = "global";
              fm.save("filter", access, fbname, "");
              TransientEntityFactory factory = TransientEntityFactory.getInstance();
              factory.updateTransientEntitiesFilter(username, filter);
            }
            if( null != copiedUserFilters && null != usernames) {
                // Each user copy gets the form's properties and is saved into the box of the
                // username at the same index.
                for( int i = 0; i < copiedUserFilters.length; i++ ) {
                    PropertyUtils.copyProperties ( copiedUserFilters[i], subform );
                    fm.save("filter", "users", usernames[i], "");
                }
            }
            if( null != copiedGlobalFilter )
            {
                PropertyUtils.copyProperties( copiedGlobalFilter, subform );

                // An admin's copy goes into the global box, and a non-admin's into the user's own
                // box, matching where it was created.
                if( "admin".equals(role))
                    fm.save("filter", "global", "global", "");
                else
                    fm.save("filter", "users", username, "");
            }
        }
        catch (Exception e)
        {
            LogFile.println( "SaveFilterAction: Cannot save '" + filterName + " - " + e.getMessage());
            return mapping.findForward( "filter.error.saving" ); //cannot let user go any further
        }

        // Remove the attribute used to populate the form bean
        // so multiple edits to the same filter can take place
        if( mapping.getAttribute( ) != null )
        {
              if( "request".equals( mapping.getScope( )))request.removeAttribute( mapping.getAttribute( ));
              else session.removeAttribute( mapping.getAttribute( ));
        }
        // Reset WebtopUser to make sure we have all the filters
        WebtopUser user = (WebtopUser) session.getAttribute( "user"  );
        // The user is rebuilt from the principal's name rather than taken from the session. Admin
        // role is granted again only if NCW_ADMIN still holds.
        username = request.getUserPrincipal( ).getName( );
        user = new WebtopUser( username );
        user.setLocale( request.getLocale( ) );
        if( NCWUserManager.hasRole( username, NCWUserManager.NCW_ADMIN ) )
        {
    		user.setRole( "admin" );
        }
        user.getFiltertypes( );
        session.setAttribute( "user", user );

        // The filter name is passed to the success page as a request attribute.
        request.setAttribute( "filterName", filterName );

        LogFile.println( "SaveFilterAction: Forwarding to success page");
        return mapping.findForward( "success" );
    }

}
