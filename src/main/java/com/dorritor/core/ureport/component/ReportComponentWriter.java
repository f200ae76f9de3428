/*
 * Builds a search form model for the report library and writes it out as nested XML through a SAX
 * TransformerHandler. The create methods fill in one component each: they set the bind parameter,
 * label, label position, a fixed type string and data-source fields, and log the main values. The
 * onWrite methods walk the same model from the top down. onWriteSearchForm emits search-form,
 * onWriteGridComponent emits grid, onWriteColComponent emits col, and each input or button becomes
 * a childless element. Each parent element is opened before its children are written and closed
 * after them, so the output nests the same way the model does.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.definition.searchform.Align;
import com.brivavia.ureport.definition.searchform.CheckboxInputComponent;
import com.brivavia.ureport.definition.searchform.ColComponent;
import com.brivavia.ureport.definition.searchform.Component;
import com.brivavia.ureport.definition.searchform.DateInputComponent;
import com.brivavia.ureport.definition.searchform.FormPosition;
import com.brivavia.ureport.definition.searchform.GridComponent;
import com.brivavia.ureport.definition.searchform.LabelPosition;
import com.brivavia.ureport.definition.searchform.Option;
import com.brivavia.ureport.definition.searchform.RadioInputComponent;
import com.brivavia.ureport.definition.searchform.ResetButtonComponent;
import com.brivavia.ureport.definition.searchform.SearchForm;
import com.brivavia.ureport.definition.searchform.SelectInputComponent;
import com.brivavia.ureport.definition.searchform.SubmitButtonComponent;
import com.brivavia.ureport.definition.searchform.TextInputComponent;
import com.brivavia.ureport.definition.searchform.VueISelectComponent;
import com.brivavia.ureport.definition.searchform.VueTreeSelectComponent;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds no state apart from the shared logger, so one instance can build and write any number of
 * forms; subclasses reach everything through the protected methods.
 */
public class ReportComponentWriter {
	private static final Logger log = LoggerFactory.getLogger(ReportComponentWriter.class);
	/**
	 * Places the form in the up position; the list is stored as given, and onWriteSearchForm later
	 * writes only the GridComponent entries in it.
	 */
	protected SearchForm createSearchForm(List<Component> components) {
		SearchForm component = new SearchForm();
		component.setFormPosition(FormPosition.up);
		component.setComponents(components);
		return component;
	}

	/**
	 * Grid defaults are no border, border width 1 and colour #cccccc; onWriteGridComponent writes
	 * all four as attributes of the grid element, next to the GridCustom type.
	 */
	protected GridComponent createGridComponent(List<ColComponent> cols) {
		GridComponent component = new GridComponent();
		component.setType("GridCustom");
		component.setShowBorder(false);
		component.setBorderWidth(1);
		component.setBorderColor("#cccccc");
		component.setCols(cols);
		return component;
	}

	/**
	 * The size becomes the col element's size attribute. The children list must not be null,
	 * because onWriteColComponent iterates it without a check.
	 */
	protected ColComponent createColComponent(int size, List<Component> children) {
		ColComponent component = new ColComponent();
		component.setSize(size);
		component.setChildren(children);
		return component;
	}

