/*
 * Checks a tool definition, held as a Nova tree, before it is saved, and records a translated
 * message in the caller's WAAPIError for each check that fails. Every check goes through the one
 * ToolValidator instance. Each failing ValidationResult's message key is formatted by the
 * "tooleditor" translator for the caller's locale, with DEFAULT_ERROR_MSG and the tool name as
 * arguments. validate checks the tool's name, groups and classes, and then walks its child
 * components by type. validateDuplicateTool and validateToolExists are separate single checks.
 * Every method returns false on failure and appends to the error rather than throwing.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.tooleditor.admin.ToolUtilities;
import com.velvedex.ncw.tooleditor.admin.ToolValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.wave.utility.LogFile;

import java.util.Collection;
import java.util.Locale;

class WAAPIToolValidator implements WAAPIToolConstants
{

	/**
	 * Validation specific constants.
	 **/
	private static final String DEFAULT_ERROR_MSG = "Cannot save Tool {0}";

	/**
	 * Created once in the constructor and reused for every check; it decides validity, and this
	 * class only turns its results into messages.
	 */
	private ToolValidator _validator;

	public WAAPIToolValidator()
	{
		super();
		_validator = new ToolValidator();
	}

	/**
	 * Asks checkDuplicateTool about the name; with no error it returns true, otherwise it adds one
	 * formatted message and returns false.
	 */
	public boolean validateDuplicateTool(String toolName, WAAPIError error,
			Locale locale)
	{
		NCWTranslator translator = NCWTranslatorFactory
				.getInstance().getTranslator(locale, "tooleditor");
		ValidationResult duplResult = _validator
				.checkDuplicateTool(toolName);
		if (duplResult.hasError())
		{
			error.addMessage(translator.format(duplResult
					.getMsgKey(), DEFAULT_ERROR_MSG,
					new String[]
					{
						toolName
					}));
			return false;
		}
		return true;
	}

	/**
	 * Same pattern as validateDuplicateTool but driven by checkToolExists; the translator is
	 * looked up again on each call for the given locale.
	 */
	public boolean validateToolExists(String toolName, WAAPIError error,
			Locale locale)
	{
		NCWTranslator translator = NCWTranslatorFactory
				.getInstance().getTranslator(locale, "tooleditor");
		ValidationResult existResult = _validator
				.checkToolExists(toolName);
		if (existResult.hasError())
		{
			error.addMessage(translator.format(existResult
					.getMsgKey(), DEFAULT_ERROR_MSG,
					new String[]
					{
						toolName
					}));
			return false;
		}
		return true;
	}

	/**
	 * The name, group and class checks all run regardless of earlier failures, so one call can add
	 * up to three messages before the content checks.
	 */
	public boolean validate(Nova toolNova, WAAPIError error,
			Locale locale)
	{
		boolean noError = true;
		NCWTranslator translator = NCWTranslatorFactory
				.getInstance().getTranslator(locale, "tooleditor");
		String toolName = (String) toolNova.getProperty("name",
				null);
		// Check tool name
		ValidationResult nameResult = _validator
				.checkToolName(toolName);
		if (nameResult.hasError())
		{
			error.addMessage(translator.format(nameResult
					.getMsgKey(), DEFAULT_ERROR_MSG,
					new String[]
					{
						toolName
					}));
			noError = false;
		}
		// Check tool groups
		Collection groups = ToolUtilities.getInstance()
				.getGroups(toolNova);
		ValidationResult groupsResult = _validator
				.checkGroups(groups);
		if (groupsResult.hasError())
		{
			// Unlike the other checks, this message gets a second parameter: the first entry of
			// the result's own message params.
			error.addMessage(translator.format(groupsResult
					.getMsgKey(), DEFAULT_ERROR_MSG,
					new String[]
					{
						toolName,
						groupsResult.getMsgParams()[0]
					}));
			noError = false;
		}
		// Check tool classes
		Collection classes = ToolUtilities.getInstance()
				.getClasses(toolNova);
		ValidationResult classesResult = _validator
				.checkClasses(classes);
		if (classesResult.hasError())
		{
			error.addMessage(translator.format(classesResult
					.getMsgKey(), DEFAULT_ERROR_MSG,
					new String[]
					{
						toolName,
						classesResult.getMsgParams()[0]
					}));
			noError = false;
		}
		// Check various parameters
		return (noError && validateToolContent(toolName, toolNova,
				error, translator));
	}

	/**
	 * Walks the tool's direct child components and dispatches on their type string. "access"
	 * children are skipped, and an unknown type is only logged and does not count as a failure.
	 */
	private boolean validateToolContent(String toolName,
			Nova toolNova, WAAPIError error, NCWTranslator translator)
	{
		boolean noError = true;
		for (int i = 0; i < toolNova.getNovaCount(); i++)
		{
			Nova compNode = toolNova.getNovaAt(i);
			String compNodeType = compNode.getType();
			if ("access".equals(compNodeType))
			{
				// Access components are not validated
			}
			else if ("sql".equals(compNodeType))
			{
				String sqlCmd = (String) compNode.getProperty(
						"command", null);
				ValidationResult sqlResult = _validator
						.checkSqlCmd(sqlCmd);
				if (sqlResult.hasError())
				{
					error.addMessage(translator.format(sqlResult
							.getMsgKey(), DEFAULT_ERROR_MSG,
							new String[]
							{
								toolName
							}));
					noError = false;
				}
			}
			else if ("journal".equals(compNodeType))
			{
				String jrnlEntry = (String) compNode.getProperty(
						"entry", null);
				ValidationResult jrnlResult = _validator
						.checkJournalEntry(jrnlEntry);
				if (jrnlResult.hasError())
				{
					error.addMessage(translator.format(jrnlResult
							.getMsgKey(), DEFAULT_ERROR_MSG,
							new String[]
							{
								toolName
							}));
					noError = false;
				}
			}
			else if ("cgiurl".equals(compNodeType))
			{
				String cgiUrl = (String) compNode.getProperty(
						"url", null);
				ValidationResult cgiResult = _validator
						.checkCgiUrl(cgiUrl);
				if (cgiResult.hasError())
				{
					error.addMessage(translator.format(cgiResult
							.getMsgKey(), DEFAULT_ERROR_MSG,
							new String[]
							{
								toolName
							}));
					noError = false;
				}
			}
			else if ("cmdline".equals(compNodeType))
			{
				// Once noError is false, the && short-circuits, so this and any later cmdline
				// component is not checked and adds no messages.
				noError = (noError && validateCmdCompContent(toolName,
						compNode, error, translator));
			}
			else if ("script".equals(compNodeType))
			{
				noError = (noError && validateScriptCompContent(
						toolName, compNode, error, translator));
			}
			else
			{
				// Log unrecognized tool component
				LogFile
						.println("WARNING WAAPIToolValidator.validate() Unrecognized Tool component: "
								+ compNodeType);
			}
		}

		return noError;
	}

	/**
	 * Checks each child entry of a cmdline component. Boolean.valueOf yields true only for "true"
	 * in any case, so an entry whose enabled property is missing (null) or has any other value is
	 * skipped entirely.
	 */
	private boolean validateCmdCompContent(String toolName,
			Nova compNode, WAAPIError error, NCWTranslator translator)
	{
		boolean noError = true;
		for (int i = 0; i < compNode.getNovaCount(); i++)
		{
			Nova cmdNova = compNode.getNovaAt(i);
			Boolean enabled = Boolean
					.valueOf((String) cmdNova.getProperty("enabled",
							null));
			if (enabled.booleanValue())
			{
				String execCmd = (String) cmdNova.getProperty(
						"executable", null);
				ValidationResult execResult = _validator
						.checkExecCmd(execCmd);
				if (execResult.hasError())
				{
					error.addMessage(translator.format(execResult
							.getMsgKey(), DEFAULT_ERROR_MSG,
							new String[]
							{
								toolName
							}));
					noError = false;
				}
			}
		}
		return noError;
	}

	/**
	 * A script component carries its command directly on the component node rather than on child
	 * entries, so there is a single check.
	 */
	private boolean validateScriptCompContent(String toolName,
			Nova compNode, WAAPIError error, NCWTranslator translator)
	{
		boolean noError = true;
		// Validate script command
		String execCmd = (String) compNode.getProperty("command",
				null);
		ValidationResult execResult = _validator
				.checkScriptCmd(execCmd);
		if (execResult.hasError())
		{
			error.addMessage(translator.format(execResult.getMsgKey(),
					DEFAULT_ERROR_MSG, new String[]
					{
						toolName
					}));
			noError = false;
		}
		return noError;
	}
}
