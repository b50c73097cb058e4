// Stand-in for the OpenBase database's SQL prompt: reads "call Name('arg',...)" statements from
// standard input, one a line, and runs each through the stored procedure class that it names.
package com.openbase.storedprocedure;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.DatabaseMetaData;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLPrompt {

    private static final Pattern CALL = Pattern.compile("\\s*call\\s+(\\w+)\\s*\\((.*)\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ARGUMENT = Pattern.compile("'([^']*)'");

    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            Matcher call = CALL.matcher(line);
            if (!call.matches()) {
                System.out.println("Not a call statement: " + line);
                continue;
            }
            try {
                run(call.group(1), call.group(2));
            } catch (Exception e) {
                System.out.println("Error in " + line + ": " + e);
            }
        }
    }

    private static void run(String name, String arguments) throws Exception {
        StoredProcedure procedure = (StoredProcedure) Class.forName(name).getDeclaredConstructor().newInstance();
        Vector<String> params = new Vector<String>();
        for (Matcher argument = ARGUMENT.matcher(arguments); argument.find();) {
            params.addElement(argument.group(1));
        }
        if (params.size() != procedure.getNumberOfInParameters()) {
            System.out.println(procedure.getUsageDescription());
            return;
        }
        procedure.defineParamDescription();
        Vector<String> labels = new Vector<String>();
        for (StoredProcedure.ParamDescription description : procedure.paramDescriptions) {
            if (description.type() == DatabaseMetaData.procedureColumnResult) {
                labels.addElement(description.name());
            }
        }
        System.out.println(String.join("\t", labels));
        Vector result = procedure.executeProcedureWithParameters(params, null);
        for (Object row : result) {
            System.out.println(result instanceof ResultSetVector ? String.join("\t", (Vector<String>) row) : row);
        }
    }
}
