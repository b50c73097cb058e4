// Stand-in for the OpenBase database's stored procedure base class, which the database server
// hands to the procedures it loads. Only the members that the procedures and SQLPrompt call.
package com.openbase.storedprocedure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

public abstract class StoredProcedure {

    /** One parameter or result column, as a procedure describes it; DatabaseMetaData.procedureColumnResult marks a result column. */
    public record ParamDescription(String name, String description, int type) {}

    /** The descriptions in the order they were added. */
    public final Vector<ParamDescription> paramDescriptions = new Vector<ParamDescription>();

    public void addParamDescription(String name, String description) {
        addParamDescription(name, description, DatabaseMetaData.procedureColumnIn);
    }

    public void addParamDescription(String name, String description, int type) {
        paramDescriptions.addElement(new ParamDescription(name, description, type));
    }

    public abstract int getNumberOfInParameters();

    public abstract String getUsageDescription();

    public abstract void defineParamDescription();

    public abstract Vector executeProcedureWithParameters(Vector params, Connection connection) throws Exception;
}
