package com.sydalia.db.query;

import com.sydalia.db.shared.DictionaryItem;
import com.sydalia.db.shared.FPDictionary;
import com.sydalia.db.shared.RequestParser;
import com.sydalia.db.shared.XMLErrorElement;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Turns a parsed request into the SQL of its query, products/<product>/conf/queries/<entity>.sql.
 * The query's ~name~ markers are the query variables; a marker written between quotes, '~name~',
 * is a string literal and its value goes in with its quotes doubled. Then each !name! marker outside
 * a string literal is the column of that dictionary item.
 */
public class QueryRequestProcessor {
	private final static QueryParametersBuilder[] parametersBuilders = {new WhereClauseProcessor()};
	private final static Pattern variablePattern = Pattern.compile("'~([\\w.-]+)~'|~([\\w.-]+)~");
	private final static Pattern itemPattern = Pattern.compile("'(?:[^']|'')*'|!([\\w.-]+)!");

	private final DBQueryReqHandler reqHandler;
	private final RequestParser requestParser;
	private final HashMap queryVariables = new HashMap();
	private boolean internal = false;
	private boolean noDataRetrieved = false;

	public QueryRequestProcessor(DBQueryReqHandler reqHandler, RequestParser requestParser) {
		this.reqHandler = reqHandler;
		this.requestParser = requestParser;
	}

	public RequestParser getRequestParser() {
		return requestParser;
	}

	public Logger getLog() {
		return reqHandler.getLogger();
	}

	public String getDBMSType() {
		return reqHandler.getDBMSType();
	}

	public void setQueryVariable(String name, Object value) {
		queryVariables.put(name, value);
	}

	public Object getQueryVariable(String name) {
		return queryVariables.get(name);
	}

	public void appendToQueryVariable(String name, String value) {
		Object current = queryVariables.get(name);
		queryVariables.put(name, current == null ? value : current + value);
	}

	/**
	 * Build the query variables, write them and the dictionary columns into the referral entity's
	 * query, and put its QueriesBuilder into queryBuilderHash under the entity.
	 * 
	 * @param internal a request of the retriever itself, that gets no no-data error
	 * @return the QueriesBuilder of the query
	 */
	public QueriesBuilder process(HashMap queryBuilderHash, boolean internal) throws IOException {
		this.internal = internal;
		for (int i = 0; i < parametersBuilders.length; i++) {
			parametersBuilders[i].buildParameters(this);
		}
		for (int i = 0; i < parametersBuilders.length; i++) {
			parametersBuilders[i].completeParametersSetting(this);
		}
		String entity = requestParser.getReferralEntity();
		String query = new String(Files.readAllBytes(Paths.get("products", reqHandler.getProductFolder(), "conf", "queries", entity + ".sql")), "UTF-8");

		StringBuffer sql = new StringBuffer();
		Matcher varMatcher = variablePattern.matcher(query);
		while (varMatcher.find()) {
			String name = varMatcher.group(1) != null ? varMatcher.group(1) : varMatcher.group(2);
			String value = queryVariables.containsKey(name) ? variableText(name) : varMatcher.group();
			if (varMatcher.group(1) != null) {
				value = "'" + value.replaceAll("'", "''") + "'";
			}
			varMatcher.appendReplacement(sql, Matcher.quoteReplacement(value));
		}
		varMatcher.appendTail(sql);

		FPDictionary pwDict = FPDictionary.getDictionary();
		Matcher itemMatcher = itemPattern.matcher(sql.toString());
		sql = new StringBuffer();
		while (itemMatcher.find()) {
			DictionaryItem item = itemMatcher.group(1) != null ? pwDict.getItem(itemMatcher.group(1)) : null;
			itemMatcher.appendReplacement(sql, Matcher.quoteReplacement(item != null ? item.getColumn() : itemMatcher.group()));
		}
		itemMatcher.appendTail(sql);

		getLog().fine("query of " + entity + ": " + sql);
		QueriesBuilder queriesBuilder = new QueriesBuilder(sql.toString(), reqHandler.getDBSettings(), requestParser.getMaxRows());
		queryBuilderHash.put(entity, queriesBuilder);
		return queriesBuilder;
	}

	/**
	 * A set is written as its members, each after ", " or, for inner-join-phrase, after " and ".
	 */
	private String variableText(String name) {
		Object value = queryVariables.get(name);
		if (!(value instanceof Set)) {
			return value == null ? "" : value.toString();
		}
		String separator = name.equals("inner-join-phrase") ? " and " : ", ";
		StringBuffer text = new StringBuffer();
		Iterator memberItr = new TreeSet((Set) value).iterator();
		while (memberItr.hasNext()) {
			text.append(separator).append(memberItr.next());
		}
		return text.toString();
	}

	/**
	 * Note whether the result holds no row; then a request that is not internal gets an <error> with
	 * the context's no-data error code on its rowset.
	 */
	public void postProcess(Element rowsets) {
		Element rowset = rowsets.getChild("rowset");
		noDataRetrieved = rowset == null || rowset.getChildren("row").isEmpty();
		if (noDataRetrieved && !internal && rowset != null) {
			rowset.addContent(XMLErrorElement.newErrorElement(requestParser.getContext().getNoDataErrorCode(), "No data retrieved"));
		}
	}

	public boolean isNoDataRetrieved() {
		return noDataRetrieved;
	}
}
