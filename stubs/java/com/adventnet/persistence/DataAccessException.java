/*
 * Stand-in for the maker's persistence framework (com.adventnet.persistence), which no registry
 * serves: a failure to read or write rows.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
