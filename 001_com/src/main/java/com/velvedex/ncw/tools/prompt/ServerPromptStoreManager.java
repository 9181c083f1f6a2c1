/*
 * Keeps prompt definitions in the store namespace "ncwPrompts" and caches a map from each prompt's
 * name to its store key. The single instance registers itself as a change listener, so any store
 * change rebuilds the map and queues an "update webtop menus" command. Adding or removing through
 * this class writes the store and then rebuilds the map directly. Lookups go from name to key,
 * from key to Nova definition, and from definition to NCWPrompt.
 */
package com.velvedex.ncw.tools.prompt;

import com.ibm.tivoli.ncw.configstore.StoreChangeEvent;
import com.ibm.tivoli.ncw.configstore.StoreChangeListener;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.configstore.Store;
import com.velvedex.ncw.configstore.StoreObjectKey;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ServerPromptStoreManager
 * a store based prompt management
 */
public class ServerPromptStoreManager implements StoreChangeListener,
		ServerPromptStoreManagerIfc {

	private final static String PROMPT_NAMESPACE = "ncwPrompts";

	private static ServerPromptStoreManagerIfc _INSTANCE = null;

	private Store _promptStore = null;
	/**
	 * Maps prompt name to store key; readStore rebuilds it as a whole and never edits it in place.
	 */
	private Map<String, String> _promptKeys;

	private ServerPromptStoreManager() {
		_promptStore = Store.getRoot(PROMPT_NAMESPACE);
		_promptStore.addChangeListener(this);

		// Fills _promptKeys; every other method relies on it being non-null once construction
		// finishes.
		readStore();

	}

	@Override
	public NCWPrompt getPrompt(String promptName) {
		// Stays null when the name is unknown, when the key has no Nova, or when NCWPrompt rejects
		// the definition with IllegalArgumentException; the first two cases are logged as
		// warnings.
		NCWPrompt result = null;

		String promptKey = (String) _promptKeys.get(promptName);

		Utility.debug(5, "Request for promptKey:" + promptKey);

		if (promptKey != null) {
			Nova promptDef = _promptStore.getNova(promptKey);

			Utility.debug(5, "Retrieved Prompt: {0}", new Object[] { promptDef });

			if (promptDef != null) {
				try {
					result = new NCWPrompt(promptDef);
				} catch (IllegalArgumentException iae) {
					Utility.printStackTrace(iae);
					result = null;
				}
			} else {
				LogFile
						.println("WARNING ServerPromptStoreManager.getPrompt() Unable to find Nova store object for "
								+ promptKey);
			}
		} else {
			LogFile
					.println("WARNING ServerPromptStoreManager.getPrompt() Unable to find Prompt key for "
							+ promptName);
		}

		return result;
	}

	@Override
	public List<String> getPromptNames() {
		// A snapshot of the names at call time, in HashMap order; later store changes do not alter
		// it.
		List result = Arrays.asList(_promptKeys.keySet().toArray());

		assert result != null;

		return result;
	}

	@Override
	public boolean promptExists(String promptName) {
		return _promptKeys.keySet().contains(promptName);
	}

	@Override
	public void addPrompt(NCWPrompt prompt) throws Exception {
		Nova promptDefinition = prompt.getDefinition();
		boolean modify = false;

		String name = (String) promptDefinition.getProperty("name");

		// Checked against the cached map before readStore runs, so it reflects whether the name
		// existed before this write; only a replacement queues the menu resync here.
		if (promptExists(name)) 
			modify = true;
		_promptStore.putNova(name, promptDefinition);
		if (modify) 
			createToolResyncCommand();
		readStore();
	}

	@Override
	public void removePrompt(String promptName) throws Exception {

		_promptStore.removeNova(promptName);

		readStore();

	}

	/**
	 * Lazily creates the one instance on first call; synchronized so concurrent first calls build
	 * it only once.
	 */
	public final static synchronized ServerPromptStoreManagerIfc getInstance() {
		if (_INSTANCE == null)
			_INSTANCE = new ServerPromptStoreManager();
		return _INSTANCE;
	}

	private void readStore() {
		StoreObjectKey[] storeKeys = _promptStore.getStoreKeys();
		// Built in a local map and assigned in one step at the end. Keys whose Nova is missing are
		// logged and skipped. If two definitions share a name, the one read later keeps the name.
		Map<String, String> newPrompts = new HashMap(storeKeys.length);
		for (int i = 0; i < storeKeys.length; i++) {
			String key = storeKeys[i].getKey();
			Nova def = _promptStore.getNova(key);
			if (def != null) {
				String name = (String) def.getAttributeValueByName("name");
				newPrompts.put(name, key);
			} else {
				LogFile
						.println("WARNING ServerPromptStoreManager.readStore() Unable to find Nova store object for "
								+ key);
			}
		}

		_promptKeys = newPrompts;
	}

	private void createToolResyncCommand() {
		Command toolCommand = new Command("update webtop menus");
		CommandQueue.getInstance().addCommand(toolCommand);

	}

	/**
	 * Called on store changes: rebuilds the name map, then queues the resync command so the menus
	 * follow the store.
	 */
	public void StoreChanged(StoreChangeEvent event) {
		readStore();
		createToolResyncCommand();
	}
}
