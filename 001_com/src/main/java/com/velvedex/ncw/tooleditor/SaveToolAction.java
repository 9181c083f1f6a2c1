package com.velvedex.ncw.tooleditor;

import com.velvedex.ncw.tooleditor.admin.ToolEditorDataManager;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;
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
 * This action is used to save a tool definition to the SAC.
 * 
 * @see Action
 */
public class SaveToolAction extends Action {

	/**
	 * This method performs the necessary steps to save a tool definition to
	 * the SAC. Exceptions thrown by the ToolEditorDataManager are used to
	 * detect the success or failure of the ToolEditorDataManager in saving the
	 * SAC entry into forwarding to the appropriate success or error
	 * notification pages.
	 * 
	 * @param mapping
	 *            the ActionMapping
	 * @param form
	 *            the Tool form (ToolDefinitionForm)
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 * @return a forward reference to the next page (success or error) error
	 *         page.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		ToolDefinitionForm toolDefForm = (ToolDefinitionForm) form;
		String toolName;
		ToolEditorDataManager toolMgr;
		ActionErrors errors;

		// The name saved or renamed to is the form's current name field.
		toolName = toolDefForm.getNameField();
		toolMgr = ToolEditorDataManager.getInstance();
		// A new tool or an unchanged name is saved in place; a changed name is handled as a
		// rename.
		if (!isRenameTool(toolDefForm)) {
			Utility.debug(2,
					"SaveToolAction.execute() Saving Tool: " + toolName);
			try {
				toolMgr.saveTool(toolDefForm);
			} catch (ToolEditorException tee) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"error.server.save", toolName));
				saveErrors(request, errors);
				Utility.printStackTrace(tee);
				return (mapping.findForward("toolServerError"));
			}
		} else {
			Utility.debug(2,
					"SaveToolAction.execute() Renaming and saving Tool: "
							+ toolName);
			try {
				// Renaming is left to the data manager, which is given both the original and the
				// new name through the form.
				ToolEditorDataManager.getInstance().renameTool(toolDefForm);
			} catch (ToolEditorException tee) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"error.server.rename", toolName));
				saveErrors(request, errors);
				Utility.printStackTrace(tee);
				return (mapping.findForward("toolServerError"));
			}
		}

		Utility.debug(2,
				"SaveToolAction.execute() Saved Tool: " + toolName);

		return (mapping.findForward("success"));
	}

	/**
	 * Returns true if a rename cgi is saving to the SAC, false otherwise.
	 * 
	 * @return True if a rename is being saved.
	 */
	private boolean isRenameTool(ToolDefinitionForm toolDefForm) {
		String origToolName = toolDefForm.getNameFieldOrig();

		// An empty original name means the tool has not been saved before, so this is not a
		// rename.
		if (origToolName == null || "".equals(origToolName)) {
			return (false);
		}

		if (origToolName.equals(toolDefForm.getNameField())) {
			return (false);
		}

		return (true);
	}
}