	/**
	 * The format string is stored unchanged and written back as the format attribute of
	 * input-datetime; this method does no check on it.
	 */
	protected DateInputComponent createDateInput(String bindParameter, String label, String format, LabelPosition labelPosition) {
		DateInputComponent component = new DateInputComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("Datetime");
		component.setLabelPosition(labelPosition);
		component.setFormat(format);
		log.info("createTextInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}
	/**
	 * Options are stored as given; onWriteCheckboxInputComponent writes one option child per
	 * entry, in list order.
	 */
	protected CheckboxInputComponent createCheckboxInput(String bindParameter, String label, List<Option> options, LabelPosition labelPosition) {
		CheckboxInputComponent component = new CheckboxInputComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("Checkbox");
		component.setLabelPosition(labelPosition);
		component.setOptions(options);
		// 内联模式显示
		component.setOptionsInline(true);
		log.info("createCheckboxInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}
	/**
	 * Always turns dataset mode on and sets no options, so the choices come from the named dataset
	 * through its label and value fields.
	 */
	protected SelectInputComponent createSelectInput(String bindParameter, String label,
													 String dataset, String labelField, String valueField,
													 LabelPosition labelPosition) {
		SelectInputComponent component = new SelectInputComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("Select");
		component.setLabelPosition(labelPosition);
		component.setUseDataset(true);
		component.setDataset(dataset);
		component.setLabelField(labelField);
		component.setValueField(valueField);
		log.info("createSelectInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}
	/**
	 * The plainest input: only the four common attributes, the same ones every input carries, are
	 * set and later written.
	 */
	protected TextInputComponent createTextInput(String bindParameter, String label, LabelPosition labelPosition) {
		TextInputComponent component = new TextInputComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("Text");
		component.setLabelPosition(labelPosition);
		log.info("createTextInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}

	/**
	 * Builds a TreeCheckboxInputComponent with type Checkbox and inline options;
	 * onWriteTreeCheckboxInputComponent writes it as an input-checkbox element with option
	 * children.
	 */
	protected TreeCheckboxInputComponent createISelectInput(String bindParameter, String label, List<Option> options, LabelPosition labelPosition) {
		TreeCheckboxInputComponent component = new TreeCheckboxInputComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("Checkbox");
		component.setLabelPosition(labelPosition);
		component.setOptions(options);
		// 内联模式显示
		component.setOptionsInline(true);
		log.info("createTreeCheckboxInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}

	/**
	 * Sets both a dataset and a static option list, and onWriteISelectInputComponent writes both:
	 * the dataset as attributes and the options as option children.
	 */
	protected VueISelectComponent createVueISelectInput(String bindParameter, String label, String dataset, String labelField, String valueField, List<Option> options, LabelPosition labelPosition) {
		VueISelectComponent component = new VueISelectComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("input-iselect");
		component.setLabelPosition(labelPosition);
		component.setUseDataset(true);
		component.setDataset(dataset);
		component.setLabelField(labelField);
		component.setValueField(valueField);
		component.setOptions(options);
		log.info("createVueISelectInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}
	/**
	 * Splits valueField into a code field and a parent field; onWriteITreeSelectImputComponent
	 * joins them again into one value-field attribute.
	 */
	protected VueTreeSelectComponent createVueTreeSelectInput(String bindParameter, String label, String dataset, String labelField, String valueField, List<Option> options, LabelPosition labelPosition) {
		VueTreeSelectComponent component = new VueTreeSelectComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("tree-select");
		component.setLabelPosition(labelPosition);
		component.setUseDataset(true);
		component.setDataset(dataset);
		component.setLabelField(labelField);
		// Splitter trims each part and drops empty parts, so the input "id, pid" gives
		// ["id","pid"]: code is id and parent is pid. The input "id" gives code and parent both
		// id, and any part after the second is ignored.
		if (!StringUtils.isEmpty(valueField)) {
			final List<String> dataList = Splitter.on(",").omitEmptyStrings().trimResults()
					.splitToList(valueField);
			if(dataList.size() > 1) {
				// 如果配置了parentField字段 则使用树型数据
				component.setCodeField(dataList.get(0));
				component.setParentField(dataList.get(1));
			} else if(dataList.size() > 0) {
				component.setCodeField(dataList.get(0));
				component.setParentField(dataList.get(0));
			} else {
				component.setCodeField(valueField);
				component.setParentField(valueField);
			}
		} else {
			// A null or empty valueField is copied into both fields unchanged.
			component.setCodeField(valueField);
			component.setParentField(valueField);
		}
		component.setOptions(options);
		log.info("createVueTreeSelectInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}

	/**
	 * Options are laid out inline and are written as option children of input-radio in list order.
	 */
	protected RadioInputComponent createRadioInput(String bindParameter, String label, List<Option> options, LabelPosition labelPosition) {
		RadioInputComponent component = new RadioInputComponent();
		component.setBindParameter(bindParameter);
		component.setLabel(label);
		component.setType("Radio");
		component.setLabelPosition(labelPosition);
		component.setOptions(options);
		// 内联模式显示
		component.setOptionsInline(true);
		log.info("createRadioInput bindParameter:{} label:{} labelPosition:{}", bindParameter,
				label, labelPosition);
		return component;
	}

	/**
	 * The label, style, type and alignment are stored exactly as passed and written unchanged by
	 * onWriteSubmitButtonComponent.
	 */
	protected SubmitButtonComponent createSubmitButton(String label, String style, String type, Align align){
		SubmitButtonComponent btn=new SubmitButtonComponent();
		btn.setLabel(label);
		btn.setStyle(style);
		btn.setType(type);
		btn.setAlign(align);
		log.info("createSubmitButton label:{} style:{} type:{} align:{}", label, style, type, align);
		return btn;
	}

	/**
	 * Mirrors createSubmitButton; only the component class differs, and
	 * onWriteResetButtonComponent writes it as button-reset.
	 */
	protected ResetButtonComponent createResetButton(String label, String style, String type, Align align){
		ResetButtonComponent btn=new ResetButtonComponent();
		btn.setLabel(label);
		btn.setStyle(style);
		btn.setType(type);
		btn.setAlign(align);
		log.info("createResetButton label:{} style:{} type:{} align:{}", label, style, type, align);
		return btn;
	}

	/**
	 * Writes one empty input-text element: startElement is followed at once by endElement, so it
	 * has no children. Each value goes through TypeUtils.castToString to become a string
	 * attribute.
	 */
	protected void onWriteTextInputComponent(TransformerHandler handler, TextInputComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		handler.startElement("", "", "input-text", colAtts);
		handler.endElement("", "", "input-text");
	}
	/**
	 * Like the text writer, with the extra format attribute; the element name is input-datetime.
	 */
	protected void onWriteDateInputComponent(TransformerHandler handler, DateInputComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "format", "", TypeUtils.castToString(component.getFormat()));
		handler.startElement("", "", "input-datetime", colAtts);
		handler.endElement("", "", "input-datetime");
	}

	/**
	 * Opens input-radio first and closes it only after the options, so each option element nests
	 * inside the radio element.
	 */
	protected void onWriteRadioInputComponent(TransformerHandler handler, RadioInputComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "options-inline", "", TypeUtils.castToString(component.isOptionsInline()));
		handler.startElement("", "", "input-radio", colAtts);
		// A null option list gives an input-radio with no children; an empty list gives the same
		// result.
		if (component.getOptions() != null) {
			for (Option option : component.getOptions()) {
				AttributesImpl optionAtts = new AttributesImpl();
				optionAtts.addAttribute("", "", "label", "", TypeUtils.castToString(option.getLabel()));
				optionAtts.addAttribute("", "", "value", "", TypeUtils.castToString(option.getValue()));
				handler.startElement("", "", "option", optionAtts);
				handler.endElement("", "", "option");
			}
		}
		handler.endElement("", "", "input-radio");
	}

	/**
	 * Same layout as the radio writer, with the element name input-checkbox and one option child
	 * per entry.
	 */
	protected void onWriteCheckboxInputComponent(TransformerHandler handler, CheckboxInputComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "options-inline", "", TypeUtils.castToString(component.isOptionsInline()));
		handler.startElement("", "", "input-checkbox", colAtts);
		if (component.getOptions() != null) {
			for (Option option : component.getOptions()) {
				AttributesImpl optionAtts = new AttributesImpl();
				optionAtts.addAttribute("", "", "label", "", TypeUtils.castToString(option.getLabel()));
				optionAtts.addAttribute("", "", "value", "", TypeUtils.castToString(option.getValue()));
				handler.startElement("", "", "option", optionAtts);
				handler.endElement("", "", "option");
			}
		}
		handler.endElement("", "", "input-checkbox");
	}

	/**
	 * Writes the dataset attributes and any static options. Components built by createSelectInput
	 * have no options, so they produce only the attributes.
	 */
	protected void onWriteSelectInputComponent(TransformerHandler handler, SelectInputComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "use-dataset", "", TypeUtils.castToString(component.isUseDataset()));
		colAtts.addAttribute("", "", "dataset", "", TypeUtils.castToString(component.getDataset()));
		colAtts.addAttribute("", "", "label-field", "", TypeUtils.castToString(component.getLabelField()));
		colAtts.addAttribute("", "", "value-field", "", TypeUtils.castToString(component.getValueField()));
		handler.startElement("", "", "input-select", colAtts);
		if (component.getOptions() != null) {
			for (Option option : component.getOptions()) {
				AttributesImpl optionAtts = new AttributesImpl();
				optionAtts.addAttribute("", "", "label", "", TypeUtils.castToString(option.getLabel()));
				optionAtts.addAttribute("", "", "value", "", TypeUtils.castToString(option.getValue()));
				handler.startElement("", "", "option", optionAtts);
				handler.endElement("", "", "option");
			}
		}
		handler.endElement("", "", "input-select");
	}

	/**
	 * Writes the same element name, attributes and option children as
	 * onWriteCheckboxInputComponent, so both component classes give identical XML.
	 */
	protected void onWriteTreeCheckboxInputComponent(TransformerHandler handler, TreeCheckboxInputComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "options-inline", "", TypeUtils.castToString(component.isOptionsInline()));
		handler.startElement("", "", "input-checkbox", colAtts);
		if (component.getOptions() != null) {
			for (Option option : component.getOptions()) {
				AttributesImpl optionAtts = new AttributesImpl();
				optionAtts.addAttribute("", "", "label", "", TypeUtils.castToString(option.getLabel()));
				optionAtts.addAttribute("", "", "value", "", TypeUtils.castToString(option.getValue()));
				handler.startElement("", "", "option", optionAtts);
				handler.endElement("", "", "option");
			}
		}
		handler.endElement("", "", "input-checkbox");
	}

	/**
	 * Writes the same attributes as the select writer, under the element name input-iselect, and
	 * nests each static option inside it.
	 */
	protected void onWriteISelectInputComponent(TransformerHandler handler, VueISelectComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "use-dataset", "", TypeUtils.castToString(component.isUseDataset()));
		colAtts.addAttribute("", "", "dataset", "", TypeUtils.castToString(component.getDataset()));
		colAtts.addAttribute("", "", "label-field", "", TypeUtils.castToString(component.getLabelField()));
		colAtts.addAttribute("", "", "value-field", "", TypeUtils.castToString(component.getValueField()));
		handler.startElement("", "", "input-iselect", colAtts);
		if (component.getOptions() != null) {
			for (Option option : component.getOptions()) {
				AttributesImpl optionAtts = new AttributesImpl();
				optionAtts.addAttribute("", "", "label", "", TypeUtils.castToString(option.getLabel()));
				optionAtts.addAttribute("", "", "value", "", TypeUtils.castToString(option.getValue()));
				handler.startElement("", "", "option", optionAtts);
				handler.endElement("", "", "option");
			}
		}
		handler.endElement("", "", "input-iselect");
	}
	/**
	 * Writes tree-select with the dataset attributes and the rejoined value field; options stored
	 * on the component are not written here.
	 */
	protected void onWriteITreeSelectImputComponent(TransformerHandler handler, VueTreeSelectComponent component) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "label-position", "", TypeUtils.castToString(component.getLabelPosition()));
		colAtts.addAttribute("", "", "bind-parameter", "", TypeUtils.castToString(component.getBindParameter()));
		colAtts.addAttribute("", "", "use-dataset", "", TypeUtils.castToString(component.isUseDataset()));
		colAtts.addAttribute("", "", "dataset", "", TypeUtils.castToString(component.getDataset()));
		colAtts.addAttribute("", "", "label-field", "", TypeUtils.castToString(component.getLabelField()));
		// Rejoins the code and parent fields with a comma, so code id and parent pid give
		// "id,pid", and a single field id gives "id,id". When the code field is null the attribute
		// value is null.
		String valueField = component.getCodeField() == null ? null : String.format("%1$s,%2$s", TypeUtils.castToString(component.getCodeField()), TypeUtils.castToString(component.getParentField()));
		colAtts.addAttribute("", "", "value-field", "", valueField);
		handler.startElement("", "", "tree-select", colAtts);
		handler.endElement("", "", "tree-select");
	}

	/**
	 * Opens col, writes each child in list order through the first matching type branch, then
	 * closes col. Children of any other type are skipped and leave no trace in the output.
	 */
	protected void onWriteColComponent(TransformerHandler handler, ColComponent colComponent) throws SAXException {
		AttributesImpl colAtts = new AttributesImpl();
		colAtts.addAttribute("", "", "size", "", TypeUtils.castToString(colComponent.getSize()));
		handler.startElement("", "", "col", colAtts);
		ListIterator<Component> li = colComponent.getChildren().listIterator();
		while(li.hasNext()){
			Component component = li.next();
			// Each instanceof test is tried in turn and only the first match is written. A class
			// that extends one of these types must therefore be tested before its parent type, or
			// the parent's writer will handle it.
			if(component instanceof TextInputComponent){
				onWriteTextInputComponent(handler,(TextInputComponent) component);
			} else if (component instanceof DateInputComponent){
				onWriteDateInputComponent(handler,(DateInputComponent) component);
			} else if(component instanceof RadioInputComponent) {
				onWriteRadioInputComponent(handler,(RadioInputComponent) component);
			} else if(component instanceof CheckboxInputComponent) {
				onWriteCheckboxInputComponent(handler,(CheckboxInputComponent) component);
			} else if(component instanceof TreeCheckboxInputComponent) {
				onWriteTreeCheckboxInputComponent(handler,(TreeCheckboxInputComponent) component);
			} else if(component instanceof SelectInputComponent) {
				onWriteSelectInputComponent(handler,(SelectInputComponent) component);
			} else if(component instanceof VueISelectComponent) {
				onWriteISelectInputComponent(handler,(VueISelectComponent) component);
			} else if(component instanceof VueTreeSelectComponent) {
				onWriteITreeSelectImputComponent(handler, (VueTreeSelectComponent) component);
			} else if(component instanceof SubmitButtonComponent){
				onWriteSubmitButtonComponent(handler, (SubmitButtonComponent)component);
			} else if(component instanceof ResetButtonComponent){
				onWriteResetButtonComponent(handler, (ResetButtonComponent)component);
			}
		}
		handler.endElement("", "", "col");
	}

	/**
	 * Writes an empty button-submit element with label, align, type and style attributes.
	 */
	protected void onWriteSubmitButtonComponent(TransformerHandler handler, SubmitButtonComponent component) throws SAXException {
		AttributesImpl colAtts=new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "align", "", TypeUtils.castToString(component.getAlign()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "style", "", TypeUtils.castToString(component.getStyle()));
		handler.startElement("", "", "button-submit", colAtts);
		handler.endElement("", "", "button-submit");
	}
	/**
	 * Same attributes as the submit writer, under the element name button-reset.
	 */
	protected void onWriteResetButtonComponent(TransformerHandler handler, ResetButtonComponent component) throws SAXException {
		AttributesImpl colAtts=new AttributesImpl();
		colAtts.addAttribute("", "", "label", "", TypeUtils.castToString(component.getLabel()));
		colAtts.addAttribute("", "", "align", "", TypeUtils.castToString(component.getAlign()));
		colAtts.addAttribute("", "", "type", "", TypeUtils.castToString(component.getType()));
		colAtts.addAttribute("", "", "style", "", TypeUtils.castToString(component.getStyle()));
		handler.startElement("", "", "button-reset", colAtts);
		handler.endElement("", "", "button-reset");
	}
	/**
	 * Writes grid with its four style attributes and puts every col inside it before closing it.
	 * The cols list must not be null.
	 */
	protected void onWriteGridComponent(TransformerHandler handler, GridComponent gridComponent) throws SAXException {
		AttributesImpl gridAtts = new AttributesImpl();
		gridAtts.addAttribute("", "", "show-border", "", TypeUtils.castToString(gridComponent.isShowBorder()));
		gridAtts.addAttribute("", "", "type", "", TypeUtils.castToString(gridComponent.getType()));
		gridAtts.addAttribute("", "", "border-width", "", TypeUtils.castToString(gridComponent.getBorderWidth()));
		gridAtts.addAttribute("", "", "border-color", "", TypeUtils.castToString(gridComponent.getBorderColor()));
		handler.startElement("", "", "grid", gridAtts);

		// Columns are written in list order, so their order in the XML matches the order of the
		// list.
		ListIterator<ColComponent> li = gridComponent.getCols().listIterator();
		while(li.hasNext()){
			ColComponent component = li.next();
			onWriteColComponent(handler, component);
		}

		handler.endElement("", "", "grid");
	}

	/**
	 * Writes the form-position attribute and then walks the top-level component list. The list
	 * must not be null, because it is iterated without a check.
	 */
	protected void onWriteSearchForm(TransformerHandler handler, SearchForm searchForm) throws SAXException {
		AttributesImpl searchFormAtts = new AttributesImpl();
		searchFormAtts.addAttribute("", "", "form-position", "", TypeUtils.castToString(searchForm.getFormPosition()));
		handler.startElement("", "", "search-form", searchFormAtts);

		ListIterator<Component> li = searchForm.getComponents().listIterator();
		while(li.hasNext()){
			Component component = li.next();
			// Only grids are written at this level; a top-level input or button is skipped, so
			// inputs need to sit inside a grid's columns to appear in the output.
			if(component instanceof GridComponent){
				GridComponent gridComponent = (GridComponent)component;
				onWriteGridComponent(handler, gridComponent);
			}
		}

		handler.endElement("", "", "search-form");
	}
}
