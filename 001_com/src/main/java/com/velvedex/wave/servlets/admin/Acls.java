/*
 * Serves the administration pages for groups: listing them, creating one, changing its members,
 * deleting it, and removing one user from every group. doGet always shows the main list. doPost
 * reads the hidden "Op" field, which each rendered button fills with its own translated label
 * before submitting, and compares it with the same translated labels to choose a handler. Handlers
 * either render a form through makeAclForm, picked by an operation code, or change state through
 * the shared ACLManager and then re-render a page. Group and user names travel between pages in
 * the form fields ACLS, USERS, ACLUSERS and USER.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.acl.AclException;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.view.ViewBox;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class	Acls
	extends	NCOAdminServlet
{
	/**
	 * Each request asks this factory for the "groups" translator in the request's locale, and
	 * every visible label and error text is looked up through that translator.
	 */
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
    /**
     * Singletons held for the servlet's lifetime: userbox supplies every user name, aclmanager
     * reads and changes groups, and viewbox and mapbox report which views and maps use a group so
     * the delete form can withhold its button.
     */
    UserBox userbox = UserBox.getInstance();
    ACLManager aclmanager = ACLManager.getInstance();
    ViewBox viewbox = ViewBox.getInstance();
    MapBox mapbox = MapBox.getInstance();

	/**
	 * Default error headings, used when the translator has no entry for the key passed alongside
	 * them.
	 */
	private static final String _errorCreate		= "Error - while creating an group";
	private static final String _errorDelete        = "Error - while deleting group";
	private static final String _errorModify        = "Error - while modifying group";
	private static final String _errorUserDelete    = "Error - while deleting user from groups";
    private static final String _problemValues       = "There was a problem reading the form values submitted.";
	
	//pageHeadings
	private static final String	pageTitle    	= "Group Editor";

	//pageActions
	private static final String	pageAction		= "<FORM action=./ACL METHOD=POST>";
	/**
	 * Registered as the error page's return label on every request, and also matched in doPost as
	 * a cancel label, so pressing it on an error page leads back to the main list.
	 */
	private static final String	errorReturnValue= "Return to Group Editor";

	//	values
	private	static final String	createValue				= "Create group";
	private	static final String	modifyValue				= "Modify group";
	private	static final String	deleteValue				= "Delete group";
	private	static final String	delUserAllValue			= "Delete a User from All Lists";

	/**
	 * Commit and cancel labels for the create form; the commit label routes to doCreateACL.
	 */
	private	static final String	creatingValue			= "Create new group";
	private	static final String	cancelCreateValue		= "Cancel new group";

	/**
	 * Add and remove buttons between the two user lists on the modify form.
	 */
	private	static final String	addUserValue			= "Add >>";
	private	static final String	delUserValue	        = "<< Remove";

	/**
	 * Delete form labels; the first routes to doDeleteACL, the second back to the main list.
	 */
	private	static final String	deletingValue			= "Delete this group";
	private	static final String	cancelDeleteValue		= "Cancel Delete";
    
	/**
	 * Commit label on the user-picker page, which leads to the confirmation page rather than
	 * deleting straight away.
	 */
	private	static final String	deleteUserAllValue		= "Delete this User";
	private	static final String	cancelDeleteUserAllValue= "Cancel Delete User";
	/**
	 * Confirmation page labels; only "Confirm" actually removes the user from the groups.
	 */
	private	static final String	confDelUserAllValue		= "Confirm";
	private	static final String	cancelDelUserAllValue	= "Cancel";


	/**
	 * Codes that makeAclForm uses to choose a layout; any other value falls through to its final
	 * generic branch.
	 */
	static final int OP_CREATE		= 1;
	static final int OP_MOD 		= 2;
	static final int OP_DEL 		= 3;
    static final int OP_DELUSER		= 4;
	static final int OP_SELECT		= 5;

	/**
	 * Runs the standard servlet init first, then hands this page's form tag to the superclass's
	 * registerAction.
	 */
	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);
		super.registerAction(pageAction);
	}

	/** 
	 * Dispatches the operation chosen by the button
	 * that submitted the form.
	 */
	public void doPost(	HttpServletRequest req,			/* req */
			   HttpServletResponse res)			/* res */
		throws	ServletException,IOException
	{
		// The translator is fetched before any check so that the error-return label registered
		// next is already localised when a check fails and writes an error page.
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
        registerErrorValue(translator.str("printbutton.return2acleditor", errorReturnValue));

        // The encoding must be set before the first getParameter call, otherwise the container
        // decodes the posted values with its default charset.
        req.setCharacterEncoding("UTF-8");

		// Marks the response as not cacheable before anything is written.
		setNoCache(res);

		/* Then check to see if the session has been
		 * created. If not it will send back a DENIED
		 * page. */
		if( validateSession(req,res) == false )
		{
			// validateSession has already written the denied page, so nothing more may be sent.
			return;
		}

		// The returned servlet path is not used.
		req.getServletPath();

		/*
		 * Can we get the username. This function handles the client
		 * error message if not.. Cannot continue without a valid username
		 */
		String username = getUserName(req,res);
		// getUserName has already answered the client when it returns null.
		if( username ==null )
		{ 
			return;
		}

		/*
		 * If not a valid admin user then return access error
		 */
		if( isUserAdmin(req,res) == false )
		{
            // isUserAdmin has already written the access error when it returns false.
            return;
		}



		/*
		 * There are several submission buttons
		 * so we must find out what the user
		 * wants to do. By identifying the pressed
		 * button.
		 */
		String op=	req.getParameter("Op");
		// A post without the hidden Op field gets a generic form error; as the last statement
		// reached, no return is needed.
		if ( op == null)
		{
			errorMessage(	req,
					res,
					translator.str("errormessage.fromform", "Error - from Form"),
					translator.str("errormessage", "please go back and resubmit."));
		}
		else
			if ( op.equals( translator.str("value.createacl", createValue) ) )
			{
				// Each comparison uses the same key and default as the button that rendered the
				// label; for example "Create group" from the main page matches here and opens the
				// create form.
				processCreateACL(  req,res);
				return;
			}
			else
				if( op.equals( translator.str("value.modifyacl", modifyValue) ) )
				{
					processModifyACL(  req,res);
					return;
				}
				else
					if( op.equals( translator.str("value.deleteacl", deleteValue) ) )
					{
						processDeleteACL(  req,res);
						return;
					}
					else
						if( op.equals( translator.str("printbutton.deleteuserfromalllists", delUserAllValue   ) ) )
						{
							// This button only opens the user-picker page; nothing is deleted yet.
							processSelectUser(  req,res);
							return;
						}
						else
							if( op.equals( translator.str("value.deletethisuser", deleteUserAllValue) ) )
							{
								// Sent from the user-picker page and leads to the confirmation
								// page for the chosen user.
								processDelUserAllACLs(  req,res);
								return;
							}
							else
								if( op.equals( returnValue) )
								{
									// returnValue comes from the superclass and leaves the group
									// editor for the admin menu.
									gotoAdminMenuURL( req,res );
									return;
								}
								else 
									if( op.equals( translator.str("value.createnewacl", creatingValue ) ) )
									{
										// The create form's commit button, which validates the
										// typed name and creates the group.
										doCreateACL(  req,res);
										return;
									}
									else
										if( op.equals( translator.str("printbutton.add", addUserValue ) ) )
										{
											// Add and remove both come from the modify form and
											// both re-render it afterwards.
											doAddUserACL(  req,res);
											return;
										}
										else
											if( op.equals( translator.str("printbutton.remove", delUserValue) ) )
											{
												doDelUserACL(  req,res);
												return;
											}
											else

                                            if(op.equals(translator.str("value.confdeluserallvalue.confirm", confDelUserAllValue)))
                                            {
                                                // The confirmation page's commit button, which
                                                // performs the removal from all groups.
                                                doDelUserAllACL(req,res);
                                                return;
                                            }
											else
												if(op.equals(translator.str("value.deletethisacl", deletingValue)))
												{
													// The delete form's commit button.
													doDeleteACL(  req,res);
													return;
												}
												else
													if(op.equals(translator.str("printbutton.cancelnewacl", cancelCreateValue)) ||
                                                            op.equals(translator.str("value.canceldelete", cancelDeleteValue)) ||
															op.equals(translator.str("value.confdeluserallvalue.cancel", cancelDelUserAllValue))||
                                                            op.equals(translator.str("value.canceldeleteuser", cancelDeleteUserAllValue))||
                                                            op.equals(translator.str("printbutton.return2acleditor", errorReturnValue)))
													{
														// Every cancel label, plus the error page's return
														// label, leads back to the main list.
														processMainPage(  req,res);
														return;
													}
													else
                                                    {
                                                        // An Op value that matches no label, for example one
                                                        // rendered in a different locale, ends on the
                                                        // generic form error.
                                                        errorMessage(	req,
                                                                            res,
                                                                            translator.str("errormessage.fromform", "Error - from Form"),
                                                                            translator.str("errormessage", "please go back and resubmit."));
                                                    }
	}

	/** 
	 * Shows the main group editor page with
	 * the list of groups.
	 */
	public void doGet(	HttpServletRequest req,			/* req */
			HttpServletResponse res)		/* res */
		throws  ServletException,IOException
	{

		/* Then check to see if the session has been
		 * created. If not it will send back a DENIED
		 * page. */
		if( validateSession(req,res) == false )
		{
			return;
		}
        // Unlike doPost, the session is checked before the translator is fetched; the error label
        // is still registered before the username and admin checks.
        Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
        registerErrorValue(translator.str("printbutton.return2acleditor", errorReturnValue));
        
        // Set before getUserName or isUserAdmin can read parameters.
        req.setCharacterEncoding("UTF-8");
		/*
		 * We do not want this page cached anywhere
		 */

		setNoCache(res);

		/*
		 * Can we get the username. This function handles the client
		 * error message if no username, 
		 * cannot continue without a valid username.
		 */
		String username = getUserName(req,res);
		if( username ==null )
		{ 
			// getUserName has already written the error page.
			return;
		}
		
		/*
		 * We must have a valid admin user
		 */

		if( isUserAdmin(req,res) == false )
		{
            // isUserAdmin has already written the access error.
            return;
		}

		// A GET always shows the main list, whatever parameters it carries.
		processMainPage(	req,		/* req */
					res);		/* res */
		return;
	}

	/**
	 * This processor produces the MAIN MENU page:
	 * the list of groups and the create, modify
	 * and delete buttons.
	 */
	public void processMainPage(	HttpServletRequest req,			/* req */
					HttpServletResponse res)		/* res */
		throws	ServletException,IOException
	{
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		// The content type and charset must be set before getWriter so the writer encodes in
		// UTF-8.
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out =	res.getWriter();

		// Writes the page opening and title; the description is null for the main page.
		pageHeading(	req,						// req  
				out,						// out
				translator.str("page.title.accesscontrollisteditor", pageTitle), 	/* title */	
				null);						// description


		// Posts back to this servlet, so every button below reaches doPost.
		out.println("<FORM action=./ACL METHOD=POST>");

		// The buttons' onclick scripts set this field to their label just before submitting, and
		// doPost reads it as Op.
		out.println("<INPUT TYPE=hidden NAME=\"Op\" NAME=\"\">");

		out.println("<CENTER>");


		out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"bordersegmentTable\">");
		out.println("<tr><td class=\"borderSegment\">");
		out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");

		out.println("<TR><TD ALIGN=CENTER class=\"borderSegment\">");
		// Single-select list whose chosen group is posted as ACLS; with nothing selected the
		// parameter is absent, and the modify and delete handlers show an error.
		out.println("<SELECT NAME=ACLS SIZE=\""+getFormSelectSize()+"\" WIDTH=\""+getFormSelectWidth()+"\" style=\"width:"+getFormSelectWidth()+";\">");
        // The list shows groups in the order getAcls returns them.
        String[] acls=aclmanager.getAcls();
		for(int n=0; n< acls.length; n++)
		{
			// The name is escaped both as value and as text; the browser decodes the entities
			// again, so the posted ACLS equals the stored name, for example "a&b" is written as
			// "a&amp;b" and posted as "a&b".
			out.println("<OPTION VALUE=\""+htmlEscape(acls[n])+"\">"+htmlEscape(acls[n])+"</OPTION>");
		}
		out.println("</SELECT>");
		out.println("</TD>");
		
		
		out.println("<TD valign=top class=\"borderSegment\">");
		out.println("<TABLE>");

		out.println("<TR><TD ALIGN=CENTER WIDTH=\"50%\" class=\"borderSegment\">");
		// The label is written both as the visible value and as the string the script copies into
		// Op, which is what makes the doPost comparison work.
		out.println("<INPUT TYPE=button VALUE=\""+
				translator.str("value.createacl", createValue)+
				"\" onclick=\"document.forms[0].elements['Op'].value='"+
				          translator.str("value.createacl", createValue)+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
		out.println("</TD></TR><TR><TD ALIGN=CENTER width=\"50%\" class=\"borderSegment\">");

		out.println("<INPUT TYPE=button VALUE=\""+
				translator.str("value.modifyacl", modifyValue)+
				"\" onclick=\"document.forms[0].elements['Op'].value='"+
				          translator.str("value.modifyacl", modifyValue)+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
		out.println("</TD></TR><TR><TD ALIGN=CENTER width=\"50%\" class=\"borderSegment\">");
		out.println("<INPUT TYPE=button VALUE=\""+
				translator.str("value.deleteacl", deleteValue)+
				"\" onclick=\"document.forms[0].elements['Op'].value='"+
				          translator.str("value.deleteacl", deleteValue)+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
		out.println("</TD></TR>");
		
		// The help cell is written only when the superclass asks for it.
		if( helpButtonRequired() )
		{
			out.println("<TR><TD class=\"borderSegment\">&nbsp;</TD></TR>"+
				"<TR><TD align=center class=\"borderSegment\" width =\"50%\">");
			writeHelpButton(out, req.getContextPath()+"/help/index.html", null, 150, translator);
			out.print("</TD></TR>");
		}
		

		out.println("</TABLE>");
		out.println("</TD></TR>");

		out.println("<tr><td colspan=2 class=\"borderSegment\"><p></td></tr>");
		out.println("<TR><TD COLSPAN=2 ALIGN=CENTER valign=middle class=\"borderSegment\">");
		// Opens the user picker for removing one user from every group.
		out.println("<INPUT TYPE=button VALUE=\""+
				translator.str("printbutton.deleteuserfromalllists", delUserAllValue) +
				"\" onclick=\"document.forms[0].elements['Op'].value='"+
					          translator.str("printbutton.deleteuserfromalllists", delUserAllValue)+"'; submit();\">");
		out.println("</TD></TR>");

        // The return-to-menu button is written only when the superclass asks for it; its label
        // matches returnValue in doPost.
        if( returnButtonRequired() )
        {
            out.println("<TR><TD COLSPAN=2 ALIGN=CENTER class=\"borderSegment\">");
            writeReturnButton( out );
            out.println("</TD></TR>");
        }


		out.println("</td></tr></TABLE>");

		out.println("</TABLE>");

		out.println("</FORM></CENTER></BODY></HTML>");

		// Closing the writer ends the response.
		out.close();
	}

	private void processCreateACL(	HttpServletRequest req,			/* req */
					HttpServletResponse res)
		throws	ServletException,IOException
	{
		// The create form needs no request parameters, so it renders straight away.
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out =	res.getWriter();

		pageHeading( req,						// req 
			out,						// out
			translator.str("page.title.accesscontrollisteditor", pageTitle), 	/* title */	
			translator.str("pageheading.createacl", createValue)); // description

		out.println("<FORM action=./ACL METHOD=POST>");

		// OP_CREATE with no name yet; the commit label is the one doPost routes to doCreateACL.
		makeAclForm(	req,				// req
				OP_CREATE,			// op code
				out,				// out
				null, 				// no acl name yet
				translator.str("formheading.enternewacldetails", "Enter new group details below" ),		/* form heading */
				translator.str("value.createnewacl", creatingValue ),		/* commit button label */
				translator.str("printbutton.cancelnewacl", cancelCreateValue), // the cancel operation label
				translator );
		
		out.close();
	}

	/**
	 * Reached from the main list and again after create, add and remove, where ACLS comes from the
	 * typed name or from the form's hidden field.
	 */
	private void processModifyACL(	HttpServletRequest req,			/* req */
					HttpServletResponse res)
		throws	ServletException,IOException
	{

		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		// Only a missing parameter is rejected here; an empty string would pass on to makeAclForm.
		String acl =	req.getParameter("ACLS");
		if( acl==null)
		{

			errorMessage(	req,					// request
					res,					// response
					translator.str("errormessage.whilemodifyingacl", _errorModify),			/* Error heading */
					translator.str("errormessage.needtoselectacl", "You need to select a group to modify."));		/* description */
			return;
		}
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out =	res.getWriter();

		pageHeading(	req,					// req 
				out,					// out
				translator.str("page.title.accesscontrollisteditor", pageTitle), 	/* title */	
				translator.str("pageheading.modifyacl", modifyValue)); 	// description
		
		out.println("<FORM action=./ACL METHOD=POST>");

		// The modify layout draws no commit button, so basebutton is null; the cancel button
		// returns to the main list.
		makeAclForm(	req,
				OP_MOD,
				out,
				acl,			/* the acl name we are editing */
				translator.str("makeaclform.modify.acl.details", "Modify Group Details" ),			/* form heading */
				null,					// no create value needed
				translator.str("printbutton.return2acleditor", errorReturnValue),		/* cancel button value */
				translator );

		out.close();
	}

	private void processDeleteACL(	HttpServletRequest req,			/* req */
					HttpServletResponse res)
		throws	ServletException,IOException
	{
		// The group to delete is the one selected in the main list.
		String acl =	req.getParameter("ACLS");
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		if( acl==null)
		{

			errorMessage(	req,
					res,
					translator.str("errormessage.whiledeletingacl", _errorDelete),
					translator.str("errormessage.havenotselectedaclfordeletion", "You have not selected a group for deletion."));
			return;
		}
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out =	res.getWriter();

		pageHeading(	req,
				out,
				translator.str("page.title.accesscontrollisteditor", pageTitle), 	/* title */	
				translator.str("pageheading.deleteacl", "Delete_ACL"));
		out.println("<FORM action=./ACL METHOD=POST>");
		// The delete layout lists the group's users, views and maps and decides whether to offer
		// the delete button.
		makeAclForm(	req,
				OP_DEL,
				out,
				acl,
				translator.str("makeaclform.confirmdelete", "Please confirm you want to delete this group"),	/* form heading */
				translator.str("value.deletethisacl", deletingValue),
				translator.str("value.canceldelete", cancelDeleteValue),
				translator );
		out.close();
	}

	private void processDelUserAllACLs(HttpServletRequest req,	/* req */
					HttpServletResponse res)
		throws	ServletException,IOException
	{
		// USERS is the single-select list on the user-picker page.
		String user =	req.getParameter("USERS");
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		if( user==null)
		{

			errorMessage(	req,			/* request */
					res,			/* response */
					translator.str("errormessage.whiledeletinguserfromacls", _errorUserDelete), /* Error heading */
					translator.str("errormessage.havenotselecteduser", "You have not selected a User."));/* description */
			return;
		}
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out =	res.getWriter();

		pageHeading(	req,			// request
				out,			// out			
				translator.str("page.title.accesscontrollisteditor", pageTitle), 	/* title */	
				translator.str("pageheading.deleteuserfromallacls", "Delete User from all groups")); // description

		// Writes the same form tag string that init registered.
		out.println(pageAction);

		// The user name travels in the aclname argument; the OP_DELUSER layout treats it as a
		// user.
		makeAclForm(	req,
				OP_DELUSER,
				out,
				user,				/* user name */
				translator.str("makeaclform.confirmyouwantdeletethisuserfromallacls", "Please confirm you want to delete this User from all groups"),	/* form heading */
				translator.str("value.confdeluserallvalue.confirm", confDelUserAllValue),
				translator.str("value.confdeluserallvalue.cancel", cancelDelUserAllValue),
				translator );
		out.close();
	}

	private void processSelectUser(	HttpServletRequest req,	/* req */
					HttpServletResponse res)
		throws	ServletException,IOException
	{
		// The picker needs no parameters, so it renders at once.
		res.setContentType("text/html; charset=utf-8");
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		PrintWriter out =	res.getWriter();

		pageHeading(	req,					// request
				out,					// out
				translator.str("page.title.accesscontrollisteditor", pageTitle), 	/* title */	
				translator.str("pageheading.selectusertoremove", "<BR>Select User to remove from all groups")); 					/* description */
		out.println("<FORM action=./ACL METHOD=POST>");
		// No name is passed; the layout lists every user for one to be chosen.
		makeAclForm(	req,
				OP_SELECT,
				out,
				null,
				translator.str("makeacleform.selectusertodeletefromallacls", "Please select the user to delete from all groups"),
				translator.str("value.deletethisuser", deleteUserAllValue),
				translator.str("value.confdeluserallvalue.cancel", cancelDelUserAllValue),
				translator );
		out.close();
	}

	/*
	 * Escapes a value for output inside HTML text or a quoted attribute.
	 */
	private static String htmlEscape(String value)
	{
		if( value == null )
		{
			// A null name stays null, and string concatenation then prints the text "null".
			return null;
		}
		// The ampersand is replaced first so the entities made by the later replacements are not
		// escaped again; for example "<" becomes "&lt;", whereas replacing "&" last would give
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Writes the form body chosen by operation, then closes CENTER, FORM, BODY and HTML, so the
	 * caller must already have written the page heading and the opening FORM tag. aclname is the
	 * group name, or for OP_DELUSER the user name. basebutton and cancelbutton are written both as
	 * button text and as the Op value doPost will match.
	 */
	private void makeAclForm(	HttpServletRequest req,
								int operation,
								PrintWriter out,
								String aclname,
								String heading,
								String basebutton,
								String cancelbutton,
								NCWTranslator translator)
							
	{

		
		out.println("<CENTER>");

		// Hidden Op field that every button's script fills before submitting.
		out.println("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">");
		// Create layout: a text field named ACLS carries the typed name to doCreateACL.
		if (operation == OP_CREATE)
		{
			out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"bordersegmentTable\">");
			out.println("<tr><td class=\"borderSegment\">");
			out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
			out.println("<tr><td class=\"borderSegment\">");
			out.println("<TABLE BORDER=0 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
			out.println("<TR><TD COLSPAN=3 class=\"borderSegment\"><P ALIGN=CENTER class=\"borderSegment\"><B>"+heading+"</B></TD></TR>");
			out.println("<TR><TD COLSPAN=3 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
			out.println("<tr><td colspan=3 align=center class=\"borderSegment\">");
			out.println("<table border=0><tr><td align=center class=\"borderSegment\">");
			out.print( "<TR><TD class=\"borderSegment\"><P ALIGN=right class=\"borderSegment\">");
			out.print( translator.str("tableheader.aclname","Group Name:"  ));
			out.println("</TD>");
			// Starts empty; doCreateACL receives whatever was typed, including an empty string.
			out.println("<TD class=\"borderSegment\"><INPUT TYPE=text class=\"textfield\" NAME=\"ACLS\" VALUE=\"\">"); 
			out.println("</td></tr></table>");
			out.println("</TD></TR>");

			out.println("<TR><TD COLSPAN=3 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
			out.println("<TR><TD class=\"borderSegment\"><CENTER>");
			// Commit button; its label routes to doCreateACL.
			out.println("<INPUT TYPE=button VALUE=\""+basebutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
					basebutton+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
			
			out.println("</TD>");
			out.print( "<TD class=\"borderSegment\"><CENTER>");
			out.println("<INPUT TYPE=button VALUE=\""+cancelbutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
					cancelbutton+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
			out.println("</TD>");
			// Optional help cell in the same row as the buttons.
			if( helpButtonRequired() )
			{
				out.println( "<TD align=center class=\"borderSegment\">" );
				writeHelpButton(out,req.getContextPath()+"/help/index.html",null,150,translator);
				out.print( "</TD>");

			}
			out.println("</TR>");
			
			out.println("</TABLE>");
			out.println("</td></TR>");
			out.println("</TABLE>");
			out.println("</td></TR>");
			out.println("</TABLE>");
		}
		else
			if (operation == OP_MOD)
			{

				// Modify layout: users outside the group on the left, members on the right, with
				// add and remove buttons between them.
				out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"bordersegmentTable\">");
    			out.println("<tr><td class=\"borderSegment\">");
    			out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
    			out.println("<tr><td class=\"borderSegment\">");
    			out.println("<TABLE BORDER=0 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
				out.println("<TR><TD COLSPAN=3 align=center class=\"borderSegment\"><b>"+heading+"</b></TD></TR>");
				out.println("<TR><TD COLSPAN=3 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
				out.println("<TR><TD COLSPAN=3 ALIGN=CENTER class=\"borderSegment\">");
				out.println(translator.str("tableheader.aclname", "Group Name: "));
				// The hidden ACLS keeps the group name on every post from this page, so
				// doAddUserACL, doDelUserACL and the re-rendered page all know which group is
				// meant.
				out.println("<INPUT TYPE=hidden NAME=\"ACLS\" VALUE=\"" + htmlEscape(aclname)+ "\">"+htmlEscape(aclname));
				out.println("</TD></TR>");
				out.println("<TR><TH ALIGN=CENTER class=\"borderSegment\">");
				out.println(translator.str("tableheader.allusers", "All Users"));
				out.println("</TH><th>&nbsp;</th><TH ALIGN=CENTER>");
				out.println(translator.str("tableheader.aclusers", "Group Users"));
				out.println("</TH></TR>");
				out.println("<TR><TD WIDTH=50% ALIGN=CENTER class=\"borderSegment\">");
				// Multi-select, so doAddUserACL reads every chosen name with getParameterValues.
				out.println("<SELECT multiple SIZE=10 NAME=\"USERS\" WIDTH=\"180\" style=\"width:180;\">");
                String[] userNames = userbox.getUserNames();
                String[] aclusers = aclmanager.getUsers(aclname);
				// For each user, every member is scanned, and users with a match are left out; for
				// example users [a, b, c] and members [b] give the options a and c.
				for(int n=0; n< userNames.length; n++)
				{
					boolean found=false;
					String user=  userNames[n];
					for(int i=0; i< aclusers.length; i++)
					{
						if(aclusers[i].equals(user) )
						{
							found=true;
						}
					}
					if(found==false)
					{
						out.println("<OPTION VALUE=\""+htmlEscape(user)+"\">"+htmlEscape(user)+"</OPTION>");
					}
				}
				out.println("</SELECT>");
				out.println("</TD>");
				out.println("<TD valign=top class=\"borderSegment\">");

				/*
				 * Add and remove user boxes
				 */
				out.println("<table border=0 cellspacing=3>");
				out.println("<tr><TD ALIGN=CENTER class=\"borderSegment\">");
				// Posts the users selected on the left to doAddUserACL.
				out.println("<INPUT TYPE=button VALUE=\""+
					translator.str("printbutton.add", addUserValue) +
					"\" onclick=\"document.forms[0].elements['Op'].value='"+
						translator.str("printbutton.add", addUserValue)+"'; submit();\" WIDTH=\"100\" style=\"width:100;\">");
				out.println("</td></tr>");
				out.println("<tr><TD ALIGN=CENTER class=\"borderSegment\">");

				// Posts the members selected on the right to doDelUserACL.
				out.println("<INPUT TYPE=button VALUE=\""					+
					translator.str("printbutton.remove", delUserValue)	+
					"\" onclick=\"document.forms[0].elements['Op'].value='"	+
						translator.str("printbutton.remove", delUserValue)+"'; submit();\" WIDTH=\"100\" style=\"width:100;\">");
				out.println("</td></tr>");
				out.println("</table></td>");
				
				out.println("<TD WIDTH=50% ALIGN=CENTER>");


				// Options carry no VALUE attribute, so the browser submits each option's text,
				// which after entity decoding is the member name.
				out.println("<SELECT  multiple SIZE=10 NAME=\"ACLUSERS\" WIDTH=\"180\" style=\"width:180;\">");
				for(int n=0; n< aclusers.length; n++)
				{
					out.println("<OPTION>"+htmlEscape(aclusers[n]));
				}
				out.println("</SELECT>");
				out.println("</TD></tr>");

				out.println("<tr><td colspan=2 class=\"borderSegment\"><p class=\"borderSegment\"></td></tr>");
				out.println("<tr><td colspan=3 align=center class=\"borderSegment\"><table cellspacing=3>");
				out.println("<tr><TD ALIGN=CENTER class=\"borderSegment\">");
				// Cancel here uses the return-to-editor label, so it leads back to the main list.
				out.println("<INPUT TYPE=button VALUE=\""+cancelbutton+
						"\" onclick=\"document.forms[0].elements['Op'].value='"+
						cancelbutton+"'; submit();\" WIDTH=\"180\" style=\"width:180;\">");
				out.println("</td>");

				if( helpButtonRequired() )
				{
					out.println( "<TD align=center class=\"borderSegment\">" );
					writeHelpButton(out,req.getContextPath()+"/help/index.html",null, 180, translator);
					out.print( "</TD>");

				}
				out.println("</tr></table>");
				out.println("</td></TR>");
				out.println("</TABLE>");
				out.println("</td></TR>");
				out.println("</TABLE>");
				out.println("</td></TR>");
				out.println("</TABLE>");
			}
			else
				if (operation == OP_DEL)
				{

					// Delete layout: shows the group's users, the views and maps that use it, and
					// offers deletion only when nothing uses it.
					out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"bordersegmentTable\">");
    				out.println("<tr><td class=\"borderSegment\">");
    				out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
    				out.println("<tr><td class=\"borderSegment\">");
    				out.println("<TABLE BORDER=0 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
					out.println("<TR><TD COLSPAN=3 align=center class=\"borderSegment\"><B class=\"borderSegment\">"+heading+"</B></TD></TR>");
					out.println("<TR><TD COLSPAN=3 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");

					out.print("<TR><TD COLSPAN=3 class=\"borderSegment\" ALIGN=CENTER>");
					out.print(translator.str("tableheader.aclname", "Group Name:"));
					out.println(" <B>");
					// Hidden ACLS carries the group name to doDeleteACL.
					out.println(htmlEscape(aclname)+"</B>"+ "<INPUT TYPE=hidden NAME=\"ACLS\" VALUE=\"" + htmlEscape(aclname)+ "\"</TD></TR>");
					out.println("<TR><TD COLSPAN=3 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
					out.println("<TR><TD COLSPAN=3 class=\"borderSegment\" ALIGN=CENTER>");
					out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" CELLSPACING=2 CELLPADDING=2>");
					out.print("<TR><TD VALIGN=TOP ALIGN=CENTER class=\"borderSegment\"><B>");
					out.print(translator.str("makeaclform.usersonthisacl", "Users on this group"));
					out.println("</B></td>");
					out.print("<TD VALIGN=TOP ALIGN=CENTER class=\"borderSegment\"><B>");
					out.print(translator.str("makeaclform.viewsusingthisacl", "Views using this group"));
					out.println("</B></td>");

					out.print("<TD VALIGN=TOP ALIGN=CENTER class=\"borderSegment\"><B>");
					out.print(translator.str("makeaclform.mapsusingthisacl", "Maps using this group"));
					out.println("</B></td>");
					out.println("</tr>");


					out.println("<tr><td class=\"bordersegmentTable\">");

					// An empty membership prints "None"; otherwise only members for which isValid
					// is true are listed.
					String[] users = aclmanager.getUsers(aclname);
					if(users.length== 0)
					{
						out.println(translator.str("users.none", "None"));
						out.println("<BR>");
					}
					else
					{
						for(int n=0; n< users.length; n++)
						{
							if( aclmanager.isValid(aclname, users[n]))
							{
								out.println(htmlEscape(users[n])+"<BR>");
							}
						}
					}

					out.println("</td><td class=\"bordersegmentTable\">");

					// A null result counts as no views; a non-null array is listed and also keeps
					// the delete button back.
					String[] views =  viewbox.getViewsUsingACL(aclname); 
					if( views != null )
					{
						for(int n=0; n< views.length; n++)
						{
							out.println(htmlEscape(views[n])+"<BR>");
						}
					}
					else
					{
						out.println(translator.str("views.none", "None "));
						out.println("<BR>");
					}

					out.println("</td><td class=\"bordersegmentTable\">");

					// Maps follow the same rule: null means none.
					String[] maps = mapbox.getMapsUsingACL(aclname);
					if( maps != null )
					{
						for(int n=0; n< maps.length; n++)
						{
							out.println(htmlEscape(maps[n])+"<BR>");
						}
					}
					else
					{
						out.println(translator.str("maps.none", "None "));
						out.println("<BR>");
					}

					out.println("</TD></TR></TABLE>");
					out.println("</TD></TR>");
					out.println("<TR><TD COLSPAN=3><P></TD></TR>");

					/*
					 * If neither views nor maps use the acl
					 * then output the delete button,
					 * otherwise tell the user to remove it first.
					 */

					if( maps ==null && views ==null)
					{
						// Written only when both lookups returned null.
						out.println("<TR><TD ALIGN=CENTER class=\"borderSegment\">");
						out.println("<INPUT TYPE=button VALUE=\""+basebutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
								basebutton+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
						out.println("</TD>");
					}
					else
					{
						/*
						 * there are things using this ACL 
						 * so no delete button is offered.
						 */
						out.println("<TR><TD class=\"borderSegment\">");
						// Something still uses the group, so only this message and the cancel
						// button are shown.
						out.println(translator.str("maps.removeaclfrommaps", "Please remove group from all Maps and Views before Deletion"));
						out.println("</TD>");
						
					}
					out.print("<TD ALIGN=CENTER class=\"borderSegment\">");
					out.println("<INPUT TYPE=button VALUE=\""+cancelbutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							cancelbutton+"'; submit();\" WIDTH=\"150\" style=\"width:150;\">");
					out.println("</TD>");

					if( helpButtonRequired() )
					{
						out.println( "<TD align=center class=\"borderSegment\">" );
						writeHelpButton(out,req.getContextPath()+"/help/index.html",null, 150, translator);
						out.print( "</TD>");

					}
					out.println("</TR>");

					out.println("</TABLE>");
					out.println("</td></tr></table>");
					out.println("</td></tr></table>");
				}
				else if (operation == OP_DELUSER)
				{
					// In this mode aclname carries the user chosen on the picker page.
					String user = aclname;
					String[] acls=aclmanager.getAcls();
					out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"bordersegmentTable\">");
    				out.println("<tr><td class=\"borderSegment\">");
    				out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
					out.println("<tr><td class=\"borderSegment\">");
					out.println("<TABLE BORDER=0 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
					out.println("<TR><TD COLSPAN=2 align=center class=\"borderSegment\"><B>"+ heading+"</B></TD></TR>");
					out.println("<TR><TD COLSPAN=2 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
					out.println("<TR><TD COLSPAN=2 ALIGN=CENTER class=\"borderSegment\">");
					out.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=2>");
					out.println("<TR><TH class=\"borderSegment\">");
					// The name is escaped before it is substituted into the heading text.
					Object[] userarg = { htmlEscape(user) };
					// Hidden USER field read by doDelUserAllACL on confirmation.
					out.println("<INPUT TYPE=hidden NAME=\"USER\" VALUE=\"" + htmlEscape(user) + "\">");
					out.println(translator.format("acls.containinguser", "Groups containing user {0}",userarg)+"</TH></TR>");
					out.println("<TR><TD ALIGN=CENTER class=\"borderSegment\">");

					// Every group is checked and those for which isValid reports the user are
					// listed.
					for(int n=0; n< acls.length; n++)
					{
						if( aclmanager.isValid(acls[n], user) )
						{
							out.println(htmlEscape(acls[n])+"<BR>");
						}
					}

					out.println("</TD></TR></TABLE>");
					out.println("<TR><TD COLSPAN=2 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
					out.println("<tr><td align=center class=\"borderSegment\"><table>");
					out.println("<TR><TD ALIGN=CENTER class=\"borderSegment\">");
					// The Confirm button, which routes to doDelUserAllACL.
					out.println("<INPUT TYPE=button VALUE=\""+basebutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							basebutton+"'; submit();\" WIDTH=\"100\" style=\"width:100;\">");
					out.println("</TD>");
					out.print("<TD ALIGN=CENTER class=\"borderSegment\">");
					out.println("<INPUT TYPE=button VALUE=\""+cancelbutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							cancelbutton+"'; submit();\" WIDTH=\"100\" style=\"width:100;\">");
					out.println("</TD>");

					if( helpButtonRequired() )
					{
						out.println( "<TD align=center class=\"borderSegment\">" );
						writeHelpButton(out,req.getContextPath()+"/help/index.html",null, 100, translator);
						out.print( "</TD>");

					}
					out.println("</TR>");

					out.println("</tr></td></table>");
					out.println("</TABLE>");
					out.println("</tr></td></table>");
					out.println("</tr></td></table>");
				} 
				else if (operation == OP_SELECT)
				{
					// User-picker layout: a single-select list of every user and the commit and
					// cancel buttons.
					out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"bordersegmentTable\">");
    				out.println("<tr><td class=\"borderSegment\">");
    				out.println("<TABLE BORDER=1 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
					out.println("<tr><td class=\"borderSegment\">");
					out.println("<TABLE BORDER=0 class=\"bordersegmentTable\" cellpadding=1 cellspacing=4>");
					out.println("<TR><TD COLSPAN=2 align=center class=\"borderSegment\" ><B>"+heading+"</B></TD></TR>");
					out.println("<TR><TD COLSPAN=2 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
					out.println("<TR>");
					// The chosen name is posted as USERS and read by processDelUserAllACLs.
					out.println("<TD ALIGN=CENTER COLSPAN=2 class=\"borderSegment\"><SELECT SIZE=10 NAME=\"USERS\">");
                    String []userNames = userbox.getUserNames();
					for(int n=0; n< userNames.length; n++)
					{
						out.println("<OPTION value =\""+htmlEscape(userNames[n])+"\">"+htmlEscape(userNames[n])+"</OPTION>");
					}
					out.println("</SELECT></TD></TR>");
					out.println("<TR><TD COLSPAN=2 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
					out.println("<tr><td align=center class=\"borderSegment\"><table>");
					out.println("<TR><TD ALIGN=CENTER class=\"borderSegment\">");
					// Commit label "Delete this User", which doPost routes to the confirmation
					// page.
					out.println("<INPUT TYPE=button VALUE=\""+basebutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							basebutton+"'; submit();\" WIDTH=\"120\" style=\"width:120;\">");
					out.println("</TD>");
					out.print("<TD ALIGN=CENTER class=\"borderSegment\">");
					out.println("<INPUT TYPE=button VALUE=\""+cancelbutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							cancelbutton+"'; submit();\" WIDTH=\"120\" style=\"width:120;\">");
					out.println("</TD>");

					if( helpButtonRequired() )
					{
						out.println( "<TD align=center class=\"borderSegment\">" );
						writeHelpButton(out,req.getContextPath()+"/help/index.html",null, 120, translator);
						out.print( "</TD>");

					}
					out.println("</TR>");

					out.println("</tr></td></table>");
					out.println("</TABLE>");
					out.println("</tr></td></table>");
					out.println("</tr></td></table>");
				}
				else
				{
					// Generic layout for any other code: shows aclname and posts it in a hidden
					// field named aclname.
					out.println("<TD class=\"borderSegment\">" + htmlEscape(aclname)+
							"<INPUT TYPE=hidden NAME=\"aclname\" VALUE=\"" + htmlEscape(aclname)+ "\"</TD></TR>");
					out.println("<TR><TD COLSPAN=2 class=\"borderSegment\"><P class=\"borderSegment\"></TD></TR>");
					out.println("<TR><TD ALIGN=CENTER class=\"borderSegment\">");
					out.println("<INPUT TYPE=button VALUE=\""+basebutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							basebutton+"'; submit();\" WIDTH=\"120\" style=\"width:120;\">");
					out.println("</TD>");
					out.print("<TD ALIGN=CENTER class=\"borderSegment\">");
					out.println("<INPUT TYPE=button VALUE=\""+cancelbutton+"\" onclick=\"document.forms[0].elements['Op'].value='"+
							cancelbutton+"'; submit();\" WIDTH=\"120\" style=\"width:120;\">");
					out.println("</TD></TR>");
					out.println("</TABLE>");
				}
				// Every branch ends the page here.
				out.println("</CENTER>");
				out.println("</FORM></BODY></HTML>");
	}

	/**
	 * Checks the typed name in order: space, comma, double quote, then fewer than 2 characters,
	 * and the first failure writes its own error. For example "a,b" passes the space check and
	 * fails the comma check, and "x" fails only the length check. On success the new group's
	 * modify page follows.
	 */
	private void doCreateACL(HttpServletRequest req,
				HttpServletResponse res)
		throws ServletException,IOException
	{
		String newname = req.getParameter("ACLS");
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");


		// A missing ACLS parameter falls through to the "problem reading the form values" error.
		if ( newname != null ) 
		{
			// check for no spaces in the acl
			int v = newname.indexOf(" ");
			if ( v > -1 )
			{
				errorMessage(	req,
						res,
						translator.str("errormessage.whilecreatingacl", _errorCreate),
						translator.str("errormessage.aclnamecantcontainspace", "A group name cannot contain a space."));

				return;
			}

			int c = newname.indexOf(",");
			if ( c > -1)
			{
				errorMessage(	req,
						res,
						translator.str("errormessage.whilecreatingacl", _errorCreate),
						translator.str("errormessage.aclnamecantcontaincomma", "A group name cannot contain a comma (,)."));
				return;
			}

			int dq = newname.indexOf("\"");
			if (dq > -1)
			{
				errorMessage(	req,
						res,
						translator.str("errormessage.whilecreatingacl", _errorCreate),
						translator.str("errormessage.aclnamecannotcontainquotes", "A group name cannot contain quotes (\")."));
				return;
			}

			// Length is counted in chars, so an empty or one-character name is refused.
			if( newname.length()  < 2 )
			{
				errorMessage(	req,
						res,
						translator.str("errormessage.whilecreatingacl", _errorCreate),
						translator.str("errormessage.requestedaclnamemustbemorethanonechar", "The requested group name must be more than 1 character long."));
				return;
			}

			// Refusals from createACL arrive as AclException, and their message becomes the error
			// description.
			try
			{
				aclmanager.createACL(newname);
			}
			catch(AclException e)
			{
				 errorMessage(	req,
						res,
						translator.str("errormessage.whilecreatingacl", _errorCreate),
						e.getMessage());
				return;
			}

			// processModifyACL reads the same ACLS parameter, so the page shows the group just
			// created.
			processModifyACL( req,res);
			return;
		}

		
		errorMessage(	req,
				res,
				translator.str("errormessage.whilecreatingacl", _errorCreate),
				translator.str("errormessage.problemreadingtheformvaluessubmitted", _problemValues));
		return;
	}

	/**
	 * Adds each selected user to the group named in the hidden ACLS field, then re-renders the
	 * modify page.
	 */
	private void doAddUserACL(HttpServletRequest req,
							HttpServletResponse res)
		throws ServletException,IOException
	{

		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		String name= req.getParameter("ACLS");
		String[] users = req.getParameterValues("USERS");

		// Pressing Add with no user selected leaves USERS absent and ends on the form error.
		if( name != null &&  users != null )
		{
			for( int i=0; i < users.length; i++ )
			{
				String username =users[i];
				try
				{
					// A failure for one user is only logged, and the loop goes on with the rest,
					// so the admin sees only the refreshed lists.
					aclmanager.addUserToACL(name, username);
				}
				catch (UserException ufe)
				{
					LogFile.println( username+" already in "+ name);
				}
				catch (IOException ioe)
				{
					LogFile.println( "Error: Acls: "+ name+ " caused IOException when saving");
				}
			}
			
			// The re-rendered lists show which additions took effect.
			processModifyACL( req,res);
			return;
		}

		errorMessage(	req,
				res,
				translator.str("errormessage.whilemodifyingacl", "Error - while modifying group"),
				translator.str("errormessage.problemreadingtheformvaluessubmitted", _problemValues));
		return;
	}

	/**
	 * Removes each selected member named in ACLUSERS from the group in ACLS, then re-renders the
	 * modify page.
	 */
	private void doDelUserACL(HttpServletRequest req,	HttpServletResponse res)
		throws ServletException,IOException
	{

		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		String name= req.getParameter("ACLS");
		String[] users = req.getParameterValues("ACLUSERS");

		if( name !=null &&  users !=null )
		{
			for(int i=0;i < users.length; i++)
			{
				String token =users[i];

				try
				{
					// UserException and IOException are logged per user, and the remaining
					// removals still run.
					aclmanager.removeUserFromACL(name, token);
				}
				catch (UserException unfe )
				{
					LogFile.println("Error: Acls: "+ name+ " user not found when removing");
				}
				catch (IOException ioe)
				{
					LogFile.println("Error: Acls: "+ name+ " caused IOException when saving after removing User");
				}
			}
			
			processModifyACL( req,res);
			return;
		}

		errorMessage(	req,
				res,
				translator.str("errormessage.whilemodifyingacl", "Error - while modifying group"),
				translator.str("errormessage.problemreadingtheformvaluessubmitted", _problemValues));
		return;
	}

	/**
	 * USER comes from the hidden field on the confirmation page.
	 */
	private void doDelUserAllACL(HttpServletRequest req,
					HttpServletResponse res)
		throws ServletException,IOException
	{
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		String user= req.getParameter("USER");
		if( user !=null )
		{
			// No exception is caught here; after the call the main list is shown.
			aclmanager.removeUserFromAllACLs(user);
			
			processMainPage( req,res);
			return;
		}

		errorMessage(	req,
				res,
				translator.str("errormessage.whilemodifyingacl", "Error - while modifying group"),
				translator.str("errormessage.problemreadingtheformvaluessubmitted", _problemValues));
		return;
	}

	/**
	 * Deletes the group named in the hidden ACLS field and shows the main list. It does not check
	 * views or maps itself; that check only decides whether the delete form offers its button.
	 */
	private void doDeleteACL(HttpServletRequest req,
				HttpServletResponse res)
		throws ServletException,IOException
	{
		Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "groups");
		String delname = req.getParameter("ACLS");
		if ( delname != null ) 
		{
			aclmanager.deleteACL(delname);
			
			processMainPage(  req,res);
			return;
		}

		errorMessage(	req,
				res,
				translator.str("errormessage.whiledeletingacl", _errorDelete),
				translator.str("errormessage.problemreadingtheformvaluessubmitted", _problemValues));

		return;
	}


	public String getServletInfo()
	{
		// The servlet description returned to the container.
		return "Group Admin Servlet";
	}

}
