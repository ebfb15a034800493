/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * the rows a select query returns, as an offset and a count.
 */
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    String toSQL() {
        return " LIMIT " + numOfObjects + " OFFSET " + startIndex;
    }
}
