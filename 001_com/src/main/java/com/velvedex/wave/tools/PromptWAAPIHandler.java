package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.tools.prompt.NCWPrompt;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManager;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.ncw.waapi.WAAPIHandler;
import com.velvedex.ncw.waapi.WAAPIMessage;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The Prompt WAAPI handler class which dispatches the WAAPI requests.
 */
public class PromptWAAPIHandler extends WAAPIHandler {

	private WAAPIPromptValidator _validator;
	private WAAPIPromptConverter _converter;
	private Locale _defaultLocale;
	private WAVEDataParser _novaParser;

	private static final String PROMPT_HANDLER_NAME = "prompt";

	/**
	 * Selects the pre-check savePrompt runs before the common validation; CREATEORREPLACE runs no
	 * pre-check, so it adds new prompts and overwrites existing ones.
	 */
	private static enum PromptMode {
		CREATE, MODIFY, CREATEORREPLACE
	} ;

	/**
	 * Default Constructor
	 */

	public PromptWAAPIHandler() {
		// Every list, validation message and translation in this handler uses this one fixed
		// locale, whatever the caller's locale is.
		_defaultLocale = new Locale("en", "us");
		_novaParser = new WAVEDataParser();
		_converter = new WAAPIPromptConverter();
		_validator = new WAAPIPromptValidator();
	}

	/**
	 * Get the method name that this class is registered for.
	 * @return the method name that this class is registered for.
	 */

	@Override
	public String getHandlerName() {
		return PROMPT_HANDLER_NAME;
	}

	/**
	 * Get the Prompt List hosted on the server.
	 * @param ignore unused
	 * @return the prompt list.
	 */
	public String getList(Vector ignore) {
		// Only the header line, the star line and one line per prompt name are added, so an empty
		// store still returns the header and the stars.
		WAAPIMessage msg = new WAAPIMessage();

		List<String> prompts = ServerPromptStoreManager.getInstance().getPromptNames();
		String[] promptsArray = prompts.toArray(new String[prompts.size()]);
		// Sorts with locale-aware comparison under the default locale rather than plain String
		// order.
		Utility.sortI18NStringArray(promptsArray, _defaultLocale);

		NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "prompteditor");

		msg.addMessage(translator.str("waapi.promptlist.header", "Prompts hosted on the server:"));
		msg.addMessage(Utility.appendStars());

		for (int i = 0; i < promptsArray.length; i++) {
			msg.addMessage(promptsArray[i]);
		}

