/*
 * Sends tree requests from the sample product's request files through a DBQueryReqHandler and
 * checks the rows that expand a tree node. Those rows are numbered from zero and mix association
 * rows with entity rows, and the tests also check their HAS_CHILD flags and the ids listed. One
 * test calls ExpandTreeNode.expand directly on a hand-built rowset. Another edits a request's
 * predicates, first to narrow the result and then to provoke the error for a non-numeric id.
 */
package com.sydalia.db.query;

import static com.sydalia.db.query.SampleRequests.column;
import static com.sydalia.db.query.SampleRequests.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class ExpandTreeNodeTest {
	private final DBQueryReqHandler handler;

	public ExpandTreeNodeTest() throws Exception {
		handler = new DBQueryReqHandler("sample");
	}

	/**
	 * Each getChild in the chain returns null when its element is missing, so a result without
	 * rowset-info fails here with a NullPointerException.
	 */
	private static String affectedRows(Document result) {
		return result.getRootElement().getChild("rowset").getChild("rowset-info").getChildText("affected-rows");
	}

	@Test
	public void expandsThePathBelowTheFirstRow() throws Exception {
		Document result = handler.handleRequest(file("tree-database.xml"));
		List rows = result.getRootElement().getChild("rowset").getChildren("row");
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(String.valueOf(i), ((Element) rows.get(i)).getAttributeValue("rownum"));
		}
		assertEquals("5", affectedRows(result));
		// column yields null where a row lacks the child. So the five rows read as a first row
		// without an association, the databases and users association rows, then two database rows
		// with ids 11 and 12.
		assertEquals(Arrays.asList(new Object[] {null, "databases", "users", null, null}), column(result, "association"));
		assertEquals(Arrays.asList(new Object[] {null, "1", "0", "1", "0"}), column(result, "first-row"));
		assertEquals(Arrays.asList(new Object[] {null, null, null, "11", "12"}), column(result, "database-id"));
	}

	@Test
	public void marksAnAssociationWithoutEntities() throws Exception {
		Document result = handler.handleRequest(file("tree-no-databases.xml"));
		assertEquals(Arrays.asList(new Object[] {null, "databases", "users"}), column(result, "association"));
		assertEquals(Arrays.asList(new Object[] {"true", "false", "true"}), column(result, "HAS_CHILD"));
	}

	@Test
	public void listsTheSelectedAssociationUpToTopN() throws Exception {
		Document result = handler.handleRequest(file("tree-associate.xml"));
		assertEquals(Arrays.asList(new Object[] {null, "users", "databases", null}), column(result, "association"));
		assertEquals(Arrays.asList(new Object[] {null, null, null, "101"}), column(result, "user-id"));
		assertEquals(Arrays.asList(new Object[] {null, "", "", ""}), column(result, "delimiter1"));
	}

	@Test
	public void stopsWhenARowHasMoreKeysThanThePathLeft() throws Exception {
		Element request = file("tree-database.xml");
		request.getChild("referral").getChild("entity").setText("associate");
		// The hand-built row lists two keys in association-entity-id; expanding it is expected to
		// clear HAS_CHILD and to add no rows.
		Element rowset = new Element("rowset").addContent(new Element("row")
			.addContent(new Element("association-entity-id").setText("database-id,user-id"))
			.addContent(new Element("HAS_CHILD").setText("true")));
		new ExpandTreeNode(handler, request.getChild("context").getChild("tree-context"), request).expand(rowset, 1);
		assertEquals("false", rowset.getChild("row").getChildText("HAS_CHILD"));
		assertEquals(1, rowset.getChildren("row").size());
	}

	@Test
	public void appendsNothingOffTheNavigationAndRefusesBadIds() throws Exception {
		Element request = file("tree-database.xml");
		Element node = request.getChild("context").getChild("tree-context").getChild("node");
		((Element) node.getChildren("predicate").get(0)).getChild("value").setText("2");
		// With the first predicate's value changed to 2, only one row is expected back.
		Document result = handler.handleRequest(request);
		assertEquals("1", affectedRows(result));
		assertEquals(1, result.getRootElement().getChild("rowset").getChildren("row").size());

		((Element) node.getChildren("predicate").get(1)).getChild("value").setText("eleven");
		// The second predicate, for database-id, now holds a non-numeric value, which is expected
		// to be refused with the key and the value in the message.
		try {
			handler.handleRequest(request);
			fail("accepted a non-numeric id");
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid value specified for key database-id: eleven", e.getMessage());
		}
	}
}
