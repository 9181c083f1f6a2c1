package com.velvedex.ncw.tooleditor;

import com.velvedex.ncw.tooleditor.admin.ToolEditorDataManager;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This action is used to delete a tool definition from the SAC.
 * 
 * @see Action
 */
public class DeleteToolAction extends Action {

	/**
	 * This method performs the necessary steps to delete a tool definition
	 * from the SAC. Exceptions thrown by the ToolEditorDataManager are used to
	 * detect the success or failure of the ToolEditorDataManager in deleting
	 * the SAC entry into forwarding to the appropriate success or error
	 * notification pages.
	 * 
	 * @param mapping
	 *            the ActionMapping
	 * @param form
	 *            the Tool form (ToolListForm)
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 * @return a forward reference to the next page (success or error) error
	 *         page.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String toolName = request.getParameter("toolName");
		ToolEditorDataManager toolMgr;
		ToolListForm toolListForm;
		ActionErrors errors;

		// An empty name is rejected before the data manager is called.
		if (toolName == null || "".equals(toolName)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"error.server.delete.toolnameempty"));
			saveErrors(request, errors);
			LogFile.println("ERROR DeleteToolAction.execute() Tool name is empty");
			// Forwards to the same error page that is used when the deletion fails.
			return (mapping.findForward("toolServerError"));
		}

		Utility.debug(2,
				"DeleteToolAction.execute() Deleting Tool: " + toolName);
		toolMgr = ToolEditorDataManager.getInstance();
		try {
			// Any ToolEditorException means the deletion failed, and the user is sent to the error
			// page.
			toolMgr.deleteTool(toolName);
		} catch (ToolEditorException tee) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"error.server.delete", toolName));
			saveErrors(request, errors);
			Utility.printStackTrace(tee);
			return (mapping.findForward("toolServerError"));
		}

		// Update the toolName reference in toolListForm to the toolName that
		// was just deleted
		toolListForm = (ToolListForm) form;
		// Done only after a successful delete, so the form never names a tool that was not
		// deleted.
		toolListForm.setToolName(toolName);

		Utility.debug(2,
				"DeleteToolAction.execute() Deleted Tool: " + toolName);

		return (mapping.findForward("success"));
	}

}
