/*
 * Streams the rows of one parameterized query to an event handler, mapping each row with the
 * RowMapper. The callbacks must run in order: beforeIterate opens the connection, a forward-only
 * read-only statement and its result set; processEvent drains the rows; finallyIterate closes
 * everything. The connection comes from DataSourceUtils, so it joins a Spring-managed
 * transactional connection when one is bound to the thread.
 */
package ru.torrario.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;

public class JDBCIterator<T> implements EventIteratorCallback<EventHandler<T>> {

    private final DataSource dataSource;
    private final int fetchSize;
    private final RowMapper<T> rowMapper;
    private final String sql;
    private final PreparedStatementSetter preparedStatementSetter;

    private Connection connection;
    private PreparedStatement ps;
    private ResultSet rs;

    public JDBCIterator(DataSource dataSource, int fetchSize, RowMapper<T> rowMapper, String sql, final Object[] params) {
        this(dataSource, fetchSize, rowMapper, sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                // Binds the parameters by position in array order, from 1: {42, "a"} sets the
                // first ? to 42 and the second to "a"; setObject leaves the SQL type to the
                // driver.
                int index = 1;
                for (Object param : params) {
                    preparedStatement.setObject(index++, param);
                }
            }
        });
    }

    public JDBCIterator(DataSource dataSource, int fetchSize, RowMapper<T> rowMapper, String sql, PreparedStatementSetter preparedStatementSetter) {
        this.dataSource = dataSource;
        this.fetchSize = fetchSize;
        this.rowMapper = rowMapper;
        this.sql = sql;
        this.preparedStatementSetter = preparedStatementSetter;
    }

    @Override
    public void beforeIterate() throws Exception {
        connection = DataSourceUtils.getConnection(dataSource);
        ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // The fetch size is a hint set on both the statement and the result set, so the driver can
        // pull rows in batches rather than all at once.
        ps.setFetchSize(fetchSize);
        preparedStatementSetter.setValues(ps);
        rs = ps.executeQuery();
        rs.setFetchSize(fetchSize);
    }

    @Override
    public void processEvent(EventHandler<T> event) throws Exception {
        // Does nothing if beforeIterate never set rs. The rows can be read only once, so a second
        // call finds none left; getRow supplies the 1-based row number to the mapper.
        while (rs != null && rs.next()) {
            event.processEvent(rowMapper.mapRow(rs, rs.getRow()));
        }
    }

    @Override
    public void finallyIterate() {
        // Closes in the reverse order of opening; these helpers accept null, so cleanup still runs
        // after beforeIterate failed partway.
        JdbcUtils.closeResultSet(rs);
        JdbcUtils.closeStatement(ps);
        DataSourceUtils.releaseConnection(connection, dataSource);
    }

}
