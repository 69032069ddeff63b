/*
 * Expands one tree node inside a query result. Starting from the root row of a result rowset, it
 * runs a chain of follow-up queries built from two XML request templates, alternating between an
 * entity list and an association list, and appends the returned rows to the same rowset. The
 * templates are loaded once into static fields and hold !~name!~ placeholders, filled from the
 * request context, the expand settings and the row being expanded. The constructor sets
 * startingIndex, the next node predicate to consume; expand() drives the two retrieval steps,
 * which advance it, and executeExpandRequest runs each filled request.
 */
package com.sydalia.db.query;

import com.sydalia.db.shared.ConditionEntity;
import com.sydalia.db.shared.ConditionExpression;
import com.sydalia.db.shared.FPDictionary;
import com.sydalia.db.shared.RequestParser;
import com.sydalia.db.shared.XMLErrorElement;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ExpandTreeNode {
    /**
     * Placeholders are written !~name!~. Node placeholders add the CollapsedTreeItem. prefix, so
     * !~CollapsedTreeItem.X!~ takes the text of the row's child X.
     */
    private static final String varSeparator = "!~";
    private static final String collapsedNodeVar = "CollapsedTreeItem.";
    private static final int collapsedNodeVarLen =
        collapsedNodeVar.length();
    /**
     * First-row condition for steps that have no node key to match; as SQL it is false for every
     * row.
     */
    private static final String dummyFirstRowCondition = "1=0";
    private static final String allAssociations = "all";
    private static XMLOutputter xmlOutputter = new XMLOutputter();
    /**
     * Template texts and their node variable names, shared by all instances and set by
     * initRequests.
     */
    private static String associateListRequest = null;
    private static String entitieListRequest = null;
    private static Set associateListRequestVars = null;
    private static Set entitieListRequestVars = null;
    private Element expandElement = null;
    private Element requestElement = null;
    private DBQueryReqHandler reqHandler;
    /**
     * Position of the next expand predicate to consume. -1 means the node could not be placed
     * under the navigation context, and expand() then does nothing.
     */
    private int startingIndex = -1;
    private List expandNodeIdPredicates = null;
    private List expandSettingsList = null;
    /**
     * True when the next step fetches entities; expand() flips it after every step that returns
     * rows.
     */
    private boolean getEntities = false;
    /**
     * Rownum for the next appended row; after expand() it equals the total row count.
     */
    private int nextRowNum = 0;
    private FPDictionary pwDict;
    /**
     * Set when an association is named in the request. It keeps expand() looping after all
     * predicates are consumed and sends both retrieval steps to their no-predicate branch.
     */
    private boolean associateFlag = false;
    private String associate = null;
    /**
     * Once set, the first association row is also blanked, mismatch logs are skipped, and
     * HAS_CHILD is left alone when a step fails.
     */
    private boolean associationSelected = false;
    private Logger log;

    /**
     * Reads as many bytes as available() reports in one read and decodes them with the platform
     * default charset. Any failure is logged and yields the empty string, never null, and the
     * stream is closed either way.
     */
    private static String readFile2String(String file, Logger log) {
        FileInputStream fi = null;
        String out = "";
        try {
            fi = new FileInputStream(file);
            int x = fi.available();
            byte b[] = new byte[x];
            fi.read(b);
            out = new String(b);
        } catch (Throwable t) {
            log.config(
                "-1",
                "Failed to read expand requests file ",
                null,
                t);
        }
        if (fi != null)
            try {
                fi.close();
            } catch (Throwable t) {
            }

        return out;
    }

    /**
     * Runs under the class lock, so only one thread loads the templates. Loading happens only
     * once: readFile2String never returns null, so even a failed read leaves associateListRequest
     * non-null, and the first caller's productDir applies to all later instances.
     */
    private static synchronized void initRequests(
        String productDir,
        Logger log) {
        if (associateListRequest == null) {
            associateListRequest =
                readFile2String(
                    "products/" + productDir + "/conf/associateListRequest.xml",
                    log);
            entitieListRequest =
                readFile2String(
                    "products/" + productDir + "/conf/entitieListRequest.xml",
                    log);
            associateListRequestVars =
                getVariables(associateListRequest);
            entitieListRequestVars =
                getVariables(entitieListRequest);
        }
    }

    /**
     * Collects node placeholder names without the CollapsedTreeItem. prefix. Each pass pairs an
     * opening and a closing separator; e.g. a!~filter!~b!~CollapsedTreeItem.NAME!~ skips filter
     * and returns {NAME}. An unpaired separator ends the scan.
     */
    private static Set getVariables(String string) {
        if (string == null)
            return null;

        Set result = new HashSet();
        int pos = 0;
        int spos, epos;
        while (pos != -1) {
            spos = string.indexOf(varSeparator, pos);
            if (spos == -1)
                break;
            epos = string.indexOf(varSeparator, spos + 2);
            if (epos == -1)
                break;
            String varName = string.substring(spos + 2, epos);
            // Resume after the closing separator so it is not read as the next opening one.
            pos = epos + 2;
            if (!varName.startsWith(collapsedNodeVar))
                continue;
            varName = varName.substring(collapsedNodeVarLen);
            result.add(varName);
        }
        return result;
    }

    /**
     * Works out startingIndex, the first step type and the association flag. Node predicates whose
     * key ends in -ID, in any letter case, must hold a long, or IllegalArgumentException is
     * thrown.
     */
    public ExpandTreeNode(
        DBQueryReqHandler reqHandler,
        Element expandElement,
        Element requestElement) {
        this.pwDict = FPDictionary.getDictionary();
        this.log = reqHandler.getLogger();
        this.expandElement = expandElement;
        this.requestElement = requestElement;
        this.reqHandler = reqHandler;
        initRequests(reqHandler.getProductFolder(), log);
        Element expandNode = expandElement.getChild("node");
        if (expandNode != null) {
            expandNodeIdPredicates =
                expandNode.getChildren("predicate");
            List navigationIdList =
                requestElement
                    .getChild("context")
                    .getChild("navigation")
                    .getChildren("predicate");
            // With no node predicates, startingIndex stays -1 unless an association below resets
            // it.
            if (expandNodeIdPredicates.size() != 0) {
                Iterator expandIter =
                    expandNodeIdPredicates.iterator();
                while (expandIter.hasNext()) {
                    Element expandPredicate = (Element) expandIter.next();
                    String key = expandPredicate.getAttributeValue("key");
                    String value = expandPredicate.getChild("value").getText();
                    if (key != null && key.toUpperCase().endsWith("-ID")) {
                        try {
                            Long.parseLong(value);
                        } catch (NumberFormatException ne) {
                            throw new IllegalArgumentException(
                                "Invalid value specified for key " + key + ": " + value);
                        }
                    }
                }
                // When the node has more predicates than the navigation context, the navigation
                // predicates must match the node's leading predicates in order, by key and value
                // text. startingIndex then points at the first predicate past the navigation; e.g.
                // 2 matching navigation predicates and 4 node predicates give 2. Any mismatch sets
                // -1.
                if (expandNodeIdPredicates.size() > navigationIdList.size()) {
                    startingIndex = 0;
                    Iterator navIter = navigationIdList.iterator();
                    while (navIter.hasNext()) {
                        Element navPredicate = (Element) navIter.next();
                        Element predicate =
                            getPredicate(navPredicate.getAttributeValue("key"));
                        if (predicate == null
                            || !predicate
                                .getChild("value")
                                .getText()
                                .equals(navPredicate.getChild("value").getText())) {
                            startingIndex = -1;
                            log.config(
                                "-1",
                                "Expand node id doen't match the root node navigation id.",
                                null);
                            break;
                        }
                        startingIndex++;
                    }
                } else {
                    // The navigation already covers every node predicate, so none are left to
                    // consume.
                    startingIndex = expandNodeIdPredicates.size();
                }

            }
            String rootType =
                requestElement.getChild("referral").getChildText("entity");
            // The children of an associate root are entities, so the first step fetches entities;
            // any other root starts with associations.
            if (rootType.equals("associate")) {
                getEntities = true;
            }
            Element settingsElem = expandElement.getChild("settings");
            if (settingsElem != null) {
                expandSettingsList = settingsElem.getChildren();
            }
            associate = expandElement.getChildText("associate");
            // An association counts unless it is undefined, or it is all while the node has more
            // than one predicate. When it counts, a start of -1 becomes 0 so that expand() still
            // runs.
            if (associate != null
                && !associate.equals("undefined")
                && (!associate.equals(allAssociations)
                    || (expandNodeIdPredicates.size() <= 1))) {
                associateFlag = true;
                if (startingIndex == -1) {
                    startingIndex = 0;
                }
            }
        }
    }

    /**
     * numOfRows is the rowset's current row count, and new rows are numbered from it. The first
     * row element is the root to expand. Each later step expands the first row the previous step
     * appended, and the chain stops when that row is missing or lacks first-row 1, or when a step
     * returns nothing.
     */
    public void expand(Element resultRowsetElement, int numOfRows) {
        if (numOfRows == 0)
            return;

        if (startingIndex == -1) {
            return;
        }
        String associateListRequestString =
            replaceGlobalVariables(associateListRequest);
        String entitieListRequestString =
            replaceGlobalVariables(entitieListRequest);
        nextRowNum = numOfRows;
        boolean isRoot = true;
        Element row = (Element) resultRowsetElement.getChildren("row").get(0);

        // The loop ends once predicates are used up, unless associateFlag is set; then only the
        // breaks below end it.
        while (startingIndex < expandNodeIdPredicates.size()
            || associateFlag) {
            if (!isRoot) {
                if (row == null
                    || !row.getChildText("first-row").equals("1"))
                    break;
            }
            isRoot = false;

            Element expandRows = null;
            if (getEntities) {
                expandRows =
                    retrieveEntities(row, entitieListRequestString);
            } else {
                expandRows =
                    retrieveAssociations(
                        row,
                        associateListRequestString);
            }
            if (expandRows != null) {
                row = addRowsToResult(resultRowsetElement, expandRows);
                getEntities = !getEntities;
            } else {
                // A failed step marks the row being expanded as having no children, unless an
                // association predicate was used.
                if (!associationSelected)
                    row.getChild("HAS_CHILD").setText("false");
                break;
            }
        }
        // Rows were appended; e.g. 10 rows plus 3 expanded ones get rownums 10 to 12, and
        // affected-rows becomes 13.
        if (nextRowNum > numOfRows) {
            Element affectedRows =
                resultRowsetElement
                    .getChild("rowset-info")
                    .getChild("affected-rows");
            affectedRows.setText(String.valueOf(nextRowNum));
        }
    }

    private Element retrieveEntities(Element row, String requestString) {
        if (entitieListRequest == null)
            return null;

        Element entitiesRowSet = null;

        // Predicates are used up and an association is set, so there is no node key to pick a
        // first row and the false condition is passed.
        if (startingIndex >= expandNodeIdPredicates.size()
            && associateFlag) {
            entitiesRowSet =
                executeExpandRequest(
                    row,
                    requestString,
                    entitieListRequestVars,
                    dummyFirstRowCondition,
                    false);
        } else {
            // association-entity-id is a comma-separated key list. Each key must equal the key of
            // the predicate at startingIndex, in order, and each match advances startingIndex;
            // e.g. keys A,B against predicates at 2 and 3 build A eq v1 and B eq v2 and leave
            // startingIndex at 4. A mismatch returns null, with earlier matches still consumed.
            String entityIdKeys = row.getChildText("association-entity-id");

            List firstRowConditionPredicate = new ArrayList();

            Element predicate;
            String key;
            String value;
            boolean addCdata = false;
            StringTokenizer entityKeyTokens =
                new StringTokenizer(entityIdKeys, ",");
            while (entityKeyTokens.hasMoreTokens()) {
                key = entityKeyTokens.nextToken();
                predicate = getPredicate(key);
                if (predicate == null) {
                    if (!associationSelected)
                        log.config(
                            "-1",
                            "Cannot expand node, navigation doesn't match.",
                            null);
                    return null;
                }
                Element valueEl = predicate.getChild("value");
                // The value comes from the first content node. Whether that node is CDATA goes to
                // the template's add-cdata placeholder, and with several keys the last one
                // decides.
                Content valueCont = valueEl.getContent(0);
                addCdata = valueCont instanceof CDATA;
                value = valueCont.getValue();
                firstRowConditionPredicate.add(
                    new ConditionEntity(key, "eq", value));
                startingIndex++;

            }
            ConditionExpression condExpr =
                new ConditionExpression(
                    firstRowConditionPredicate,
                    "and",
                    true);
            String firstRowCondition =
                condExpr.getSqlString(
                    false,
                    (short) 0,
                    pwDict,
                    "");

            entitiesRowSet =
                executeExpandRequest(
                    row,
                    requestString,
                    entitieListRequestVars,
                    firstRowCondition,
                    addCdata);
        }
        // more-rows is read as a boolean. A missing or non-true value, or a failed request, counts
        // as no more rows: top-n and delimiter0 on the row being expanded are blanked and
        // delimiter1 is set to 4.
        boolean hasMoreRows = false;
        if (entitiesRowSet != null) {
            hasMoreRows =
                Boolean.valueOf(
                    entitiesRowSet.getChild("rowset-info").getChildText(
                        "more-rows")).booleanValue();
        }
        if (!hasMoreRows) {
            row.getChild("top-n").setText("");
            row.getChild("delimiter0").setText("");
            row.getChild("delimiter1").setText("4");
        }
        return entitiesRowSet;
    }

    private Element retrieveAssociations(
        Element row,
        String requestString) {
        Element associationsRowSet = null;

        if (associateListRequest == null)
            return null;

        // Predicates are used up and an association is set, so the associate text itself is the
        // first-row condition.
        if (startingIndex>= expandNodeIdPredicates.size()&& associateFlag) {
            
            associationsRowSet =
                executeExpandRequest(
                    row,
                    requestString,
                    associateListRequestVars,
                    associate,
                    false);
        } else {
            // Takes the current predicate whatever its key and does not advance startingIndex. An
            // associate predicate passes its value as the condition and marks the association as
            // selected; any other predicate passes its key.
            Element predicate = getPredicate(null);
            if (predicate == null)
                return null;

            String key = predicate.getAttributeValue("key");
            if (key
                .equals("associate")) {
                key =
                    predicate.getChildText("value");
                associationSelected = true;
            }
            associationsRowSet =
                executeExpandRequest(
                    row,
                    requestString,
                    associateListRequestVars,
                    key,
                    false);
        }
        if (associationsRowSet != null) {
            //the first for cross product case should be empty else the first is the current row.
           
            List associationRows = associationsRowSet.getChildren("row");
            // Unless an association was selected, a first row flagged first-row 1 is the current
            // row and keeps its fields; every other row has its display fields blanked.
            int startIdx = 0;
            if (!associationSelected &&
                ((Element)associationRows.get(0)).getChildText("first-row").equals("1")) {
                startIdx++;
            }
            for (;startIdx<associationRows.size();startIdx++) {
                Element associationRow = (Element) associationRows.get(startIdx);
                associationRow.getChild("top-n").setText("");
                associationRow.getChild("delimiter0").setText("");
                associationRow.getChild("delimiter1").setText("");
                associationRow.getChild("delimiter2").setText("");
                associationRow.getChild("sort-column-decode").setText("");
            }
        }
        return associationsRowSet;
    }

    /**
     * Fills the node placeholders, resolves select/case blocks, then builds and processes the
     * request with first-row-result set to the given condition, and runs it. An error code on the
     * rowsets root or on its rowset child is logged with its details and yields null. An empty
     * result or any thrown failure also yields null, so only a rowset with data is returned.
     */
    private Element executeExpandRequest(
        Element row,
        String requestString,
        Set requestVars,
        String firstRowCondition, boolean addCDATA) {
        Element request = null;

        try {
            request =
                replaceNodeVariables(requestString, requestVars, row,addCDATA);
            resolveSelectCase(request);
            RequestParser reqParser =
                new RequestParser(request, log);

            QueryRequestProcessor reqProcessor =
                new QueryRequestProcessor(reqHandler, reqParser);
            reqProcessor.setQueryVariable(
                "first-row-result",
                firstRowCondition);

            HashMap queryBuilderHash = new HashMap();
            QueriesBuilder qb =
                reqProcessor.process(queryBuilderHash, true);

            Document resultDoc = qb.runRequestInFocal();
            Element rowsetsElement = resultDoc.getRootElement();
            XMLErrorElement error = new XMLErrorElement(rowsetsElement);
            if (error.errorCode() != 0) {
                log.config(
                    "5500809",
                    "Shared Retriever Internal Error: failed to execute database query.",
                    null,
                    new Object[] {
                        new Integer(error.errorCode()),
                        error.description(),
                        error.extCode(),
                        error.extDescription()});

                return null;
            }

            //should be the only rowset;
            Element rowsetElement =
                rowsetsElement.getChild(
                    "rowset");
            // The rowset can carry its own error even when the root reports none.
            error = new XMLErrorElement(rowsetElement);
            if (error.errorCode() != 0) {
                log.config(
                    "5500809",
                    "Shared Retriever Internal Error: failed to execute database query.",
                    null,
                    new Object[] {
                        new Integer(error.errorCode()),
                        error.description(),
                        error.extCode(),
                        error.extDescription()});

                return null;
            }

            reqProcessor.postProcess(rowsetsElement);
            if (!reqProcessor.isNoDataRetrieved()) {
                return rowsetElement;
            } else {
                log.fine("Cannot expand tree context, no data found");
            }
        } catch (Throwable e) {
            log.config(
                "-1",
                "Failed to perform expand request.",
                null,
                e);
        }
        return null;
    }

    /**
     * Returns null when startingIndex is past the last expand predicate, or when requiredKey is
     * given and differs from the predicate's key.
     */
    private Element getPredicate(String requiredKey) {
        // Never advances startingIndex; the retrieval steps and the constructor do that.
        if (startingIndex >= expandNodeIdPredicates.size())
            return null;
        Element predicate =
            (Element) expandNodeIdPredicates.get(startingIndex);
        String key = predicate.getAttributeValue("key");
        if (requiredKey != null && !requiredKey.equals(key))
            return null;
        return predicate;
    }

    /**
     * Fills the placeholders that stay the same for every step, once per expand(). The time frame
     * and filter become the serialized content of the context's time-frame and filter elements,
     * the app tier id becomes its text, and each expand setting child fills !~name!~ with its
     * text. The context must contain time-frame and filter.
     */
    private String replaceGlobalVariables(String requestString) {
        StringBuffer requestStringBuffer =
            new StringBuffer(requestString);
        Element context = requestElement.getChild("context");
        String timeframe =
            xmlOutputter.outputString(
                context.getChild("time-frame").getContent());
        replaceAll(requestStringBuffer, "!~timeFrame!~", timeframe);
        String filter =
            xmlOutputter.outputString(
                context.getChild("filter").getContent());
        replaceAll(requestStringBuffer, "!~filter!~", filter);
        String apptier = context.getChildText("app-tier-id");
        replaceAll(requestStringBuffer, "!~apptierID!~", apptier);
        if (expandSettingsList != null) {
            Iterator si = expandSettingsList.iterator();
            while (si.hasNext()) {
                Element settingParam = (Element) si.next();
                replaceAll(
                    requestStringBuffer,
                    varSeparator
                        + settingParam.getName()
                        + varSeparator,
                    settingParam.getText());
            }
        }
        return requestStringBuffer.toString();
    }

    private Element replaceNodeVariables(
        String requestString,
        Set variables, Element row, boolean addCdata) {
        StringBuffer requestStringBuffer =
            new StringBuffer(requestString);
        // add-cdata is filled first, as true or false.
        replaceAll(requestStringBuffer, "!~add-cdata!~", Boolean.toString(addCdata));

        String varName, value;
        // Each node variable X takes the text of the row's child X.
        Iterator i = variables.iterator();
        while (i.hasNext()) {
            varName = (String) i.next();
            value = row.getChildText(varName);
            replaceAll(
                requestStringBuffer,
                varSeparator + collapsedNodeVar + varName + varSeparator,
                value);
        }
        try {
            SAXBuilder sxb = new SAXBuilder();
            // the request text contains substituted row values, so external entities stay unresolved
            sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The filled text is parsed as UTF-8; a parse failure is logged and null is returned.
            Document requestDoc =
                sxb.build(
                    new ByteArrayInputStream(
                        requestStringBuffer
                            .toString()
                            .getBytes("UTF-8")));
            return requestDoc.getRootElement();
        } catch (Throwable t) {
            log.config(
                "-1",
                "Failed to build expand request.",
                null,
                t);
        }
        return null;
    }

    /**
     * Replaces each select child with the content of its first case that has any attribute equal
     * to the select's v1 or to default, so a default case placed before a matching one wins. E.g.
     * v1 b against cases valued a, default and b keeps the second case. Matched content is
     * appended at the end of the element, not where the select stood, and a select with no match
     * just disappears.
     */
    private void resolveSelectCase(Element element) {
        List selectList = element.getChildren("select");
        while (selectList.size() > 0) {
            List[] matchContent = new List[selectList.size()];
            for (int i = 0; i < matchContent.length; i++) {
                Element selectEl = (Element) selectList.get(i);
                String selectValue = selectEl.getAttributeValue("v1");
                List caseList = selectEl.getChildren("case");
                Iterator ci = caseList.iterator();
                while (ci.hasNext()) {
                    Element caseEl = (Element) ci.next();
                    List caseValues = caseEl.getAttributes();
                    boolean match = false;
                    Iterator cvi = caseValues.iterator();
                    while (cvi.hasNext()) {
                        String caseValue =
                            ((Attribute) cvi.next()).getValue();
                        if (caseValue.equals(selectValue)
                            || caseValue
                                .equals("default")) {
                            match = true;
                            break;
                        }
                    }
                    if (match) {
                        matchContent[i] = caseEl.cloneContent();
                        break;
                    }
                }
            }
            element.removeChildren("select");
            for (int i = 0; i < matchContent.length; i++) {
                if (matchContent[i] != null) {
                    element.addContent(matchContent[i]);
                }
            }
            // Inserted content may hold new select children, so the element is scanned again until
            // none remain.
            selectList = element.getChildren("select");
        }
        // Then every child element is resolved the same way, down the tree.
        List children = element.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            Element child = (Element) i.next();
            resolveSelectCase(child);
        }
    }

    /**
     * Replaces every occurrence, searching again from the start after each replacement.
     */
    private void replaceAll(
        StringBuffer sb,
        String key,
        String value) {
        int pos = sb.indexOf(key);
        while (pos != -1) {
            sb.replace(pos, pos + key.length(), value);
            pos = sb.indexOf(key);
        }
    }

    /**
     * Copies only the row elements of a step's result into the result rowset, renumbering rownum
     * from nextRowNum. Returns the first copied row, or null if there was none, which ends the
     * loop in expand().
     */
    private Element addRowsToResult(
        Element resultRowsetElement,
        Element expandRows) {
        List rows = expandRows.cloneContent();
        Element firstRow = null;
        Iterator i = rows.iterator();
        while (i.hasNext()) {
            Object cont = i.next();
            if (cont instanceof Element) {
                Element elem = (Element) cont;
                if (elem.getName().equals("row")) {
                    elem.setAttribute(
                        "rownum",
                        String.valueOf(nextRowNum++));
                    resultRowsetElement.addContent(elem);
                    if (firstRow == null)
                        firstRow = elem;
                }
            }
        }
        return firstRow;
    }
}
