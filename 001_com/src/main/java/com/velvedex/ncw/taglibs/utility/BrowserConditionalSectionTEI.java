package com.velvedex.ncw.taglibs.utility;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.ValidationMessage;

/**
	The extra information class for the BrowserConditionalSectionTag.
	
	@see <a href=BrowserConditionalSectionTag.html>BrowserConditionalSectionTag</a>
	@see <a href=BrowserConditionalNames.html>BrowserConditionalNames</a>
*/
public class
		BrowserConditionalSectionTEI
extends TagExtraInfo 
implements BrowserConditionalNames {

	/**
		<p>Verifies that values passed to the tag are valid. If the browser name
		is specified as a JSP time expression, it is not validated.</p>
		
		@param data The object describing all the tag's attributes
		@return null if no errors were encountered.
	*/
	public ValidationMessage[] validate (TagData data) {
		Object attValObj = data.getAttribute("browser");
		
		// Values given by request-time expressions are not known at translation time and are not
		// checked; an absent attribute passes.
		if(attValObj == null || attValObj == TagData.REQUEST_TIME_VALUE)
			return null;
		else {
			String browser = (String)attValObj;
			
			// Comparison ignores case by lowercasing; these are the only three acronyms accepted.
			if(browser.toLowerCase().equals("fx") ||
			   browser.toLowerCase().equals("ie") ||
			   browser.toLowerCase().equals("ns"))
				return null;
			else {
				// A single message flags the unsupported acronym and lists the accepted ones.
				ValidationMessage validationMsg[] = new ValidationMessage[1];
				validationMsg[0] = new ValidationMessage(
						data.getId(), 
						"Unsupported browser acronym '" + browser +
							"'. Supported browser acronyms are '" +
							"fx" + "', '" +
							"ie" + "', for all other browsers use the '" +
							"ns" + "' acronym.");
				return validationMsg;
				}
			}
		}
	}
