package com.sydalia.shared.retriever;

import com.sydalia.db.dblayer.JDBCRowSet;
import com.sydalia.db.shared.XMLErrorElement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds the SQL of one request with the database settings and the row limit, and runs it.
 */
public class QueriesBuilder {
	/** The error code on <rowsets> of a query that failed */
	public final static int queryFailedErrorCode = 1;

	private final String sql;
	private final Properties dbSettings;
	private final int maxRows;

	/**
	 * @param sql the query
	 * @param dbSettings url, user and password of the database
	 * @param maxRows the row limit, 0 for all rows
	 */
	public QueriesBuilder(String sql, Properties dbSettings, int maxRows) {
		this.sql = sql;
		this.dbSettings = dbSettings;
		this.maxRows = maxRows;
	}

	/**
	 * Run the query and return <rowsets><rowset><rowset-info/><row rownum="0"/>...</rowset></rowsets>,
	 * rows numbered from 0, more-rows telling whether the query had rows past the limit. A query
	 * that fails gives an <error> on <rowsets> instead.
	 */
	public Document runRequestInFocal() {
		Element rowsetsElement = new Element("rowsets");
		Connection con = null;
		try {
			con = DriverManager.getConnection(dbSettings.getProperty("url"), dbSettings.getProperty("user"), dbSettings.getProperty("password"));
			Statement statement = con.createStatement();
			if (maxRows > 0) {
				statement.setMaxRows(maxRows + 1);
			}
			long start = System.currentTimeMillis();
			JDBCRowSet rowset = new JDBCRowSet(statement.executeQuery(sql), System.currentTimeMillis() - start);
			Element rowsetElement = new Element("rowset");
			Element rowsetInfo = new Element("rowset-info");
			rowsetElement.addContent(rowsetInfo);
			int rows = rowset.toXML(rowsetElement, maxRows, 0, 0);
			rowsetInfo.addContent(new Element("affected-rows").setText(String.valueOf(rows)));
			rowsetInfo.addContent(new Element("more-rows").setText(String.valueOf(maxRows > 0 && rowset.next())));
			rowsetsElement.addContent(rowsetElement);
		} catch (Exception e) {
			rowsetsElement.addContent(XMLErrorElement.newErrorElement(queryFailedErrorCode, String.valueOf(e.getMessage())));
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
		return new Document(rowsetsElement);
	}
}
