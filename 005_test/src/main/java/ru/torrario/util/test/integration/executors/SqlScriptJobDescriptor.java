/*
 * Holds one SQL script description as a job descriptor so it can be handed to the executor that
 * runs scripts; it has only a getter, a setter and a text form.
 */
package ru.torrario.util.test.integration.executors;

import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;
import ru.torrario.util.test.integration.JobDescriptor;

@SuppressWarnings("unused")
public class SqlScriptJobDescriptor implements JobDescriptor {

    private static final long serialVersionUID = 8919372981885255961L;

    private SqlScriptDescriptor sqlScriptDescriptor;

    public SqlScriptDescriptor getSqlScriptDescriptor() {
        return sqlScriptDescriptor;
    }

    public void setSqlScriptDescriptor(SqlScriptDescriptor sqlScriptDescriptor) {
        this.sqlScriptDescriptor = sqlScriptDescriptor;
    }

    @Override
    public String toString() {
        // The text form wraps the script description's own toString, and prints null when none is
        // set.
        return "SqlScriptJobDescriptor {" + sqlScriptDescriptor + '}';
    }
}
