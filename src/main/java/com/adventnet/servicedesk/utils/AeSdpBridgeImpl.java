/*
 * Implements the bridge interface by forwarding each call unchanged to the MailUtilities
 * singleton. Its results and MailException codes are exactly those of MailUtilities.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.util.HashMap;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /** The newest mail of the incoming server's inbox (MailException 405, 406, 407). */
    public HashMap<String, String> getSampleMail(String mailServer, String authType) throws Exception {
        return MailUtilities.getInstance().getSampleMail(mailServer, authType);
    }

    /** Moves the error folder's mails to the inbox (MailException 401, 402, 403). */
    public HashMap<String, Integer> moveMailsToInbox() throws Exception {
        return MailUtilities.getInstance().moveMailsToInbox();
    }
}
