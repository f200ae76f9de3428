/*
 * Writes a whole ReportDefinition as indented UTF-8 XML through a SAX TransformerHandler, reusing
 * the datasource writing from ReportDataSourceWriter. writerXML configures the handler and calls
 * onWriteReport. onWriteReport opens the document and a ureport root, then writes cells, rows,
 * columns, datasources and paper in that fixed order. The search form, header and footer follow
 * when present. The filename overload of writerXML only opens a file stream and delegates to the
 * stream overload.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.definition.CellDefinition;
import com.brivavia.ureport.definition.ColumnDefinition;
import com.brivavia.ureport.definition.HeaderFooterDefinition;
import com.brivavia.ureport.definition.Paper;
import com.brivavia.ureport.definition.ReportDefinition;
import com.brivavia.ureport.definition.RowDefinition;
import com.brivavia.ureport.definition.datasource.DatasourceDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReportWirter extends ReportDataSourceWriter {


	protected void onWritePaper(TransformerHandler handler, Paper paper) throws SAXException {
		AttributesImpl paperAtts = new AttributesImpl();
		// Every paper setting becomes a string attribute through castToString, so numbers and
		// booleans are written as text. getPaperType must be non-null because name() is called on
		// it.
		paperAtts.addAttribute("", "", "type", "", paper.getPaperType().name());
		paperAtts.addAttribute("", "", "left-margin", "", TypeUtils.castToString(paper.getLeftMargin()));
		paperAtts.addAttribute("", "", "right-margin", "", TypeUtils.castToString(paper.getRightMargin()));
		paperAtts.addAttribute("", "", "top-margin", "", TypeUtils.castToString(paper.getTopMargin()));
		paperAtts.addAttribute("", "", "bottom-margin", "", TypeUtils.castToString(paper.getBottomMargin()));
		paperAtts.addAttribute("", "", "paging-mode", "", TypeUtils.castToString(paper.getPagingMode()));
		paperAtts.addAttribute("", "", "fixrows", "", TypeUtils.castToString(paper.getFixRows()));
		paperAtts.addAttribute("", "", "width", "", TypeUtils.castToString(paper.getWidth()));
		paperAtts.addAttribute("", "", "height", "", TypeUtils.castToString(paper.getHeight()));
		paperAtts.addAttribute("", "", "orientation", "", TypeUtils.castToString(paper.getOrientation()));
		paperAtts.addAttribute("", "", "html-report-align", "", TypeUtils.castToString(paper.getHtmlReportAlign()));
		paperAtts.addAttribute("", "", "bg-image", "", TypeUtils.castToString(paper.getBgImage()));
		paperAtts.addAttribute("", "", "html-interval-refresh-value", "", TypeUtils.castToString(paper.getHtmlIntervalRefreshValue()));
		paperAtts.addAttribute("", "", "column-enabled", "", TypeUtils.castToString(paper.isColumnEnabled()));
		paperAtts.addAttribute("", "", "autoloader", "", TypeUtils.castToString(paper.isAutoloader()));
		handler.startElement("", "", "paper", paperAtts);
		handler.endElement("", "", "paper");
	}

	/**
	 * type chooses the element name. Only "header" and "footer" produce output; any other value
	 * writes nothing, and a null type throws from equals.
	 */
	protected void onWriteHeaderFooter(TransformerHandler handler, HeaderFooterDefinition headerFooter, String type) throws SAXException {
		AttributesImpl headerFooterAtts = new AttributesImpl();
		headerFooterAtts.addAttribute("", "", "font-family", "", headerFooter.getFontFamily());
		headerFooterAtts.addAttribute("", "", "font-size", "", TypeUtils.castToString(headerFooter.getFontSize()));
		headerFooterAtts.addAttribute("", "", "forecolor", "", headerFooter.getForecolor());
		headerFooterAtts.addAttribute("", "", "margin", "", TypeUtils.castToString(headerFooter.getMargin()));

		if (type.equals("header")) {
			handler.startElement("", "", "header", headerFooterAtts);
			onWritHeaderFooterExpr(handler, headerFooter);
			handler.endElement("", "", "header");
		} else if (type.equals("footer")) {
			handler.startElement("", "", "footer", headerFooterAtts);
			onWritHeaderFooterExpr(handler, headerFooter);
			handler.endElement("", "", "footer");
		}
	}

	/**
	 * Writes left, center and right only when each is non-empty. Each is wrapped in CDATA so
	 * expression text containing characters like < or & stays unescaped. The shared valueAtts is
	 * always empty, so these elements carry no attributes.
	 */
	protected void onWritHeaderFooterExpr(TransformerHandler handler, HeaderFooterDefinition headerFooter) throws SAXException {
		AttributesImpl valueAtts = new AttributesImpl();
		if (!StringUtils.isEmpty(headerFooter.getLeft())) {
			handler.startElement("", "", "left", valueAtts);
			handler.startCDATA();
			handler.characters(headerFooter.getLeft().toCharArray(), 0, headerFooter.getLeft().length());
			handler.endCDATA();
			handler.endElement("", "", "left");
		}
		if (!StringUtils.isEmpty(headerFooter.getCenter())) {
			handler.startElement("", "", "center", valueAtts);
			handler.startCDATA();
			handler.characters(headerFooter.getCenter().toCharArray(), 0, headerFooter.getCenter().length());
			handler.endCDATA();
			handler.endElement("", "", "center");
		}
		if (!StringUtils.isEmpty(headerFooter.getRight())) {
			handler.startElement("", "", "right", valueAtts);
			handler.startCDATA();
			handler.characters(headerFooter.getRight().toCharArray(), 0, headerFooter.getRight().length());
			handler.endCDATA();
			handler.endElement("", "", "right");
		}
	}

	
	protected void onWriteReport(TransformerHandler handler, ReportDefinition report) throws SAXException {
		// startDocument and endDocument enclose all output, and the ureport root must be closed
		// before endDocument.
		handler.startDocument();
		AttributesImpl atts = new AttributesImpl();
		handler.startElement("", "", "ureport", atts);
		List<CellDefinition> cells = report.getCells();
		onWriteCells(handler, cells);
		List<RowDefinition> rows = report.getRows();
		onWriteRows(handler, rows);
		List<ColumnDefinition> columns = report.getColumns();
		onWriteColumns(handler, columns);
		List<DatasourceDefinition> datasources = report.getDatasources();
		onWriteDatasources(handler, datasources);
		Paper paper = report.getPaper();
		onWritePaper(handler, paper);
		// The search form, header and footer are optional. StringUtils.isEmpty on an object is
		// true only for null or an empty string, so here it acts as a null check.
		if (report.getSearchForm() != null) {
			onWriteSearchForm(handler, report.getSearchForm());
		}
		if (!StringUtils.isEmpty(report.getHeader())) {
			onWriteHeaderFooter(handler, report.getHeader(), "header");
		}
		if (!StringUtils.isEmpty(report.getFooter())) {
			onWriteHeaderFooter(handler, report.getFooter(), "footer");
		}
		handler.endElement("", "", "ureport");
		handler.endDocument();
	}

	/**
	 * 写到文件
	 * @param report
	 * @param filename
	 */
	public void writerXML(ReportDefinition report, String filename) {
		// Creates the file if it is missing and truncates it otherwise. The stream is closed in
		// finally, and any IOException is rethrown as UncheckedIOException.
		try {
			File f = new File(filename);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream osw = new FileOutputStream(f);
			try {
				this.writerXML(report, osw);
			} finally {
				osw.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * <pre>
	 * 	写到流
	 * </pre>
	 * @param report
	 * @param outputStream
	 */
	public void writerXML(ReportDefinition report, OutputStream outputStream) {
		// The JAXP factory is cast to SAXTransformerFactory to obtain a TransformerHandler. The
		// handler turns the SAX calls made by onWriteReport into serialized XML on the result
		// stream.
		SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		TransformerHandler handler;
		try {
			//      创建TransformerHandler对象，并初始化
			handler = stf.newTransformerHandler();
			//      创建Transformer对象，并初始化
			Transformer tr = handler.getTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			// The stream is written to but never closed here, so the caller must close it, as the
			// file overloads do.
			Result result = new StreamResult(outputStream);
			//      创建Result对象，并初始化
			handler.setResult(result);
			//      他的主要作用就是序列化
			onWriteReport(handler, report);
		} catch (TransformerConfigurationException e) {
			// Configuration and SAX failures are both rethrown unchecked, so callers need no
			// throws clause.
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}

	}
}
