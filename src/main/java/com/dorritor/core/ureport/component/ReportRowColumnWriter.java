/*
 * Writes a report's row and column definitions as SAX events into a TransformerHandler, one empty
 * row or column element per definition. Numbers are turned into attribute strings with fastjson's
 * TypeUtils. These methods emit only the child elements, so the caller opens and closes any
 * enclosing element.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.definition.ColumnDefinition;
import com.brivavia.ureport.definition.RowDefinition;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 行列写入
 */
public class ReportRowColumnWriter extends ReportCellWriter {

    protected void onWriteRows(TransformerHandler handler, List<RowDefinition> rows) throws SAXException {
        for (ListIterator<RowDefinition> li = rows.listIterator(); li.hasNext(); ) {
            RowDefinition row = li.next();
            AttributesImpl rowAtts = new AttributesImpl();
            // Each attribute has an empty namespace and local name and is identified only by its
            // qualified name.
            rowAtts.addAttribute("", "", "row-number", "", TypeUtils.castToString(row.getRowNumber()));
            rowAtts.addAttribute("", "", "height", "", TypeUtils.castToString(row.getHeight()));
            // Rows without a band get no band attribute; otherwise the enum constant's name is
            // written.
            if (row.getBand() != null) {
                rowAtts.addAttribute("", "", "band", "", row.getBand().name());
            }
            // End follows start at once, so each row is an empty element that carries only
            // attributes.
            handler.startElement("", "", "row", rowAtts);
            handler.endElement("", "", "row");
        }
    }

    protected void onWriteColumns(TransformerHandler handler, List<ColumnDefinition> columns) throws SAXException {
        for (ListIterator<ColumnDefinition> li = columns.listIterator(); li.hasNext(); ) {
            ColumnDefinition column = li.next();
            AttributesImpl columnAtts = new AttributesImpl();
            // Columns follow the same pattern as rows, with column number and width as their only
            // attributes.
            columnAtts.addAttribute("", "", "col-number", "", TypeUtils.castToString(column.getColumnNumber()));
            columnAtts.addAttribute("", "", "width", "", TypeUtils.castToString(column.getWidth()));
            handler.startElement("", "", "column", columnAtts);
            handler.endElement("", "", "column");
        }
    }
}
