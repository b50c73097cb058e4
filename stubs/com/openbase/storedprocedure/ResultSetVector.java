// Stand-in for the OpenBase database's result set of a stored procedure: a Vector of rows, each
// row a Vector of cells.
package com.openbase.storedprocedure;

import java.util.Vector;

public class ResultSetVector extends Vector<Vector<String>> {

    /** Opens a new, empty row. */
    public void addResultRow() {
        addElement(new Vector<String>());
    }

    /** Appends a cell to the row opened last. */
    public void addResult(String value) {
        lastElement().addElement(value);
    }
}
