package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.NCWToolController;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Enumeration;

/**
 * This has a single method {@link #processRequest(Nova)} that can be used to handle a prompt set request coming from the
 * client. All work is deferred to the individual {@link PromptAugmenter} classes.
 */
public class ServerPromptManager {
    private static ServerPromptManager _INSTANCE;
    // The means to obtain the definition for a prompt, in standard format.
    private static ServerPromptStoreManagerIfc _storeManager;
    // The means to fill out the prompt's definition.
    private PromptAugmenterFactory _augmenterFactory;

    private ServerPromptManager() {
        super();
        // A store set by setPromptStoreManager before the first getInstance is kept.
        if (_storeManager == null)
            _storeManager = ServerPromptStoreManager.getInstance();

        _augmenterFactory = PromptAugmenterFactory.getInstance();
    }

    /**
     * Services a single prompt request from the client.
     * 
     * @param request The request received from the client.
     * @return The Nova to be sent back to the client to fill out the request.
     */
    public Nova processRequest(Nova request) {
        Nova response = new Nova(PromptConstants.PROMPT_RESPONSE_NODE);
        // Only a promptRequest wrapper is processed; each of its children is handled on its own
        // and gets its own entry in the response.
        if (PromptConstants.PROMPT_REQUEST_NODE.equals(request.getType())) {
            // check for nested prompt request elements
            Enumeration requests = request.getNova();
            while (requests.hasMoreElements()) {
                Nova promptRequest = (Nova)requests.nextElement();
                Nova promptResponse;
                if (PromptConstants.PROMPT_DESCRIBE_REQUEST_NODE.equals(promptRequest.getType())) {
                    String username = (String)promptRequest.getAttributeValueByName("username");
                    promptResponse = processDescribePrompt(username, promptRequest);
                } else if (PromptConstants.DEF_NODE.equals(promptRequest.getType())) {
                    // Copies the wrapper's global tool parameters into the child, since augmenters
                    // read values such as datasource and locale from that child.
                    NCWToolController.propogateGlobaToolParameters(request, promptRequest);
                    promptResponse = processBuildPrompt(promptRequest);
                } else {
                    // Unknown child types add an error entry but do not stop the rest, and the
                    // overall result is still "ok".
                    promptResponse = new Nova("error");
                    promptResponse.setProperty("operation", promptRequest.getType());
                }
                response.addNova(promptResponse);
            }

            // "ok" only means the wrapper was understood; each child response carries its own
            // result.
            response.setProperty("result", "ok");
        } else {
            response.setProperty("result", "error");
            response.setProperty("description", "Invalid request type: " + request.getType());
        }
        return response;
    }

    /**
     * This just returns the prompt definition from the server, i.e. the prompt definition files. The client can then take the
     * appropriate steps to flesh out the definition to generate real prompts.
     * 
     * @param username The name of the requesting user.
     * @param request The request Nova from the client.
     * @return The Nova, containing the Prompt definition.
     */
    protected Nova processDescribePrompt(String username, Nova request) {
        Nova response = new Nova(PromptConstants.PROMPT_RESPONSE_NODE);

        String promptName = (String)request.getAttributeValueByName("name");
        if (promptName != null) {
            // The stored definition is returned without augmentation.
            NCWPrompt prompt = _storeManager.getPrompt(promptName);
            if (prompt != null) {
                response.addNova(prompt.getDefinition());
                response.setProperty("result", "ok");
            } else {
                assembleErrorResp(response, "unknownPromptName", "Prompt named " + promptName + " is unknown");
            }
        } else {
            assembleErrorResp(response, "badrequest", "No prompt specified in request");
        }

        return response;
    }

    /**
     * Obtains the basic prompt definition from server storage and augments it with any prompt specific operations specified in
     * the request. These can be extra choice items that need to be added to the prompt definition.
     * 
     * @param request The prompt build request from the client.
     * @return The augmented prompt definition, or an error response.
     */
    public Nova processBuildPrompt(Nova request) {
        Nova response = new Nova(PromptConstants.DEF_NODE);

        String promptName = (String)request.getAttributeValueByName(PromptConstants.DEF_NAME_PROP);
        if (promptName == null) {
            LogFile.println("ERROR ServerPromptManager.buildPrompt() Prompt name missing.");
            assembleErrorResp(response, "unknownPromptName", "Prompt name missing");
            return response;
        }

        // Obtains the definition from the store.
        NCWPrompt prompt = _storeManager.getPrompt(promptName);
        if (prompt == null) {
            LogFile.println("ERROR ServerPromptManager.buildPrompt() Cannot find Prompt " + promptName);
            assembleErrorResp(response, "unknownPromptName", "Cannot find Prompt " + promptName);
            return response;
        }

        // A definition with no type yields an error response here, before any augmenter runs.
        String promptType = (String)prompt.getDefinition().getProperty(PromptConstants.DEF_TYPE_PROP, null);
        if (promptType == null) {
            LogFile.println("ERROR ServerPromptManager.buildPrompt() Prompt type in definition missing.");
            assembleErrorResp(response, "invalidPromptName", "Prompt type in definition missing");
            return response;
        }

        // Obtain an augmenter for this prompt, based on the type.
        PromptAugmenter augmenter = _augmenterFactory.createAugmenter(promptType);
        try {
            // Augment the original prompt with extra elements, such as choice set.
            augmenter.augment(prompt, request);
        } catch (PromptAugmenterException pae) {
            LogFile.println("ERROR ServerPromptManager.processBuildPrompt() Error while augmenting Prompt.");
            Utility.printStackTrace(pae);
            assembleErrorResp(response, "error", "General error while augmenting Prompt " + promptName);
            return response;
        }

        // The augmented definition itself is the response.
        response = prompt.getDefinition();
        response.setProperty("result", "ok");

        return response;
    }

    private void assembleErrorResp(Nova response, String errorResult, String errorComment) {
        response.setProperty("result", errorResult);
        response.setProperty("resultcomment", errorComment);
    }

    /**
     * Lazily created on first use; synchronized so that concurrent first calls create only one
     * instance.
     */
    public static synchronized ServerPromptManager getInstance() {
        if (_INSTANCE == null)
            _INSTANCE = new ServerPromptManager();

        return _INSTANCE;
    }

    /*
     * Added mainly for unit testing.
     */
    static void setPromptStoreManager(ServerPromptStoreManagerIfc manager) {
        _storeManager = manager;
    }
}
