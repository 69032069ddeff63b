/*
 * Turns rows of a RowSet into JDOM row elements, writing each to an output stream or adding it
 * under a parent element. Both public methods share one private loop that skips offset rows, then
 * emits up to steps rows built by getRowElement from the current row.
 */
package com.sydalia.db.dblayer;

import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * the rowset serializes itself on the specified output stream in XML format.
 */
public class RowSetToXML {
    private RowSet rowset = null;

    public RowSetToXML(RowSet rowset) {
        this.rowset = rowset;
    }

    /**
     * performs steps rowfetch-->xmlize-->write to outputstream for steps
     * iterations.
     * 
     * @param OutputStream
     * @return number of rows printed
     */
    public int printXML(
        OutputStream out,
        int steps,
        int offset,
        int first_row_number)
        throws DBLayerException {
        return toXML(out, true, steps, offset, first_row_number);
    }

    /**
     * performs steps rowfetch-->XML-Row Element for steps iterations.
     * 
     */
    public int toXML(
        Element parent,
        int steps,
        int offset,
        int first_row_number)
        throws DBLayerException {
        return toXML(parent, false, steps, offset, first_row_number);
    }

    private int toXML(
        Object out,
        boolean print,
        int steps,
        int offset,
        int first_row_number)
        throws DBLayerException {
        try {
            boolean first = true;
            int rc = 0;

            OutputStream ostr = null;
            Element parent = null;

            if (print)
                ostr = (OutputStream) out;
            else
                parent = (Element) out;

            // On the first pass a row set already positioned on a row counts that row instead of
            // calling next(), so the row is not passed over. If rows run out here, the loop below
            // finds none and returns 0.
            for (int i = 0; i < offset; i++) {
                if (first && rowset.hasCurrentRow())
                    ;
                else if (!rowset.next())
                    break;
                first = false;
            }

            // steps 0 means no limit. Rownums are first_row_number + i, e.g. 21, 22, 23 for
            // first_row_number 21, whatever the offset.
            for (int i = 0; i < steps || steps == 0; i++) {
                if (first && rowset.hasCurrentRow())
                    ;
                else if (!rowset.next())
                    break;
                first = false;
                Element rowEl = getRowElement(first_row_number + i);
                if (print)
                    (new XMLOutputter()).output(rowEl, ostr);
                else
                    parent.addContent(rowEl);
                rc++;
            }
            return rc;
        } catch (DBLayerException e) {
            throw e;
        } catch (Throwable t) {
            throw new DBLayerException(t);
        }
    }

    /**
     * Get the current row.
     * 
     * @returns the JDOM-[row] element
     */
    public Element getRowElement(int rownum) throws DBLayerException {
        Element row = new Element("row");
        row.setAttribute("rownum", Integer.toString(rownum));
        String[] names = rowset.getColumns();
        // One child per column, named after it and holding getString's value. Column indexes are
        // 1-based, hence i + 1, and the names must be legal XML element names.
        for (int i = 0, l = names.length; i < l; i++) {
            Element col = new Element(names[i]);
            col.setText(rowset.getString(i + 1));
            row.addContent(col);
        }
        return row;
    }
}
