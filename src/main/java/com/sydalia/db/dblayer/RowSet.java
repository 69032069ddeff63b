package com.sydalia.db.dblayer;

import java.io.OutputStream;
import java.util.List;

import org.jdom.Element;

/**
 * The result rowset.
 */

public interface RowSet {
	/**
	 * Replaces the names that getColumns returns. RowSetToXML writes one element per name, so the
	 * array length sets how many columns each row element holds.
	 */
	void setColumns(String columns[]);

	/**
	 * Position in this array maps to a one-based column index, because RowSetToXML pairs names[i]
	 * with getString(i + 1). Each name becomes a JDOM element name, so it must be a legal XML name
	 * or serialization fails.
	 */
	String[] getColumns();
	
	int[] getUpdateCounts();

    int getUpdateCount();
    
    /**
     * Advance to the next row of the result set.
     *
     * @returns true if more rows are left
     * @exception DBLayerException 
     */
    boolean next()
        throws DBLayerException; 

    /**
     * Close the ResultSet;
     * this invalidates any subsequent calls to get()
     *
     * @exception DBLayerException                    
     */
    void close()
        throws DBLayerException;
    
    /**
     * Return whether the ResultSet is closed.
     */
    boolean isClosed();

    /**
     * Return true if there is a current row to retrieve values.
     */
    boolean hasCurrentRow();
    
    /**
     * Return the specified column's data of the current row.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    Object get(int columnIndex)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    Object get(String columnName)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a String.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    String getString(int columnIndex)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a String.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    String getString(String columnName)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as an int.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    int getInt(int columnIndex)
        throws DBLayerException;
    
    /**
     * Return the specified column's data of the current row as an int.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    int getInt(String columnName)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a long.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    long getLong(int columnIndex)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a long.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    long getLong(String columnName)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a float.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    float getFloat(int columnIndex)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a float.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    float getFloat(String columnName)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a double.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    double getDouble(int columnIndex)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a double.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    double getDouble(String columnName)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a byte.
     * 
     * @param columnIndex Index of the column
     * @returns the value
     * @exception DBLayerException
     */
    byte getByte(int columnIndex)
        throws DBLayerException;

    /**
     * Return the specified column's data of the current row as a byte.
     * 
     * @param columnName Name of the column
     * @returns the value
     * @exception DBLayerException
     */
    byte getByte(String columnName)
        throws DBLayerException;

    /**
     * Get the current row.
     * 
     * @returns the array of column data
     */
    Object[] getRow()
        throws DBLayerException;

    /**
     * Get a specified number of rows.
     * 
     * @param numRows Number of rows requested
     * @returns a List of rows ( column data )
     */
    List getRows(int numRows)
        throws DBLayerException; 

    /**
     * Get the time taken for the request to be processed in database.
     * 
     * @returns the duration
     */
    long getDuration();

    /**
     * prints the rowset as XML to the specified outputstream.
     * 
     * @param OutputStream
     * @return number of rows printed
     */
    int printXML(OutputStream out, int steps, int offset, int first_row_number)
        throws DBLayerException;
    
    /**
     * converts the rowset as XML  - returning a JDOM element
     * 
     * @param Parent Element
     * @return number of rows printed
     */
    int toXML(Element parent, int steps, int offset, int first_row_number)
        throws DBLayerException;
}
