package com.sydalia.db.query;

import com.sydalia.db.shared.FPDictionary;
import com.sydalia.db.shared.RequestParser;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Handles the requests of one product: products/<product>/conf holds its database settings
 * (db.properties: url, user, password, dbms-type), its dictionary and its queries.
 */
public class DBQueryReqHandler {
	private final String productFolder;
	private final Properties dbSettings = new Properties();
	private final Logger log = new Logger("com.sydalia.db.query");

	public DBQueryReqHandler(String productFolder) throws IOException, JDOMException {
		this.productFolder = productFolder;
		FileInputStream in = new FileInputStream("products/" + productFolder + "/conf/db.properties");
		try {
			dbSettings.load(in);
		} finally {
			in.close();
		}
		FPDictionary.loadDictionary(productFolder);
	}

	public Logger getLogger() {
		return log;
	}

	public String getProductFolder() {
		return productFolder;
	}

	public String getDBMSType() {
		return dbSettings.getProperty("dbms-type");
	}

	/** Get the database settings: url, user and password */
	public Properties getDBSettings() {
		return dbSettings;
	}

	/**
	 * Run a request and return its <rowsets> document; a <tree-context> in its context expands the
	 * tree node below the first result row.
	 */
	public Document handleRequest(Element request) throws IOException {
		RequestParser reqParser = new RequestParser(request, log);
		QueryRequestProcessor reqProcessor = new QueryRequestProcessor(this, reqParser);
		QueriesBuilder qb = reqProcessor.process(new HashMap(), false);
		Document resultDoc = qb.runRequestInFocal();
		reqProcessor.postProcess(resultDoc.getRootElement());
		Element treeContext = reqParser.getContext().getTreeContext();
		Element rowset = resultDoc.getRootElement().getChild("rowset");
		if (treeContext != null && rowset != null) {
			new ExpandTreeNode(this, treeContext, request).expand(rowset, rowset.getChildren("row").size());
		}
		return resultDoc;
	}

	/**
	 * Run from the project root: <product> <request.xml> [<request.xml> ...]. Prints each result;
	 * a request that is refused, or that can't be read, is told on standard error and the exit code is 1.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DBQueryReqHandler <product> <request.xml> [<request.xml> ...]");
			System.exit(2);
		}
		DBQueryReqHandler handler = new DBQueryReqHandler(args[0]);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
		int exitCode = 0;
		for (int i = 1; i < args.length; i++) {
			try {
				Element request = new SAXBuilder().build(new File(args[i])).getRootElement();
				outputter.output(handler.handleRequest(request), System.out);
			} catch (IllegalArgumentException | IOException | JDOMException e) {
				System.err.println(args[i] + ": " + e.getMessage());
				exitCode = 1;
			}
		}
		System.exit(exitCode);
	}
}
