package com.velvedex.ncw.tooleditor;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorDataManager;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;
import com.velvedex.ncw.tooleditor.admin.ToolUtilities;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This action is used to retrieve a tool definition to the SAC.
 * 
 * @see Action
 */
public class EditToolAction extends Action {

	/**
	 * This method performs the necessary steps to retrieve a tool definition
	 * from the SAC. Exceptions thrown by the ToolEditorDataManager are used to
	 * detect the success or failure of the ToolEditorDataManager in retrieving
	 * the SAC entry into forwarding to the appropriate success or error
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
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String toolName = request.getParameter("toolName");
		ToolDefinitionForm toolDefForm;
		ToolDefinition toolDef = null;
		ToolEditorDataManager toolMgr;
		ActionErrors errors;

		// Prevent the page from being cached by the browser and proxies.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		// An Expires value of 0 marks the page as already expired.
		response.setDateHeader("Expires", 0);

		// An empty name is rejected before any lookup.
		if (toolName == null || "".equals(toolName)) {
			errors = new ActionErrors();
			errors
					.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
							"error.server.edit.toolnameempty"));
			saveErrors(request, errors);
			LogFile.println("ERROR EditToolAction.execute() Tool name is empty");
			return (mapping.findForward("toolServerError"));
		}

		Utility.debug(2,
				"EditToolAction.execute() Editing Tool: " + toolName);

		toolMgr = ToolEditorDataManager.getInstance();
		try {
			toolDef = toolMgr.getTool(toolName);
		} catch (ToolEditorException tee) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"error.server.edit.notexist", toolName));
			saveErrors(request, errors);
			Utility.printStackTrace(tee);
			return (mapping.findForward("toolServerError"));
		}

		toolDefForm = (ToolDefinitionForm) form;
		// Copies matching bean properties from the definition onto the form; a null toolDef would
		// fail here, before the null check below.
		BeanUtils.copyProperties(toolDefForm, toolDef);

		if (toolDef != null) {
			// Each helper splits all known items into available and selected lists for the form.
			processGroups(toolDef, toolDefForm, request);
			processCgiFields(toolDef, toolDefForm, request);
			processClasses(toolDef, toolDefForm, request);
		}
		
		return (mapping.findForward("success"));
	}

	private void processClasses(ToolDefinition toolDef,
			ToolDefinitionForm defForm, HttpServletRequest request) {
		List availClasses;
		List selClasses;
		Collection selClassIds;

		selClassIds = toolDef.getAccessClassesSelected();

		availClasses = new ArrayList();
		selClasses = new ArrayList();
		ToolUtilities.getInstance().populateClassLists(selClassIds,
				availClasses, selClasses, I18NLocale.getLocale(request));
		defForm.setAccessClassesAvail(availClasses);
		defForm.setAccessClassesSelected(selClasses);
	}

	private void processCgiFields(ToolDefinition toolDef,
			ToolDefinitionForm defForm, HttpServletRequest request) {
		List allFields;
		List availFields;
		List selFields;
		Iterator allFieldsIt;
		Collection origSelFields;
		Object field;

		allFields = ToolEditorDataManager.getInstance().getAllFields();
		origSelFields = toolDef.getCgiFieldsSelected();
		// No stored selection means every field is offered as available and none as selected.
		if (origSelFields == null) {
			// No fields selected: return all fields as available
			Utility.sortI18NStringList(allFields, I18NLocale.getLocale(request));
			defForm.setCgiFieldsAvail(allFields);
			defForm.setCgiFieldsSelected(new ArrayList());

			return;		
		}
		availFields = new ArrayList();
		selFields = new ArrayList();
		allFieldsIt = allFields.iterator();
		while (allFieldsIt.hasNext()) {
			field = allFieldsIt.next();
			// Relies on equals between the full list and the stored selection; a selected entry
			// missing from the full list is dropped.
			if (origSelFields.contains(field)) {
				selFields.add(field);
			} else {
				availFields.add(field);
			}
		}

		// Both lists are sorted for the request locale before display.
		Utility.sortI18NStringList(availFields, I18NLocale.getLocale(request));
		Utility.sortI18NStringList(selFields, I18NLocale.getLocale(request));
		defForm.setCgiFieldsAvail(availFields);
		defForm.setCgiFieldsSelected(selFields);
	}

	private void processGroups(ToolDefinition toolDef,
			ToolDefinitionForm defForm, HttpServletRequest request) {
		List allGroups;
		List availGroups;
		List selGroups;
		Collection origSelGroups;
		Iterator allGroupsIt;
		Object group;

		allGroups = ToolEditorDataManager.getInstance().getAllGroups();
		// Unlike the field selection, a null group selection is not handled and throws at
		// contains.
		origSelGroups = toolDef.getAccessGroupsSelected();
		availGroups = new ArrayList();
		selGroups = new ArrayList();
		allGroupsIt = allGroups.iterator();
		while (allGroupsIt.hasNext()) {
			group = allGroupsIt.next();
			if (origSelGroups.contains(group)) {
				selGroups.add(group);
			} else {
				availGroups.add(group);
			}
		}

		Utility.sortI18NStringList(availGroups, I18NLocale.getLocale(request));
		Utility.sortI18NStringList(selGroups, I18NLocale.getLocale(request));
		defForm.setAccessGroupsAvail(availGroups);
		defForm.setAccessGroupsSelected(selGroups);
	}

}
