/*
 * Contract for looking up, listing, adding and removing named prompts held by a prompt store
 * manager.
 */
package com.velvedex.ncw.tools.prompt;

import java.util.List;

public interface ServerPromptStoreManagerIfc {

	public NCWPrompt getPrompt(String promptName);

	public List getPromptNames();

	public boolean promptExists(String promptName);

	public void addPrompt(NCWPrompt prompt) throws Exception;

	public void removePrompt(String promptName) throws Exception;

}