		return msg.getMessages();
	}

	/**
	 * Create prompt(s).
	 * @param promptData vector of novas representing new prompts.
	 * @return the messages from the server in XML format.
	 */
	public String createPrompt(Vector promptData) {
		WAAPIError error = new WAAPIError();

		Utility.debug(2, "PromptWAAPIHandler.createPrompt(): Creating Prompt(s): " + promptData.size());
		int promptsSaved = savePrompt(promptData, error, PromptMode.CREATE);
		Utility.debug(2, "PromptWAAPIHandler.createPrompt(): Created Prompt(s): " + promptsSaved);

		// An empty string means every prompt was saved; otherwise the result is the collected
		// messages with the error prefix added once.
		return error.hasError() ? error.addErrorPrefix().getMessages() : "";
	}

	/**
	 * Modify prompt(s).
	 * @param promptData vector of novas representing new prompts.
	 * @return the messages from the server in XML format.
	 */
	public String modifyPrompt(Vector promptData) {
		WAAPIError error = new WAAPIError();

		Utility.debug(2, "PromptWAAPIHandler.modifyPrompt(): Modifying Prompt(s): " + promptData.size());
		// If the length of promptData is 0, then nothing gets saved.
		int promptsSaved = savePrompt(promptData, error, PromptMode.MODIFY);
		Utility.debug(2, "PromptWAAPIHandler.createPrompt(): Modified Prompt(s): " + promptsSaved);

		return error.hasError() ? error.addErrorPrefix().getMessages() : "";
	}

	/**
	 * Create or replace prompt(s).
	 * @param promptData vector of novas representing new prompts.
	 * @return the messages from the server in XML format.
	 */
	public String createOrReplacePrompt(Vector promptData) {
		WAAPIError error = new WAAPIError();

		Utility.debug(2, "PromptWAAPIHandler.createOrReplacePrompt(): Creating or replacing Prompt(s): " + promptData.size());
		int promptsSaved = savePrompt(promptData, error, PromptMode.CREATEORREPLACE);
		Utility.debug(2, "PromptWAAPIHandler.createOrReplacePrompt(): Created or replaced Prompt(s): " + promptsSaved);

		return error.hasError() ? error.addErrorPrefix().getMessages() : "";
	}

	/**
	 * Save the prompt.
	 *
	 * @param promptData vector of prompt Novas (in string form)
	 * @param error error marker
	 * @param mode mode of the save operation (create, replace, modify)
	 * @return the number of prompts saved.
	 */
	private int savePrompt(Vector promptData, WAAPIError error, PromptMode mode) {
		// The count starts at the number of entries, and each skipped or failed entry subtracts
		// one, so the result is never above promptData.size().
		int promptsSaved = promptData.size();

		for (int i = 0; i < promptData.size(); i++) {
			try {
				// A non-String element makes this cast throw; the catch below records it for that
				// entry only, and the loop goes on with the next one.
				Nova promptNova = _novaParser.parseString((String) promptData.get(i));

				String promptName = getPromptName(promptNova);
				if (mode == PromptMode.CREATE) {
					// In CREATE mode an existing name is rejected before full validation, so a
					// prompt is never overwritten here.
					boolean noError = _validator.validateDuplicatePrompt(promptName, error, _defaultLocale);

					if (!noError) {
						promptsSaved--;
						// Skips conversion and storing, so a rejected name leaves the stored
						// prompt untouched.
						continue;
					}
				} else if (mode == PromptMode.MODIFY) {
					boolean noError = _validator.validatePromptExists(promptName, error, _defaultLocale);

					if (!noError) {
						promptsSaved--;
						continue;
					}
				}

				// Runs for every mode; the pre-checks above only add a name rule on top of it.
				boolean noValidationError = _validator.validate(promptNova, error, _defaultLocale);
				if (!noValidationError) {
					promptsSaved--;
				} else {
					// Conversion comes only after validation passes, so a rejected nova is never
					// converted or stored.
					_converter.convertPrompt(promptNova);
					ServerPromptStoreManager.getInstance().addPrompt(new NCWPrompt(promptNova));
					Utility.debug(2, "PromptWAAPIHandler.savePrompt(): Saved " + promptName);
				}
			} catch (Exception e) {
				NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "prompteditor");

				error.addMessage(translator.format("error.generic.save", "Cannot save Prompt - {0}", new String[] { e.toString()} ));
				Utility.printStackTrace(e);
				promptsSaved--;
			}
		}

		// The messages are logged here, and each public caller returns the same error object to
		// its client.
		if (error.hasError()) {
			LogFile.println("WARNING PromptWAAPIHandler.savePrompt() " + error.getMessages());
		}

		return promptsSaved;
	}

	/**
	 * Delete the Prompt(s).
	 * @param promptData vector of novas representing the prompts. Only the name is used.
	 * @return the messages from the server in XML format.
	 */
	public String deletePrompt(Vector promptData) {
		WAAPIError error = new WAAPIError();
		// Starts at the number of entries, and each entry that is not found or fails subtracts
		// one, the same as the save count.
		int promptsDeleted = promptData.size();

		Utility.debug(2, "PromptWAAPIHandler.deletePrompt(): Deleting Prompt(s): " + promptData.size());
		for (int i = 0; i < promptData.size(); i++) {
			try {
				Nova promptNova = _novaParser.parseString((String) promptData.get(i));
				String promptName = getPromptName(promptNova);
				// A name that does not exist adds a message to error, so deleting an unknown
				// prompt makes the whole call report an error.
				boolean noError = _validator.validatePromptExists(promptName, error, _defaultLocale);

				if (!noError) {
					promptsDeleted--;
				} else {
					ServerPromptStoreManager.getInstance().removePrompt(promptName);
					Utility.debug(2, "PromptWAAPIHandler.deletePrompt(): Deleted " + promptName);
				}
			} catch (Exception e) {
				NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "prompteditor");

				error.addMessage(translator.format("error.generic.delete", "Cannot delete Prompt - {0}", new String[] { e.toString()} ));
				Utility.printStackTrace(e);
				promptsDeleted--;
			}
		}

		if (error.hasError()) {
			LogFile.println("WARNING PromptWAAPIHandler.deletePrompt()" + error.getMessages());
		}

		Utility.debug(2, "PromptWAAPIHandler.deletePrompt(): Deleted Prompt(s): " + promptsDeleted);
		return error.hasError() ? error.addErrorPrefix().getMessages() : "";
	}

	/**
	 * Helper method to get the prompt name.
	 * @param promptNova prompt nova.
	 * @return the prompt name.
	 * @throws NoSuchItemException if the name cannot be retrieved.
	 */
	private String getPromptName(Nova promptNova) throws NoSuchItemException {
		// Throws NoSuchItemException when the nova has no name property; callers catch it as a
		// generic per-entry failure.
		return (String) promptNova.getProperty("name");
	}
}
