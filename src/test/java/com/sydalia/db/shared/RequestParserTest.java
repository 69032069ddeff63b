/*
 * Builds requests around a given context, parses them with RequestParser and checks what its
 * RequestContextParser returns. The tests cover every section of a full context, the defaults when
 * optional sections are missing, and the IllegalArgumentException messages for malformed sections.
 * Every request names entity instance with max-rows 5. The SQL check loads the sample dictionary
 * first, since getSqlString is handed FPDictionary.getDictionary().
 */
package com.sydalia.db.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sydalia.shared.util.logger.Logger;

import java.io.StringReader;
import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class RequestParserTest {
	private final Logger log = new Logger("test");

	private RequestParser parse(String context) throws Exception {
		String request = "<request><referral><entity>instance</entity><max-rows>5</max-rows></referral><context>"
			+ context + "</context></request>";
		return new RequestParser(new SAXBuilder().build(new StringReader(request)).getRootElement(), log);
	}

	@Test
	public void parsesContext() throws Exception {
		// The ne predicate gives its values with seq 2 before seq 1, yet the expected SQL lists a
		// before b; the two predicates are joined with or.
		RequestParser parser = parse("<filter><predicates op=\"or\">"
			+ "<predicate key=\"instance-name\" op=\"ne\"><value seq=\"2\">b</value><value seq=\"1\">a</value></predicate>"
			+ "<predicate key=\"instance-id\"><value>7</value></predicate></predicates></filter>"
			+ "<find><predicates><predicate key=\"cluster-name\" op=\"like\"><value>al%</value></predicate></predicates></find>"
			+ "<time-frame><last-hours>1</last-hours></time-frame><current-entity>instance</current-entity>"
			+ "<app-tier-id>10</app-tier-id>"
			+ "<navigation><predicate key=\"incl-id\"><value>1</value></predicate>"
			+ "<predicate key=\"instance-name\"><value>o'x</value></predicate>"
			+ "<predicate key=\"statement-hv\"><value>a'b</value></predicate></navigation>"
			+ "<exclude-filter><column key=\"instance-name\" value=\"billing\"/></exclude-filter>"
			+ "<no-data-error>42</no-data-error><tree-context><node/></tree-context>");
		RequestContextParser context = parser.getContext();
		assertEquals("instance", parser.getReferralEntity());
		assertEquals(5, parser.getMaxRows());

		FPDictionary.loadDictionary("sample");
		// Two values under ne become a not in list, and each predicate is parenthesised before the
		// or join.
		assertEquals("(PS_INCE_INSTANCE.INCE_NAME not in ('a', 'b')) or (PS_INCE_INSTANCE.INCE_ID = 7)",
			context.getFilterCondsExpression().getSqlString(false, (short) 0, FPDictionary.getDictionary(), ""));
		assertEquals("cluster-name", ((ConditionEntity) context.getFindCondsExpression().getConditionsList().get(0)).getName());

		ArrayList nav = context.getNavConditions();
		// Navigation keys come back quoted and comma-joined, in request order.
		assertEquals("'incl-id','instance-name','statement-hv'", context.getNavKeysList());
		// Single quotes in navigation values are doubled at parse time, so o'x is held as o''x.
		assertEquals("o''x", ((ConditionEntity) nav.get(1)).getSingleValue());
		assertEquals("a''b", ((ConditionEntity) nav.get(2)).getSingleValue());

		assertEquals("10", context.getAppTierId());
		assertEquals("instance-name", context.getExcludeColNameFilter()[0]);
		assertEquals("billing", context.getExcludeColValueFilter()[0]);
		assertEquals(42, context.getNoDataErrorCode());
		// The tree context is kept as an element, here with its node child.
		assertEquals("node", ((Element) context.getTreeContext().getChildren().get(0)).getName());
		assertEquals("instance", context.getCurrentEntity());
	}

	@Test
	public void defaultsWithoutOptionalElements() throws Exception {
		RequestContextParser context = parse("<filter/><time-frame/><current-entity>instance</current-entity>").getContext();
		// Absent sections yield an empty app tier id and the no-data code 110. They also give an
		// empty filter list, and null for both the tree context and the exclude columns.
		assertEquals("", context.getAppTierId());
		assertEquals(110, context.getNoDataErrorCode());
		assertEquals(0, context.getFilterCondsExpression().getConditionsList().size());
		assertNull(context.getTreeContext());
		assertNull(context.getExcludeColNameFilter());
	}

	@Test
	public void refusesBadContexts() throws Exception {
		String frame = "<filter/><time-frame/><current-entity>instance</current-entity>";
		// Refused in turn: a missing time-frame, a non-numeric app tier id, a non-numeric
		// navigation id, a predicate without a key and an exclude column without a value.
		refuses("<filter/><current-entity>instance</current-entity>", "time-frame");
		refuses(frame + "<app-tier-id>ten</app-tier-id>", "Invalid App Tier id");
		refuses(frame + "<navigation><predicate key=\"instance-id\"><value>x1</value></predicate></navigation>",
			"Invalid value specified for key instance-id: x1");
		refuses("<filter><predicates><predicate><value>1</value></predicate></predicates></filter>"
			+ "<time-frame/><current-entity>instance</current-entity>", "key");
		refuses(frame + "<exclude-filter><column key=\"instance-name\"/></exclude-filter>", "value");
	}

	private void refuses(String context, String message) throws Exception {
		try {
			parse(context);
			fail("accepted " + context);
		} catch (IllegalArgumentException e) {
			// A wrong message fails with the message itself, so the report shows what was actually
			// thrown.
			if (!e.getMessage().contains(message)) {
				fail(e.getMessage());
			}
		}
	}
}
