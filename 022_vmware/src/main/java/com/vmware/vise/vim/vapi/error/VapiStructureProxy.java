package com.vmware.vise.vim.vapi.error;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vise.messaging.amf.DataObjectProxy;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.vapi.localization.VapiLocalizationUtil;

import java.util.List;

/**
 * AMF proxy for vapi Structures. Only vapi Errors are replaced, by a VapiException carrying
 * localized messages; other structures are serialized unchanged.
 */
public class VapiStructureProxy extends DataObjectProxy {
    private static final long serialVersionUID = 8691714664322894259L;

    @Override
    public Object getInstanceToSerialize(Object instance) {
        if (instance instanceof Error) {
            instance = processVapiError((Error) instance);
        }
        return instance;
    }

    /**
     * Processes vapi Error and deals with it localization - getting the localized messages and creating
     * composed localized message. New VapiException is created - and the process messages are set into it
     *
     * @param ex the vapi Error to be processed
     * @return new VapiException with processed messages as part of the data
     */
    private VapiException processVapiError(Error ex) {
        String resultMessage = ex.getMessage();
        List<LocalizableMessage> messages = ex.getMessages();
        // Stays null when the error has no messages, so the VapiException gets null messages and
        // the error's own text.
        List<String> resultMessages = null;

        if (!ArrayUtil.isNullOrEmpty(messages)) {
            resultMessages = VapiLocalizationUtil.getLocalizedMessages(messages);

            // If localization yields nothing, the error's original message is kept.
            if (!ArrayUtil.isNullOrEmpty(resultMessages)) {
                resultMessage = compileMessage(resultMessages);
            }
        }

        VapiException resultException = new VapiException(resultMessage);
        resultException.setMessages(resultMessages);

        return resultException;
    }

    /**
     * Creates composed message for the given list of messages. The first message is set the main error message and
     * the rest of the messages are added as causes.
     *
     * @param resultMessages a list of localized messages
     * @return the main message formatted with its causes
     */
    private String compileMessage(List<String> resultMessages) {

        StringBuilder builder = new StringBuilder();
        // Callers must pass a non-empty list; get(0) throws otherwise.
        builder.append(resultMessages.get(0));

        // For ["A", "B"] the result is "A\n<cause>\nB\n"; a single message comes back as is, with
        // no newline.
        for (int i = 1; i < resultMessages.size(); i++) {
            builder.append("\n");
            builder.append(VimServicesUtil.getLocalizedString("VapiStructureProxy.cause"));
            builder.append("\n");
            builder.append(resultMessages.get(i));
            builder.append("\n");
        }
        return builder.toString();
    }
}
