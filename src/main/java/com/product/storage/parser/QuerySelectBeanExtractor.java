/*
 * Rewrites a MongoDB-style Query for a model class before the superclass's exchangeQuery handles
 * it, yielding an Optional entry of target table text and query. The constructor picks one mode
 * from the class annotations. TableSensor or TableSensors builds a RelationTableQueryModel, while
 * ModelSensor or ModelSensors fills sensorMap from field name to the sensor that lists it. In
 * table mode, exchangeQuery moves relation-field conditions into the model and, if any were found,
 * adds in criteria built from the combined model. In model mode it splits projection, sort and
 * filter keys into QuerySelectField lists and, when a sensor field appears, builds an inner-join
 * table string and an aliased query; otherwise the query goes to the superclass.
 */
package com.product.storage.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.base.Joiner;
import com.product.query.RelationTableQueryModel;
import com.product.util.MapAs;
import com.dorritor.core.annotation.ModelSensor;
import com.dorritor.core.annotation.ModelSensors;
import com.dorritor.core.sensor.annotation.TableSensor;
import com.dorritor.core.sensor.annotation.TableSensors;
import com.dorritor.core.sensor.enums.RelationType;
import com.dorritor.core.sensor.query.builder.TableItemQueryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class QuerySelectBeanExtractor<T> extends QuerySelectExtractor {
    private static final Logger log = LoggerFactory.getLogger(QuerySelectBeanExtractor.class);

    private Class<T> classzz;
    /**
     * Every ModelSensor on the class, repeatable container included; null in table mode or when
     * the class has no sensors.
     */
    private ModelSensor[] sensors;
    /**
     * Maps a field name to the first sensor that lists it; later sensors naming the same field are
     * ignored.
     */
    private Map<String, ModelSensor> sensorMap;
    /**
     * Non-null only in table mode, which is how exchangeQuery chooses its branch.
     */
    private RelationTableQueryModel queryModel;

    public QuerySelectBeanExtractor(String collectionName, Query query, String mycatTag, Class<T> classzz) {
        super(collectionName, query, mycatTag);
        this.classzz = classzz;
        this.sensors = null;
        this.sensorMap = new HashMap<>();
        this.queryModel = null;

        // TableSensor annotations take precedence, so a class carrying both kinds is handled only
        // in table mode.
        if (this.classzz.isAnnotationPresent(TableSensors.class) || this.classzz.isAnnotationPresent(TableSensor.class)) {
            this.queryModel = new RelationTableQueryModel(false, true);

        } else if (this.classzz.isAnnotationPresent(ModelSensors.class) || this.classzz.isAnnotationPresent(ModelSensor.class)) {
            sensors = this.classzz.getAnnotationsByType(ModelSensor.class);
            for (ModelSensor sensor : sensors) {
                // Writes each sensor's table, alias, conjunction and fields to standard output.
                System.out.println(String.format("tableName:%1$s Alias:%2$s Relation:%3$s Fields:%4$s", sensor.tableName(), sensor.tableAlias(), sensor.conjunction(), Joiner.on(",").join(sensor.fields())));
                for (String fieldName : sensor.fields()) {
                    if (!sensorMap.containsKey(fieldName)) {
                        sensorMap.put(fieldName, sensor);
                    }
                }
            }
        }
    }

    /**
     * Prints the query parts to standard output, with null documents printed as an empty string.
     */
    private void output(Query query) {
        System.out.println(String.format("--->query.getQueryObject:%1$s", JSON.toJSONString((query.getQueryObject() == null) ? "" : query.getQueryObject())));
        System.out.println(String.format("--->query.getHint:%1$s", JSON.toJSONString(query.getHint() == null ? "" : query.getHint())));
        System.out.println(String.format("--->query.getLimit:%1$s", JSON.toJSONString(query.getLimit())));
        System.out.println(String.format("--->query.getFieldsObject:%1$s", JSON.toJSONString(query.getFieldsObject() == null ? "" : query.getFieldsObject())));
        System.out.println(String.format("--->query.getSkip:%1$s", JSON.toJSONString(query.getSkip())));
        System.out.println(String.format("--->query.getSortObject:%1$s", JSON.toJSONString(query.getSortObject() == null ? "" : query.getSortObject())));
    }

    /**
     * Splits the query into three caller-supplied lists of QuerySelectField, tagging each entry
     * with its sensor's table alias or an empty alias. Returns a single entry: the key says the
     * projection was empty (select all), and the value says some field belongs to a sensor. The
     * HashMap holds exactly that one entry, so findFirst always succeeds.
     */
    private Map.Entry<Boolean, Boolean> generateFieldList(Query query, List<QuerySelectField> fieldList, List<QuerySelectField> sortList, List<QuerySelectField> queryList) {
        Map<Boolean, Boolean> responseMap = new HashMap<Boolean, Boolean>();
        boolean isAllField = false;
        boolean isSensors = false;
        {
            if (query != null) {
                if (query.getFieldsObject() != null) {
                    org.bson.Document fieldObj = query.getFieldsObject();
                    // An empty projection selects everything: a "*" field plus every sensor-mapped
                    // field with its alias, so any sensor at all turns on the join path.
                    if (fieldObj.keySet().isEmpty()) {
                        isAllField = true;
                        {
                            QuerySelectField field = new QuerySelectField();
                            field.setFieldName("*");
                            field.setAliasName("");
                            fieldList.add(field);

                        }
                        for (Iterator<String> iterator = sensorMap.keySet().iterator(); iterator.hasNext(); ) {
                            isSensors = true;
                            String fieldName = iterator.next();
                            QuerySelectField addField = new QuerySelectField();
                            fieldList.add(addField);
                            addField.setFieldName(fieldName);
                            addField.setAliasName(sensorMap.get(fieldName).tableAlias());
                        }
                    } else {
                        for (String key : fieldObj.keySet()) {
                            Object value = fieldObj.get(key);
                            // Only inclusions stored as the Integer 1 are kept; exclusions such as
                            // 0, and other value types, are dropped.
                            if (value instanceof Integer && ((Integer) value == 1)) {
                                QuerySelectField field = new QuerySelectField();
                                fieldList.add(field);
                                field.setFieldName(key);
                                if (sensorMap.containsKey(key)) {
                                    ModelSensor sensor = sensorMap.get(key);
                                    field.setAliasName(sensor.tableAlias());
                                    isSensors = true;
                                } else {
                                    field.setAliasName("");
                                }
                            }
                        }
                    }
                }
                if (query.getSortObject() != null) {
                    org.bson.Document fieldObj = query.getSortObject();
                    {
                        for (Iterator<String> iterator = fieldObj.keySet().iterator(); iterator.hasNext(); ) {
                            String fieldName = iterator.next();
                            Object fieldValue = fieldObj.get(fieldName);
                            QuerySelectField field = new QuerySelectField();
                            sortList.add(field);
                            field.setFieldName(fieldName);
                            // The stored value is the sort direction, read later by
                            // exchangeModelSensor.
                            field.setFieldValue(fieldValue);
                            if (sensorMap.containsKey(fieldName)) {
                                ModelSensor sensor = sensorMap.get(fieldName);
                                field.setAliasName(sensor.tableAlias());
                                isSensors = true;
                            } else {
                                field.setAliasName("");
                            }
                        }
                    }
                }
                if (query.getQueryObject() != null) {
                    org.bson.Document fieldObj = query.getQueryObject();
                    {
                        // Only top-level keys of the filter are seen, and each value, operators
                        // included, is kept whole as the field value.
                        for (Iterator<String> iterator = fieldObj.keySet().iterator(); iterator.hasNext(); ) {
                            String fieldName = iterator.next();
                            Object fieldValue = fieldObj.get(fieldName);
                            QuerySelectField field = new QuerySelectField();
                            queryList.add(field);
                            field.setFieldName(fieldName);
                            field.setFieldValue(fieldValue);
                            if (sensorMap.containsKey(fieldName)) {
                                ModelSensor sensor = sensorMap.get(fieldName);
                                field.setAliasName(sensor.tableAlias());
                                isSensors = true;
                            } else {
                                field.setAliasName("");
                            }
                        }
                    }
                }
            }

            responseMap.put(isAllField, isSensors);
        }
        return responseMap.entrySet().stream().findFirst().get();
    }

    /**
     * Lets the relation model parse classzz, then moves every relation-field condition out of the
     * query filter and into the model via onWhere, removing it from the query document itself. It
     * handles top-level keys and keys inside the Document elements of a $and (or and) list. The
     * returned entry's key is always false; its value says whether any relation field was found.
     */
    private Map.Entry<Boolean, Boolean> generateFieldListByTableSensor(Query query) {
        Map<Boolean, Boolean> responseMap = new HashMap<Boolean, Boolean>();
        boolean isAllField = false;
        boolean isSensors = false;
        this.queryModel.onParseByClazz(this.classzz);
        {
            if (query != null) {
                if (query.getQueryObject() != null) {
                    org.bson.Document fieldObj = query.getQueryObject();
                    {
                        for (Iterator<String> iterator = fieldObj.keySet().iterator(); iterator.hasNext(); ) {
                            String fieldName = iterator.next();
                            Object fieldValue = fieldObj.get(fieldName);
                            if ("$and".equalsIgnoreCase(fieldName) || "and".equalsIgnoreCase(fieldName)) {
                                if (fieldValue instanceof JSONObject){
                                    JSONObject paramsObject = (JSONObject)fieldValue;
                                    for (Iterator<String> iterator1 = paramsObject.keySet().iterator(); iterator1.hasNext(); ) {
                                        String keyName = iterator1.next();
                                        Object valueObj = paramsObject.get(keyName);
                                    }
                                }else if (fieldValue instanceof JSONArray){

                                }else if (fieldValue instanceof List){
                                    List list = (List)fieldValue;
                                    for (Object obj:list) {
                                        org.bson.Document doc = (org.bson.Document)obj;
                                        // Iterates over a copy of the key set because doc.remove
                                        // below changes the document.
                                        for (Iterator<String> iterator1 = new ArrayList<>(doc.keySet()).iterator(); iterator1.hasNext(); ) {
                                            String subFieldName = iterator1.next();
                                            if (this.queryModel.checkIsRealtionField(subFieldName)){
                                                isSensors = true;
                                                Object subFieldValue = doc.get(subFieldName);
                                                this.queryModel.onWhere(subFieldName,subFieldValue);
                                                doc.remove(subFieldName);
                                                // When the $and list has at most two elements, the
                                                // element also gets the key "1" with value 1 after
                                                // the removal.
                                                if (list.size() <= 2) {
                                                    doc.append("1",1);
                                                }
                                            }
                                        }
                                    }
                                }

                            }else  if (this.queryModel.checkIsRealtionField(fieldName)){
                                isSensors = true;
                                this.queryModel.onWhere(fieldName,fieldValue);
                                // Removes the key from the query's own filter document, since the
                                // iterator runs over its key set.
                                iterator.remove();
                            }
                        }
                    }
                }
            }

            responseMap.put(isAllField, isSensors);
        }
        return responseMap.entrySet().stream().findFirst().get();
    }

    /**
     * Builds the from-clause text: collectionName aliased TA, then one inner join per distinct
     * sensor used by any field, in first-seen order. Fields with a blank alias are given TA in
     * place, which exchangeModelSensor relies on when prefixing names. Example: collection orders
     * with one sensor of table users, alias u and conjunction TA.uid = u.id gives "orders TA
     * inner join users u  on TA.uid = u.id ".
     */
    private String generateTable(List<QuerySelectField> fieldList, List<QuerySelectField> sortList, List<QuerySelectField> queryList) {
        Set<ModelSensor> sensorSet = new LinkedHashSet<>();
        List<QuerySelectField> allFieldList = new ArrayList<>();
        allFieldList.addAll(fieldList);
        allFieldList.addAll(sortList);
        allFieldList.addAll(queryList);
        for (QuerySelectField field : allFieldList) {
            if (StringUtils.isEmpty(field.getAliasName())) {
                field.setAliasName("TA");
            }
            if (sensorMap.containsKey(field.getFieldName())) {
                ModelSensor sensor = sensorMap.get(field.getFieldName());
                sensorSet.add(sensor);
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format("%1$s TA ", collectionName));
        for (Iterator<ModelSensor> iterator = sensorSet.iterator(); iterator.hasNext(); ) {
            ModelSensor sensor = iterator.next();
            buffer.append(String.format(" inner join %1$s %2$s ", sensor.tableName(), sensor.tableAlias()));
            buffer.append(String.format(" on %1$s ", sensor.conjunction()));
        }
        return buffer.toString();
    }

    /**
     * Table mode is detected by queryModel being non-null, since StringUtils.isEmpty on an object
     * is true only for null or an empty string. In both modes the superclass handles the query
     * directly when no sensor or relation field is involved.
     */
    @Override
    protected Optional<Map.Entry<String, Query>> exchangeQuery(final String collectionName, Query query) {
        boolean isTableSensors = false;
        output(query);
        if (!StringUtils.isEmpty(this.queryModel)) {
            isTableSensors = true;
        }
        if (isTableSensors) {
            Map.Entry<Boolean, Boolean> entry = this.generateFieldListByTableSensor(query);
            if (entry.getValue()) {
                return exchangeTableSensor(query);
            } else {
                return super.exchangeQuery(collectionName, query);
            }
        } else {
            List<QuerySelectField> fieldList = new ArrayList<>();
            List<QuerySelectField> sortList = new ArrayList<>();
            List<QuerySelectField> queryList = new ArrayList<>();
            Map.Entry<Boolean, Boolean> entry = this.generateFieldList(query, fieldList, sortList, queryList);
            boolean isModelSensors = entry.getValue();
            if (isModelSensors) {
                return exchangeModelSensor(query, fieldList, sortList, queryList);
            } else {
                return super.exchangeQuery(collectionName, query);
            }
        }
    }

    /**
     * Builds a new query against the join text. Each filter field becomes alias.field equal to its
     * stored value, and each projected field becomes alias.field. Limit and skip are copied, and
     * sort entries become alias.field orders. Returns an Optional holding the single entry from
     * table text to new query.
     */
    public Optional<Map.Entry<String, Query>> exchangeModelSensor(Query query, List<QuerySelectField> fieldList, List<QuerySelectField> sortList, List<QuerySelectField> queryList) {
        String tableName = generateTable(fieldList, sortList, queryList);
        Query nQuery = new Query();
        //where
        if (queryList.size() > 0) {
            for (QuerySelectField field : queryList) {
                Criteria criteria = Criteria.where(String.format("%1$s.%2$s", field.getAliasName(), field.getFieldName())).is(field.getFieldValue());
                nQuery.addCriteria(criteria);
            }
        }
        //field
        for (QuerySelectField queryField : fieldList) {
            if (!StringUtils.isEmpty(queryField.getAliasName())) {
                nQuery.fields().include(String.format("%1$s.%2$s", queryField.getAliasName(), queryField.getFieldName()));
            } else {
                nQuery.fields().include(queryField.getFieldName());

            }
        }
        //limit and skip
        nQuery.limit(query.getLimit());
        nQuery.skip(query.getSkip());
        //sort
        if (sortList.size() > 0) {
            List<Sort.Order> orders = new ArrayList<>();
            for (QuerySelectField field : sortList) {
                String fieldName = String.format("%1$s.%2$s", field.getAliasName(), field.getFieldName());
                // A direction value of 1 gives ascending, and any other integer such as -1 gives
                // descending. Example: sort {name: -1} on a field aliased u becomes DESC on
                // u.name.
                Integer orderValue = TypeUtils.castToInt(field.getFieldValue());
                Sort.Order order = new Sort.Order((orderValue.equals(1)) ? Sort.Direction.ASC : Sort.Direction.DESC, fieldName);
                orders.add(order);
            }
            Sort sort = Sort.by(orders);
            nQuery.with(sort);
        }
        Map<String, Query> responseMap = MapAs.of(tableName, nQuery);
        Optional<Map.Entry<String, Query>> response = responseMap.entrySet().stream().findFirst();
        return response;
    }

    /**
     * Combines the relation model, then visits each item whose relation type is in and whose table
     * where text is non-empty. For each such item it adds relationField in a single string value,
     * the where text wrapped in #{ }. The superclass then handles the enriched query against
     * collectionName.
     */
    public Optional<Map.Entry<String, Query>> exchangeTableSensor(Query query) {
        this.queryModel.onCombine();
        List<TableItemQueryModel> itemQueryModelList = this.queryModel.getItemList();
        for (TableItemQueryModel itemQueryModel : itemQueryModelList) {
            if(!StringUtils.isEmpty(itemQueryModel.getTableWhere()) && itemQueryModel.getRelationType().equals(RelationType.in)){
                Criteria criteria = Criteria.where(itemQueryModel.getRelationField()).in("#{" + itemQueryModel.getTableWhere() + "}");
                query.addCriteria(criteria);
            }
        }
        return super.exchangeQuery(collectionName, query);
    }

}
