/*
 * Turns report cell definitions into XML by sending SAX events to a TransformerHandler.
 * onWriteCells opens one cell element per definition and, while it is open, calls onWriteCellStyle
 * and then onWriteCellValue. onWriteCellStyle in turn calls onWriteCellStyleBoder once for each
 * border that is set. Events are emitted strictly in document order, so each helper writes
 * children of whatever element is open when it is called.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.definition.Border;
import com.brivavia.ureport.definition.CellDefinition;
import com.brivavia.ureport.definition.CellStyle;
import com.brivavia.ureport.definition.mapping.MappingType;
import com.brivavia.ureport.definition.value.DatasetValue;
import com.brivavia.ureport.definition.value.ExpressionValue;
import com.brivavia.ureport.definition.value.SimpleValue;
import com.brivavia.ureport.definition.value.Value;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes cell elements with their nested style, border and value elements.
 */
public class ReportCellWriter extends ReportComponentWriter {
    
    /**
     * Writes one cell element per entry, in list order; an empty list writes nothing.
     */
    protected void onWriteCells(TransformerHandler handler,List<CellDefinition> cells) throws SAXException {
        for(ListIterator<CellDefinition> li = cells.listIterator(); li.hasNext();){ 
            CellDefinition cell =li.next();
            AttributesImpl cellAtts = new AttributesImpl();
            // Expand is written by its enum constant name, so the cell's expand setting must be
            // non-null.
            cellAtts.addAttribute("", "", "expand", "",cell.getExpand().name());
            cellAtts.addAttribute("", "", "name", "", cell.getName());
            cellAtts.addAttribute("", "", "row", "", TypeUtils.castToString(cell.getRowNumber()));
            cellAtts.addAttribute("", "", "col", "", TypeUtils.castToString(cell.getColumnNumber()));
            // StringUtils.isEmpty treats null and "" as empty, so a cell without a parent name
            // simply omits left-cell or top-cell rather than writing an empty attribute.
            if(!StringUtils.isEmpty(cell.getLeftParentCellName())){
                cellAtts.addAttribute("", "", "left-cell", "", TypeUtils.castToString(cell.getLeftParentCellName()));
            }
            if(!StringUtils.isEmpty(cell.getTopParentCellName())){
                cellAtts.addAttribute("", "", "top-cell", "", TypeUtils.castToString(cell.getTopParentCellName()));
            }
            // Spans are added whenever the value is non-null and not an empty string.
            if(!StringUtils.isEmpty(cell.getColSpan())){
                cellAtts.addAttribute("", "", "col-span", "", TypeUtils.castToString(cell.getColSpan()));
            }
            if(!StringUtils.isEmpty(cell.getRowSpan())){
                cellAtts.addAttribute("", "", "row-span", "", TypeUtils.castToString(cell.getRowSpan()));
            }
            // All attributes must be collected before startElement, because SAX attributes travel
            // only with the start event.
            handler.startElement("", "", "cell",cellAtts);
            CellStyle cellStyle = cell.getCellStyle();
            // The style is written before the value, so cell-style is always the first child of
            // cell; the style must be non-null, since its getters are called directly.
            onWriteCellStyle(handler,cellStyle);
            Value value=cell.getValue();
            onWriteCellValue(handler,value);
            handler.endElement("", "", "cell");
        }
    }
    
