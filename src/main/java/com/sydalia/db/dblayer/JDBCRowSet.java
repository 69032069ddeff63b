/*
 * Wraps a JDBC result set behind the RowSet interface and rethrows each SQLException as a
 * DBLayerException. The constructor reads the column labels once. Getters that take a name first
 * find its one-based position in that label array, then call the getter that takes an index, which
 * reads the result set's current row. next and close keep the currentRow flag in step with the
 * cursor. getRow and getRows copy values out, and the XML methods hand this rowset to RowSetToXML.
 */
package com.sydalia.db.dblayer;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The rowset of a query over a java.sql.ResultSet. Its columns are the result's column labels.
 */
public class JDBCRowSet implements RowSet {
    /**
     * Owned by this rowset: close closes it, and every getter reads from its current row.
     */
    private final ResultSet resultSet;
    private final long duration;
    private String[] columns;
    /**
     * True only after a call to next returned true, and false again once close runs.
     */
    private boolean currentRow = false;

    /**
     * @param resultSet the result of the query
     * @param duration the time the query took, in milliseconds
     */
    public JDBCRowSet(ResultSet resultSet, long duration)
        throws DBLayerException {
        this.resultSet = resultSet;
        this.duration = duration;
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            columns = new String[metaData.getColumnCount()];
            // JDBC numbers columns from 1, so the label at array index i belongs to column i + 1.
            for (int i = 0; i < columns.length; i++)
                columns[i] = metaData.getColumnLabel(i + 1);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    /**
     * Replaces the labels without checking them against the result set: getRow reads as many
     * columns as this array holds, and name lookups search only this array.
     */
    public void setColumns(String columns[]) {
        this.columns = columns;
    }

    public String[] getColumns() {
        return columns;
    }

    /**
     * A query rowset has no update counts, so it gives an empty array here and -1 from
     * getUpdateCount.
     */
    public int[] getUpdateCounts() {
        return new int[0];
    }

    public int getUpdateCount() {
        return -1;
    }

    public boolean next() throws DBLayerException {
        try {
            currentRow = resultSet.next();
            return currentRow;
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public void close() throws DBLayerException {
        try {
            currentRow = false;
            resultSet.close();
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public boolean isClosed() {
        try {
            // If this check itself fails, the rowset reports itself as closed instead of throwing.
            return resultSet.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    public boolean hasCurrentRow() {
        return currentRow;
    }

    /**
     * columnIndex is one-based, as in ResultSet.
     */
    public Object get(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getObject(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public Object get(String columnName) throws DBLayerException {
        // Each getter that takes a name resolves it through columnIndex, which throws
        // DBLayerException for a label it doesn't hold.
        return get(columnIndex(columnName));
    }

    public String getString(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getString(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public String getString(String columnName) throws DBLayerException {
        return getString(columnIndex(columnName));
    }

    public int getInt(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getInt(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public int getInt(String columnName) throws DBLayerException {
        return getInt(columnIndex(columnName));
    }

    public long getLong(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getLong(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public long getLong(String columnName) throws DBLayerException {
        return getLong(columnIndex(columnName));
    }

    public float getFloat(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getFloat(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public float getFloat(String columnName) throws DBLayerException {
        return getFloat(columnIndex(columnName));
    }

    public double getDouble(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getDouble(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public double getDouble(String columnName) throws DBLayerException {
        return getDouble(columnIndex(columnName));
    }

    public byte getByte(int columnIndex) throws DBLayerException {
        try {
            return resultSet.getByte(columnIndex);
        } catch (SQLException e) {
            throw new DBLayerException(e);
        }
    }

    public byte getByte(String columnName) throws DBLayerException {
        return getByte(columnIndex(columnName));
    }

    public Object[] getRow() throws DBLayerException {
        // With three labels, get(1), get(2) and get(3) fill row[0], row[1] and row[2] from the
        // current row.
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++)
            row[i] = get(i + 1);
        return row;
    }

    /**
     * Advances up to numRows times and collects each row reached.
     */
    public List getRows(int numRows) throws DBLayerException {
        List rows = new ArrayList();
        // The size test comes before next, so no row past the limit is consumed. With numRows 2
        // over five rows, next runs twice and the cursor stays on row 2; with numRows 0 or less,
        // the cursor never moves and the list is empty.
        while (rows.size() < numRows && next())
            rows.add(getRow());
        return rows;
    }

    public long getDuration() {
        return duration;
    }

    public int printXML(OutputStream out, int steps, int offset, int first_row_number)
        throws DBLayerException {
        // Each call builds a new RowSetToXML over this rowset and returns the count it gives.
        return new RowSetToXML(this).printXML(out, steps, offset, first_row_number);
    }

    public int toXML(Element parent, int steps, int offset, int first_row_number)
        throws DBLayerException {
        return new RowSetToXML(this).toXML(parent, steps, offset, first_row_number);
    }

    /**
     * The one-based index of a name among getColumns.
     */
    private int columnIndex(String columnName) throws DBLayerException {
        // Matching is exact and case-sensitive, and the first match wins among duplicate labels;
        // for labels {"id", "name"}, "name" gives 2.
        for (int i = 0; i < columns.length; i++)
            if (columns[i].equals(columnName))
                return i + 1;
        throw new DBLayerException("No column " + columnName);
    }
}
