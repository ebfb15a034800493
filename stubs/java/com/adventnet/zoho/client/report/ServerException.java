/*
 * Stand-in for the analytics server's client library (com.adventnet.zoho.client.report), which no
 * registry serves: the error an analytics server answers a request with, its message naming the
 * HTTP status and the server's reason.
 */
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