    /**
     * 向 Xml文档中写入cell value
     * @param handler
     * @param value
     * @throws SAXException
     */
    protected void onWriteCellValue(TransformerHandler handler, Value value)  throws SAXException {
        AttributesImpl valueAtts = new AttributesImpl();
        if(value instanceof SimpleValue){
            handler.startElement("", "", "simple-value",valueAtts);
            // Simple text goes inside CDATA, so characters such as < or & need no escaping; the
            // string must be non-null.
            handler.startCDATA();
            SimpleValue simpleValue=(SimpleValue)value;
            handler.characters(simpleValue.getValue().toCharArray(), 0, simpleValue.getValue().length());
            handler.endCDATA();
            handler.endElement("", "", "simple-value");
        }else if(value instanceof DatasetValue){
        	DatasetValue dsValue=(DatasetValue)value;
            valueAtts.addAttribute("", "", "dataset-name", "", TypeUtils.castToString(dsValue.getDatasetName()));
            valueAtts.addAttribute("", "", "aggregate", "", TypeUtils.castToString(dsValue.getAggregate().name()));
            valueAtts.addAttribute("", "", "property", "", TypeUtils.castToString(dsValue.getProperty()));
            // Aggregate, order and mapping type are written by enum name, so each must be
            // non-null.
            valueAtts.addAttribute("", "", "order", "", TypeUtils.castToString(dsValue.getOrder().name()));
            valueAtts.addAttribute("", "", "mapping-type", "", TypeUtils.castToString(dsValue.getMappingType().name()));
            // The three mapping attributes appear only for MappingType.dataset. For example, a
            // value with mapping type dataset gets mapping-dataset, mapping-key-property and
            // mapping-value-property, while any other mapping type gets only the first five
            // attributes.
            if(MappingType.dataset.equals(dsValue.getMappingType())){
	            valueAtts.addAttribute("", "", "mapping-dataset", "", TypeUtils.castToString(dsValue.getMappingDataset()));
	            valueAtts.addAttribute("", "", "mapping-key-property", "", TypeUtils.castToString(dsValue.getMappingKeyProperty()));
	            valueAtts.addAttribute("", "", "mapping-value-property", "", TypeUtils.castToString(dsValue.getMappingValueProperty()));
            }
            handler.startElement("", "", "dataset-value",valueAtts);
            handler.endElement("", "", "dataset-value");
        }else if(value instanceof ExpressionValue){
            // Expression text is wrapped in CDATA in the same way as a simple value, under a
            // different element name.
            handler.startElement("", "", "expression-value",valueAtts);
            handler.startCDATA();
            ExpressionValue expressionValue=(ExpressionValue)value;
            handler.characters(expressionValue.getValue().toCharArray(), 0, expressionValue.getValue().length());
            handler.endCDATA();
            handler.endElement("", "", "expression-value");
        }
    }
    
    
    /**
     * 向 Xml文档中写入cell style
     * @param handler
     * @param cellStyle
     * @throws SAXException
     */
    protected void onWriteCellStyle(TransformerHandler handler, CellStyle cellStyle)  throws SAXException{
        AttributesImpl cellStyleAtts = new AttributesImpl();
        cellStyleAtts.addAttribute("", "", "font-size", "", TypeUtils.castToString(cellStyle.getFontSize()));
        cellStyleAtts.addAttribute("", "", "bgcolor", "", cellStyle.getBgcolor());
        cellStyleAtts.addAttribute("", "", "align", "", cellStyle.getAlign().name());
        cellStyleAtts.addAttribute("", "", "valign", "", cellStyle.getValign().name());
        // A missing bold flag is written as "false", so null and false give the same output, while
        // true gives "true"; italic follows the same rule.
        cellStyleAtts.addAttribute("", "", "bold", "", StringUtils.isEmpty(cellStyle.getBold())?"false":Boolean.toString(cellStyle.getBold()));
        cellStyleAtts.addAttribute("", "", "italic", "", StringUtils.isEmpty(cellStyle.getItalic())?"false":Boolean.toString(cellStyle.getItalic()));
        // White-space and format are optional and are omitted when null or empty.
        if(!StringUtils.isEmpty(cellStyle.getWhiteSpace())){
            cellStyleAtts.addAttribute("", "", "white-space", "", TypeUtils.castToString(cellStyle.getWhiteSpace()));
        }
        if(!StringUtils.isEmpty(cellStyle.getFormat())){
            cellStyleAtts.addAttribute("", "", "format", "", cellStyle.getFormat());
        }
        handler.startElement("", "", "cell-style",cellStyleAtts);
        Border borderLeft=cellStyle.getLeftBorder();
        Border borderRight=cellStyle.getRightBorder();
        Border borderTop=cellStyle.getTopBorder();
        Border borderBottom=cellStyle.getBottomBorder();
        // A border is written only when non-null. Children come out in the order left, right, top,
        // bottom, and the element is closed only after all four checks, so the borders nest inside
        // cell-style.
        if(!StringUtils.isEmpty(borderLeft)){
            onWriteCellStyleBoder(handler,"left-border",borderLeft);
        }
        if(!StringUtils.isEmpty(borderRight)){
            onWriteCellStyleBoder(handler,"right-border",borderRight);
        }
        if(!StringUtils.isEmpty(borderTop)){
            onWriteCellStyleBoder(handler,"top-border",borderTop);
        }
        if(!StringUtils.isEmpty(borderBottom)){
            onWriteCellStyleBoder(handler,"bottom-border",borderBottom);
        }
        handler.endElement("", "", "cell-style");
    }
    
    
    /**
     * 向 Xml文档中写入cell border
     * @param handler
     * @param borderName
     * @param border
     * @throws SAXException
     */
    protected void onWriteCellStyleBoder(TransformerHandler handler, String borderName,Border border)  throws SAXException{
        AttributesImpl borderStyleAtts = new AttributesImpl();
        borderStyleAtts.addAttribute("", "", "width", "", TypeUtils.castToString(border.getWidth()));
        borderStyleAtts.addAttribute("", "", "style", "", border.getStyle().name());
        borderStyleAtts.addAttribute("", "", "color", "", border.getColor());
        handler.startElement("", "", borderName, borderStyleAtts);
        handler.endElement("", "", borderName);
    }
    
}
