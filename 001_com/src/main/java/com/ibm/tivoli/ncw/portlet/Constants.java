/*
 * Names of the edit form's save and cancel buttons as sent in requests.
 */
package com.ibm.tivoli.ncw.portlet;

public class Constants
{
	// Form button names
	public static final String EDIT_FORM_BUTTON_NAME_SAVE = "saveButton";

	public static final String EDIT_FORM_BUTTON_NAME_CANCEL = "cancelButton";

}
