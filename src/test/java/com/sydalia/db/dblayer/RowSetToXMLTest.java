/*
 * Opens a JDBC connection from the sample product's db.properties before each test and closes it
 * after each one. The tests read the instance table through a JDBCRowSet and check its XML in two
 * forms: the streamed text from printXML, and the elements from toXML, whose rows are numbered
 * from a given first number.
 */
package com.sydalia.db.dblayer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RowSetToXMLTest {
	private Connection con;

	@Before
	public void connect() throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream("products/sample/conf/db.properties");
		settings.load(in);
		in.close();
		con = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
	}

	@After
	public void disconnect() throws Exception {
		con.close();
	}

	private RowSet instances() throws Exception {
		// Ordering by INCE_ID fixes which row comes first, and the expected ids and the startsWith
		// check depend on that order.
		return new JDBCRowSet(con.createStatement().executeQuery(
			"select INCE_ID, INCE_NAME from PS_INCE_INSTANCE order by INCE_ID"), 0);
	}

	@Test
	public void printsOneRowElementPerRow() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(5, instances().printXML(out, 0, 0, 0));
		String xml = out.toString("UTF-8");
		// Splitting on "<row " yields one more piece than there are row elements, so five rows
		// give six pieces.
		assertEquals(5, xml.split("<row ").length - 1);
		assertEquals(true, xml.startsWith("<row rownum=\"0\"><INCE_ID>1</INCE_ID><INCE_NAME>orders</INCE_NAME></row>"));
	}

	@Test
	public void writesAWindowOfRowsNumberedFromTheFirstRowNumber() throws Exception {
		RowSet rowset = instances();
		Element parent = new Element("rowset");
		// The first row written is expected to carry rownum 11 and id 2, and the next rownum 12
		// and id 3.
		assertEquals(2, rowset.toXML(parent, 2, 1, 11));
		List rows = parent.getChildren("row");
		assertEquals("11", ((Element) rows.get(0)).getAttributeValue("rownum"));
		assertEquals("2", ((Element) rows.get(0)).getChildText("INCE_ID"));
		assertEquals("12", ((Element) rows.get(1)).getAttributeValue("rownum"));
		assertEquals("3", ((Element) rows.get(1)).getChildText("INCE_ID"));

		Element rest = new Element("rowset");
		// A second call on the same rowset is expected to write two more rows, the second with id
		// 5.
		assertEquals(2, rowset.toXML(rest, 0, 1, 0));
		assertEquals("5", ((Element) rest.getChildren("row").get(1)).getChildText("INCE_ID"));
	}
}
