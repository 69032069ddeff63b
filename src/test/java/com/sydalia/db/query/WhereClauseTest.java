/*
 * Sends instance requests on the sample product through DBQueryReqHandler and checks which
 * instance ids come back for each kind of context: filter files, app tier ids, navigation
 * predicates and like patterns. It also checks the SQL text that ConditionEntity writes for
 * dictionary items, the row limit, and the no-data and failure errors. The remaining tests cover
 * refused keys and values, and the instance id clause that WhereClauseProcessor builds on its own.
 */
package com.sydalia.db.query;

import static com.sydalia.db.query.SampleRequests.column;
import static com.sydalia.db.query.SampleRequests.file;
import static com.sydalia.db.query.SampleRequests.instances;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydalia.db.shared.ConditionEntity;
import com.sydalia.db.shared.FPDictionary;
import com.sydalia.db.shared.RequestParser;
import com.sydalia.db.shared.XMLErrorElement;
import com.sydalia.shared.retriever.QueriesBuilder;

import java.util.Arrays;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class WhereClauseTest {
	private final DBQueryReqHandler handler;

	public WhereClauseTest() throws Exception {
		handler = new DBQueryReqHandler("sample");
	}

	@Test
	public void rowsFollowTheContext() throws Exception {
		assertEquals(Arrays.asList(new Object[] {"1", "2", "3"}), column(handler.handleRequest(file("instances.xml")), "instance-id"));
		assertEquals(Arrays.asList(new Object[] {"1", "2"}), column(handler.handleRequest(file("cluster-instances.xml")), "instance-id"));
		assertEquals(Arrays.asList(new Object[] {"3"}), column(handler.handleRequest(file("cluster-name-filter.xml")), "instance-id"));
		assertEquals(Arrays.asList(new Object[] {"1", "3"}), column(handler.handleRequest(file("exclude-filter.xml")), "instance-id"));
		// App tier 20 leaves only instance 5; with no extra context, all four instances 1, 2, 3
		// and 5 come back.
		assertEquals(Arrays.asList(new Object[] {"5"}), column(handler.handleRequest(instances("<app-tier-id>20</app-tier-id>")), "instance-id"));
		assertEquals(Arrays.asList(new Object[] {"1", "2", "3", "5"}), column(handler.handleRequest(instances("")), "instance-id"));
		assertEquals(Arrays.asList(new Object[] {"2"}), column(handler.handleRequest(instances(
			"<navigation><predicate key=\"instance-id\"><value>2</value></predicate></navigation>")), "instance-id"));
		// The like pattern on instance-label narrows tier 10 to instances 1 and 3.
		assertEquals(Arrays.asList(new Object[] {"1", "3"}), column(handler.handleRequest(instances(
			"<app-tier-id>10</app-tier-id><filter><predicates><predicate key=\"instance-label\" op=\"like\">"
			+ "<value>%s@%</value></predicate></predicates></filter>")), "instance-id"));
	}

	@Test
	public void conditionsWriteLiterals() throws Exception {
		FPDictionary dictionary = FPDictionary.getDictionary();
		// The three-argument form with a null op writes "=" and doubles the single quote in o'x.
		// Passing true as the first argument wraps the condition in parentheses.
		assertEquals("(PS_INCE_INSTANCE.INCE_NAME = 'o''x')",
			new ConditionEntity("instance-name", null, "o'x").getSqlString(true, (short) 0, dictionary.getItem("instance-name"), ""));
		// The two-argument form takes a value whose quote is already doubled and writes it
		// unchanged, so o''x stays o''x.
		assertEquals("PS_INCE_INSTANCE.INCE_NAME = 'o''x'",
			new ConditionEntity("instance-name", "o''x").getSqlString(false, (short) 0, dictionary.getItem("instance-name"), ""));
		// "ge" becomes ">=", and the whole text stays inside one quoted literal, even on the id
		// column.
		assertEquals("PS_INCE_INSTANCE.INCE_ID >= '1 or 1=1'",
			new ConditionEntity("instance-id", "ge", "1 or 1=1").getSqlString(false, (short) 0, dictionary.getItem("instance-id"), ""));
		// Several values under "eq" become an in list, unquoted for the id column.
		assertEquals("PS_INCE_INSTANCE.INCE_ID in (1, 2)",
			new ConditionEntity("instance-id", "eq", Arrays.asList(new Object[] {"1", "2"})).getSqlString(false, (short) 0, dictionary.getItem("instance-id"), ""));
		try {
			new ConditionEntity("instance-id", "gt", Arrays.asList(new Object[] {"1", "2"})).getSqlString(false, (short) 0, dictionary.getItem("instance-id"), "");
			fail("gt with two values");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void limitsRowsAndReportsNoDataAndFailures() throws Exception {
		Element limited = instances("<app-tier-id>10</app-tier-id>");
		// With max-rows 2 the tier's instances are cut to two, and more-rows reports that others
		// were left out.
		limited.getChild("referral").addContent(new Element("max-rows").setText("2"));
		Element info = handler.handleRequest(limited).getRootElement().getChild("rowset").getChild("rowset-info");
		assertEquals("2", info.getChildText("affected-rows"));
		assertEquals("true", info.getChildText("more-rows"));

		// Tier 99 matches no instance, so the rowset holds an error carrying the request's
		// no-data-error code 7.
		Document empty = handler.handleRequest(instances("<app-tier-id>99</app-tier-id><no-data-error>7</no-data-error>"));
		assertEquals(7, new XMLErrorElement(empty.getRootElement().getChild("rowset")).errorCode());

		// A non-numeric exclude value for instance-id fails the whole request, and the error is
		// expected on the root element rather than on the rowset.
		Document failed = handler.handleRequest(instances("<exclude-filter><column key=\"instance-id\" value=\"x\"/></exclude-filter>"));
		assertEquals(1, new XMLErrorElement(failed.getRootElement()).errorCode());
	}

	@Test
	public void refusesBadNavigationAndExcludeKeys() throws Exception {
		refuses(instances("<navigation><predicate key=\"hour-group\"><value>late</value></predicate></navigation>"), "hour-group");
		refuses(instances("<exclude-filter><column key=\"colour\" value=\"red\"/></exclude-filter>"), "colour");
		// The value ALL is expected to be refused for incl-id and for instance-id alike.
		refuses(instances("<app-tier-id>10</app-tier-id><navigation><predicate key=\"incl-id\"><value>ALL</value></predicate></navigation>"), "incl-id: ALL");
		refuses(instances("<navigation><predicate key=\"instance-id\"><value>ALL</value></predicate></navigation>"), "instance-id: ALL");
	}

	@Test
	public void instanceClauseLeavesDeletedAppTierLinksOut() throws Exception {
		QueryRequestProcessor processor = new QueryRequestProcessor(handler, new RequestParser(instances(
			"<app-tier-id>20</app-tier-id><navigation><predicate key=\"incl-id\"><value>1</value></predicate></navigation>"), handler.getLogger()));
		// buildParameters fills the query variables without running a query. The instance id
		// clause is appended straight after INCE_ID, so its text has to begin with its own
		// comparison.
		new WhereClauseProcessor().buildParameters(processor);
		String sql = "select INCE_ID as \"instance-id\" from PS_INCE_INSTANCE where INCE_ID"
			+ processor.getQueryVariable(WhereClauseProcessor.instanceIdClauseVar);
		// For tier 20 and incl-id 1, the clause is expected to admit only instance 5.
		assertEquals(Arrays.asList(new Object[] {"5"}), column(new QueriesBuilder(sql, handler.getDBSettings(), 0).runRequestInFocal(), "instance-id"));
	}

	private void refuses(Element request, String message) throws Exception {
		try {
			handler.handleRequest(request);
			fail("accepted a request");
		} catch (IllegalArgumentException e) {
			// Only a substring of the message is checked, so either a key alone or a key with its
			// value matches.
			assertEquals(true, e.getMessage().contains(message));
		}
	}
}
