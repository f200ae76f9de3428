/*
 * Turns datasource definitions into SAX events on a handler supplied by the caller. Each
 * datasource's datasets and each dataset's fields become nested child elements. onWriteDatasources
 * calls onWriteDatasets, which calls onWriteFilelds, so the resulting tree is datasource > dataset
 * > field. The handler must already be inside an open parent element, because these methods only
 * emit matched start/end pairs and never start or end the document.
 */
package com.dorritor.core.ureport.component;

import com.brivavia.ureport.definition.dataset.BeanDatasetDefinition;
import com.brivavia.ureport.definition.dataset.DatasetDefinition;
import com.brivavia.ureport.definition.dataset.Field;
import com.brivavia.ureport.definition.datasource.DatasourceDefinition;
import com.brivavia.ureport.definition.datasource.SpringBeanDatasourceDefinition;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 数据源写入
 */
public class ReportDataSourceWriter extends ReportRowColumnWriter {

	/**
	 * Emits one empty field element per entry, with only a name attribute; an empty list emits
	 * nothing.
	 */
	protected void onWriteFilelds(TransformerHandler handler, List<Field> fields) throws SAXException {
		ListIterator<Field> li = fields.listIterator();
		while (li.hasNext()) {
			Field field = li.next();
			AttributesImpl fieldAtts = new AttributesImpl();
			fieldAtts.addAttribute("", "", "name", "", field.getName());
			handler.startElement("", "", "field", fieldAtts);
			handler.endElement("", "", "field");
		}
	}

	protected void onWriteDatasets(TransformerHandler handler, List<DatasetDefinition> datasets) throws SAXException {
		ListIterator<DatasetDefinition> li = datasets.listIterator();
		while (li.hasNext()) {
			DatasetDefinition dataset = li.next();
			AttributesImpl datasetAtts = new AttributesImpl();
			// Only bean datasets get attributes. Any other dataset type still yields a dataset
			// element with its fields, but the element has no attributes.
			if (dataset instanceof BeanDatasetDefinition beanDataset) {
				datasetAtts.addAttribute("", "", "name", "", beanDataset.getName());
				datasetAtts.addAttribute("", "", "type", "", "bean");
				datasetAtts.addAttribute("", "", "method", "", beanDataset.getMethod());
				datasetAtts.addAttribute("", "", "clazz", "", beanDataset.getClazz());
			}
			handler.startElement("", "", "dataset", datasetAtts);
			List<Field> fields = dataset.getFields();
			onWriteFilelds(handler, fields);
			handler.endElement("", "", "dataset");
		}
	}
	
	protected void onWriteDatasources(TransformerHandler handler, List<DatasourceDefinition> datasources) throws SAXException {
		ListIterator<DatasourceDefinition> li = datasources.listIterator();
		while (li.hasNext()) {
			DatasourceDefinition datasource = li.next();
			AttributesImpl datasourceAtts = new AttributesImpl();
			// Datasources that are not Spring-bean definitions produce no output at all, not even
			// an empty element.
			if (datasource instanceof SpringBeanDatasourceDefinition sbdd) {
				datasourceAtts.addAttribute("", "", "name", "", sbdd.getName());
				datasourceAtts.addAttribute("", "", "type", "", sbdd.getType().name());
				datasourceAtts.addAttribute("", "", "bean", "", sbdd.getBeanId());
				// proxy and id are optional. Each is written only when it is non-null and
				// non-empty, so a blank value leaves the attribute out rather than writing it
				// empty.
				if (!StringUtils.isEmpty(sbdd.getProxy())) {
					datasourceAtts.addAttribute("", "", "proxy", "", sbdd.getProxy());
				}
				if (!StringUtils.isEmpty(sbdd.getId())) {
					datasourceAtts.addAttribute("", "", "id", "", sbdd.getId());
				}
				handler.startElement("", "", "datasource", datasourceAtts);
				List<DatasetDefinition> datasets = sbdd.getDatasets();
				onWriteDatasets(handler, datasets);
				handler.endElement("", "", "datasource");
			}
		}
	}

	
}
