/*
 * Contract for two mail operations: fetching a sample mail and moving the error folder's mails
 * into the inbox.
 */
package com.adventnet.servicedesk.util;

import java.util.HashMap;

public interface AeSdpBridgeInterface {

    HashMap<String, String> getSampleMail(String mailServer, String authType) throws Exception;

    HashMap<String, Integer> moveMailsToInbox() throws Exception;
}
