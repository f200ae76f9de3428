/*
 * Builds audit records for insert, update and delete operations and hands them to an
 * ILogRecoderService. The public logger overloads pick the model class (the old model on delete,
 * the new one otherwise), require an OpLog annotation on it with required set, wrap the models in
 * Spring BeanWrappers and dispatch to onInsert, onUpdate or onDelete. Each of those starts from
 * initModel, which fills the id, operator, time, session codes and joined keys, then replaces keys
 * and content with labelled values, using a field's ModelProperty note as the label when it has
 * one. The DataSource and JSON overloads only derive a database name or typed models and then
 * delegate to the same path.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.product.datasource.DynamicRoutingDataSource;
import com.product.model.BaseQueryModel;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.StaticVariable;
import com.product.util.TypeUtils;
import com.dorritor.core.annotation.ModelProperty;
import com.dorritor.core.annotation.OpLog;
import com.dorritor.core.model.OpLogModel;
import com.dorritor.core.service.ILogRecoderService;
import com.dorritor.core.service.OpLogService;
import com.dorritor.core.util.SnowFlakeID;
import com.zaxxer.hikari.HikariDataSource;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/***
 * 操作记录模块扩展点
 */
@Component
@ConditionalOnBean(name = "JdbcTemplate")
public class OpLogServiceImpl implements OpLogService {

    private final static Logger log = LoggerFactory.getLogger(OpLogServiceImpl.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ILogRecoderService recoder;

    /**
     * Supplies the opId of every record built by initModel; this one generator instance is shared
     * by all calls on the bean.
     */
    private SnowFlakeID snowFlake = new SnowFlakeID(2L, 3L);

    /**
     * Runs the given SQL with dataID bound as its single positional parameter and returns each row
     * as a column-name map.
     */
    public List<Map<String, Object>> onQuery(String querySQL, Long dataID) {
        log.info("OpLogServiceImpl.onQuery({},{})", querySQL, dataID);
        List<Map<String, Object>> response = jdbcTemplate.queryForList(querySQL, new Object[]{dataID});
        return response;
    }

    /**
     * Every built record ends here; when the recorder field is null the record is dropped without
     * any error.
     */
    public void onRecoder(OpLogModel oplogModel) {
        if (recoder != null) {
            recoder.onRecoder(oplogModel);
        }
    }

    /**
     * Same as the four-argument form with no database name, so the record's database name stays
     * unset.
     */
    protected <T extends BaseQueryModel> OpLogModel initModel(ServiceSession session, BeanWrapper wraper, OpLog opLog) {
        return initModel(session, wraper, opLog, null);
    }

    /**
     * Reads idKey, businessKeys and contentKeys by exact property name through the wrapper, so a
     * name the bean cannot read makes Spring throw before anything is recorded. Values are
     * comma-joined with nulls written as "none": keys code and name holding "A1" and null give the
     * business key "A1,none". onInsert keeps this business key but replaces the content; onUpdate
     * and onDelete replace both.
     */
    protected <T extends BaseQueryModel> OpLogModel initModel(ServiceSession session, BeanWrapper wraper, OpLog opLog, String databaseName) {

        OpLogModel response = new OpLogModel();

        // 获取数据中识别键
        String[] businessKeys = opLog.businessKeys();

        // 获取数据中内容键
        String[] contentKeys = opLog.contentKeys();

        // 获取tableKey的值
        Long tableKey = TypeUtils.castToLong(wraper.getPropertyValue(opLog.idKey()));

        // 拼接业务主键
        List<Object> keyList = new ArrayList<Object>();
        for (String fieldName : businessKeys) {
            Object value = wraper.getPropertyValue(fieldName);
            keyList.add(value);
        }
        // 拼接业务内容
        List<Object> contentList = new ArrayList<Object>();
        for (String fieldName : contentKeys) {
            Object value = wraper.getPropertyValue(fieldName);
            contentList.add(value);
        }

        response.setOpId(snowFlake.nextId());
        response.setTableKey(tableKey);
        response.setOperator(session.getUser_code());
        response.setOperatDate(new Date());
        // If the lookup returns null, concatenating with an empty string yields the text "null"
        // rather than a null module code.
        String moduleCode = StaticVariable.get("context.moduleCode") + "";
        response.setModuleCode(moduleCode);
        response.setCompanyCode(session.getErpCode());
        response.setMarketCode(session.getShop_code());


        // The terminal code is looked up case-insensitively through getValue and becomes an empty
        // string when the bean has no matching property.
        if (!StringUtils.isEmpty(opLog.terminalName())) {
            String terminalCode = getValue(wraper, opLog.terminalName(), "");
            response.setTerminalCode(terminalCode);
        }

        if (!StringUtils.isEmpty(opLog.collectionName())) {
            response.setTableName(opLog.collectionName());
        }
        // A null or empty name leaves the database name unset; the table name above follows the
        // same rule.
        if (!StringUtils.isEmpty(databaseName)) {
            response.setDatabaseName(databaseName);
        }
        response.setBusinessKey(Joiner.on(",").useForNull("none").join(keyList));
        response.setNContent(Joiner.on(",").useForNull("none").join(contentList));
        return response;
    }

    /**
     * Returns the default both when the map is null and when the key is absent; a key present with
     * a null value returns null, not the default. The unchecked cast means a wrong T only fails
     * where the caller uses the result.
     */
    protected <T> T getValue(Map<String, Object> source, String keyName, T defaultValue) {
        if (source == null) {
            return defaultValue;
        }
        if (!source.containsKey(keyName)) {
            return defaultValue;
        }
        return (T) source.get(keyName);
    }

    /**
     * Compares property names ignoring case and returns the first match, so keyName "userCode"
     * reads a property named "usercode"; a null wrapper or no match gives the default.
     */
    protected <T> T getValue(BeanWrapper source, String keyName, T defaultValue) {

        if (source == null) {
            return defaultValue;
        }
        PropertyDescriptor[] props = source.getPropertyDescriptors();
        for (PropertyDescriptor prop : props) {
            if (prop.getName().equalsIgnoreCase(keyName)) {
                return (T) source.getPropertyValue(prop.getName());
            }
        }
        return defaultValue;
    }

    protected void onInsert(ServiceSession session, BeanWrapper wraper, OpLog opLog) {
        onInsert(session, wraper, opLog, null);
    }

    /**
     * Records an insert ("增加") from the new model only. Content becomes a JSON object keyed by
     * label: with contentKeys {"price"}, price annotated with note "单价" and holding 12, the result
     * is {"单价":"12"}. A property the wrapper lacks is stored as "none".
     */
    protected void onInsert(ServiceSession session, BeanWrapper wraper, OpLog opLog, String databaseName) {

        OpLogModel oplogModel = initModel(session, wraper, opLog, databaseName);
        oplogModel.setOperType("增加");

        // getDeclaredFields covers only the wrapped class itself, so a key naming an inherited
        // field falls back to the raw key as its label.
        Field[] fields = wraper.getWrappedClass().getDeclaredFields();
        // 内容变更字段键
        String[] contentKeys = opLog.contentKeys();
        // 拼接业务内容
        JSONObject contentObj = new JSONObject();
        for (String fieldName : contentKeys) {
            String fieldMemo = fieldName;
            // Finds the declared field whose name equals the key exactly, unlike getValue, which
            // ignores case.
            List<Field> fieldsfilter = Arrays.stream(fields).filter(e -> fieldName.equals(e.getName())).collect(Collectors.toList());
            // The label switches to the ModelProperty note only when the field carries the
            // annotation and the note is non-empty.
            if (!org.springframework.util.StringUtils.isEmpty(fieldsfilter) && fieldsfilter.size() > 0 && fieldsfilter.get(0).isAnnotationPresent(ModelProperty.class)) {
                ModelProperty modelProperty = fieldsfilter.get(0).getAnnotation(ModelProperty.class);
                if (!StringUtils.isEmpty(modelProperty.note())) {
                    fieldMemo = modelProperty.note();
                }
            }
            // 取新内容字段
            Object newValue = getValue(wraper, fieldName, "none");
            contentObj.put(fieldMemo, TypeUtils.castToString(newValue));
        }
        // Replaces the comma-joined content set by initModel; the business key from initModel is
        // kept.
        oplogModel.setNContent(contentObj.toJSONString());
        this.onRecoder(oplogModel);
    }

    protected void onUpdate(ServiceSession session, BeanWrapper oWraper, BeanWrapper nWraper, OpLog opLog) {
        onUpdate(session, oWraper, nWraper, opLog, null);
    }

    /**
     * Records an update ("修改"). initModel reads from the old model, so tableKey and the terminal
     * code come from the state before the change.
     */
    protected void onUpdate(ServiceSession session, BeanWrapper oWraper, BeanWrapper nWraper, OpLog opLog, String databaseName) {
        OpLogModel oplogModel = initModel(session, oWraper, opLog, databaseName);
        oplogModel.setOperType("修改");

        Field[] fields = oWraper.getWrappedClass().getDeclaredFields();
        // 维度字段键
        String[] businessKeys = opLog.businessKeys();
        // 内容变更字段键
        String[] contentKeys = opLog.contentKeys();
        // 拼接业务主键
        List<Object> keyList = new ArrayList<Object>();
        // Each business key becomes "label:old -> new"; key code changing from A1 to A2 gives
        // "code:A1 -> A2", and the entries are comma-joined at the end.
        for (String fieldName : businessKeys) {

            String fieldMemo = fieldName;
            // 反射取值字段
            List<Field> fieldsfilter = Arrays.stream(fields).filter(e -> fieldName.equals(e.getName())).collect(Collectors.toList());
            if (!org.springframework.util.StringUtils.isEmpty(fieldsfilter) && fieldsfilter.size() > 0 && fieldsfilter.get(0).isAnnotationPresent(ModelProperty.class)) {
                ModelProperty modelProperty = fieldsfilter.get(0).getAnnotation(ModelProperty.class);
                if (!StringUtils.isEmpty(modelProperty.note())) {
                    fieldMemo = modelProperty.note();
                }
            }

            // 取新内容字段
            Object newValue = getValue(nWraper, fieldName, "none");

            // 取旧内容字段
            Object oldValue = getValue(oWraper, fieldName, "none");
            String keyValue = String.format("%1$s:%2$s -> %3$s", fieldMemo, TypeUtils.castToString(oldValue), TypeUtils.castToString(newValue));
            keyList.add(keyValue);

        }

        // 拼接业务内容
        List<Object> oContentList = new ArrayList<Object>();
        List<Object> nContentList = new ArrayList<Object>();
        JSONObject oContentObj = new JSONObject();
        JSONObject nContentObj = new JSONObject();
        // Old and new content go into two JSON objects with the same labels, so the two states can
        // be compared key by key.
        for (String fieldName : contentKeys) {
            String fieldMemo = fieldName;
            // 反射取值字段
            List<Field> fieldsfilter = Arrays.stream(fields).filter(e -> fieldName.equals(e.getName())).collect(Collectors.toList());
            if (!org.springframework.util.StringUtils.isEmpty(fieldsfilter) && fieldsfilter.size() > 0 && fieldsfilter.get(0).isAnnotationPresent(ModelProperty.class)) {
                ModelProperty modelProperty = fieldsfilter.get(0).getAnnotation(ModelProperty.class);
                if (!StringUtils.isEmpty(modelProperty.note())) {
                    fieldMemo = modelProperty.note();
                }
            }
            // 取新内容字段
            Object newValue = getValue(nWraper, fieldName, null);
            // 取旧内容字段
            Object oldValue = getValue(oWraper, fieldName, "none");

            oContentObj.put(fieldMemo, TypeUtils.castToString(oldValue));
            nContentObj.put(fieldMemo, TypeUtils.castToString(newValue));
            String oContentValue = String.format("%1$s:%2$s", fieldMemo, TypeUtils.castToString(oldValue));
            String nContentValue = String.format("%1$s:%2$s", fieldMemo, TypeUtils.castToString(newValue));
            oContentList.add(oContentValue);
            nContentList.add(nContentValue);
        }
        // Overwrites the business key and both content fields computed by initModel.
        oplogModel.setBusinessKey(Joiner.on(",").useForNull("none").join(keyList));
        oplogModel.setOContent(oContentObj.toJSONString());
        oplogModel.setNContent(nContentObj.toJSONString());
        this.onRecoder(oplogModel);
    }

    protected void onDelete(ServiceSession session, BeanWrapper wraper, OpLog opLog) {
        onDelete(session, wraper, opLog, null);
    }

    /**
     * Records a delete ("删除") from the old model only; business keys become "label:value" without
     * an arrow, for example "code:A1".
     */
    protected void onDelete(ServiceSession session, BeanWrapper wraper, OpLog opLog, String databaseName) {
        OpLogModel oplogModel = initModel(session, wraper, opLog, databaseName);
        oplogModel.setOperType("删除");

        Field[] fields = wraper.getWrappedClass().getDeclaredFields();
        // 维度字段键
        String[] businessKeys = opLog.businessKeys();
        // 内容变更字段键
        String[] contentKeys = opLog.contentKeys();
        // 拼接业务主键
        List<Object> keyList = new ArrayList<Object>();
        for (String fieldName : businessKeys) {
            String fieldMemo = fieldName;

            // 反射取值字段
            List<Field> fieldsfilter = Arrays.stream(fields).filter(e -> fieldName.equals(e.getName())).collect(Collectors.toList());
            if (!org.springframework.util.StringUtils.isEmpty(fieldsfilter) && fieldsfilter.size() > 0 && fieldsfilter.get(0).isAnnotationPresent(ModelProperty.class)) {
                ModelProperty modelProperty = fieldsfilter.get(0).getAnnotation(ModelProperty.class);
                if (!StringUtils.isEmpty(modelProperty.note())) {
                    fieldMemo = modelProperty.note();
                }
            }

            // 取旧内容字段
            Object oldValue = getValue(wraper, fieldName, "none");
            String keyValue = String.format("%1$s:%2$s", fieldMemo, TypeUtils.castToString(oldValue));

            keyList.add(keyValue);
        }
        // 拼接业务内容
        List<Object> contentList = new ArrayList<Object>();
        JSONObject contentObj = new JSONObject();
        // Content values here are the state being removed, so they are written to OContent.
        for (String fieldName : contentKeys) {
            String fieldMemo = fieldName;
            // 反射取值字段
            List<Field> fieldsfilter = Arrays.stream(fields).filter(e -> fieldName.equals(e.getName())).collect(Collectors.toList());
            if (!org.springframework.util.StringUtils.isEmpty(fieldsfilter) && fieldsfilter.size() > 0 && fieldsfilter.get(0).isAnnotationPresent(ModelProperty.class)) {
                ModelProperty modelProperty = fieldsfilter.get(0).getAnnotation(ModelProperty.class);
                if (!StringUtils.isEmpty(modelProperty.note())) {
                    fieldMemo = modelProperty.note();
                }
            }

            // 取旧内容字段
            Object oldValue = getValue(wraper, fieldName, "none");
            contentObj.put(fieldMemo, TypeUtils.castToString(oldValue));
            String contentValue = String.format("%1$s:%2$s", fieldMemo, TypeUtils.castToString(oldValue));

            contentList.add(contentValue);
        }
        oplogModel.setBusinessKey(Joiner.on(",").useForNull("none").join(keyList));
        // New content is cleared, so a delete record carries only the old-state JSON.
        oplogModel.setNContent(null);
        oplogModel.setOContent(contentObj.toJSONString());

        this.onRecoder(oplogModel);
    }

    /**
     * Interface entry point; passes a null database name, which leaves the record's database name
     * unset.
     */
    @Override
    public <T> void logger(ServiceSession session, T oModel, T nModel, OperationFlag flag) {
        logger(session, oModel, nModel, flag, null);
    }

    /**
     * The model class comes from oModel for deletes and from nModel otherwise, so that model must
     * be non-null for the given flag. A class without OpLog, or with required false, produces no
     * record.
     */
    public <T> void logger(ServiceSession session, T oModel, T nModel, OperationFlag flag, String databaseName) {
        Class<T> opClass = null;
        System.out.println("--->3");
        if (flag.equals(OperationFlag.Delete)) {
            opClass = (Class<T>) oModel.getClass();
        } else {
            opClass = (Class<T>) nModel.getClass();
        }
        System.out.println("--->4");
        if (opClass.isAnnotationPresent(OpLog.class)) {
            OpLog opLog = opClass.getAnnotation(OpLog.class);
            if (opLog.required()) {
                BeanWrapperImpl oWraper = null;
                BeanWrapperImpl nWraper = null;
                // Only the wrappers the operation reads are built: delete wraps the old model,
                // insert the new one, and any other flag wraps both.
                if (flag.equals(OperationFlag.Delete)) {
                    oWraper = new BeanWrapperImpl(oModel);
                } else if (flag.equals(OperationFlag.Insert)) {
                    nWraper = new BeanWrapperImpl(nModel);
                } else {
                    oWraper = new BeanWrapperImpl(oModel);
                    nWraper = new BeanWrapperImpl(nModel);
                }

                System.out.println("--->5");
                //新增
                if (OperationFlag.Insert.equals(flag)) {
                    onInsert(session, nWraper, opLog, databaseName);
                }
                //修改
                else if (OperationFlag.Update.equals(flag)) {
                    onUpdate(session, oWraper, nWraper, opLog, databaseName);
                }
                //删除
                else if (OperationFlag.Delete.equals(flag)) {
                    // A flag other than Insert, Update or Delete reaches none of these branches
                    // and records nothing.
                    onDelete(session, oWraper, opLog, databaseName);
                }
                System.out.println("--->6");
            }
        }
    }

    /**
     * Takes the database name from the catalog of a connection borrowed from the data source and
     * closed by try-with-resources. Only HikariDataSource and DynamicRoutingDataSource are
     * inspected; any other type, or an SQLException (printed, not rethrown), leaves the name null
     * and logging goes on without it.
     */
    @Override
    public <T> void logger(ServiceSession session, T oModel, T nModel, DataSource ds, OperationFlag flag) {
        String databaseName = null;
        if (ds instanceof HikariDataSource dataSource) {
            try (Connection connection = dataSource.getConnection()) {
                databaseName = connection.getCatalog();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (ds instanceof DynamicRoutingDataSource routingDataSource) {
            try (Connection connection = routingDataSource.getConnection()) {
                databaseName = connection.getCatalog();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        logger(session, oModel, nModel, flag, databaseName);
    }

    /**
     * Converts the JSON snapshots to classT with fastjson; a null snapshot stays null, so an
     * insert can pass only nModel and a delete only oModel.
     */
    @Override
    public <T> void logger(ServiceSession session, JSONObject oModel, JSONObject nModel, Class<T> classT, OperationFlag flag) {
        System.out.println("--->1");
        T oModelT = null;
        if (oModel != null) {
            oModelT = JSON.toJavaObject(oModel, classT);
        }
        T nModelT = null;
        if (nModel != null) {
            nModelT = JSON.toJavaObject(nModel, classT);
        }
        System.out.println("--->2");
        logger(session, oModelT, nModelT, flag);
    }

    /**
     * Same conversion as above, but forwards an explicit database name.
     */
    public <T> void logger(ServiceSession session, JSONObject oModel, JSONObject nModel, Class<T> classT, OperationFlag flag, String databaseName) {
        System.out.println("--->1");
        T oModelT = null;
        if (oModel != null) {
            oModelT = JSON.toJavaObject(oModel, classT);
        }
        T nModelT = null;
        if (nModel != null) {
            nModelT = JSON.toJavaObject(nModel, classT);
        }
        System.out.println("--->2");
        logger(session, oModelT, nModelT, flag, databaseName);
    }

    /**
     * Catalog lookup as in the DataSource overload, then conversion through the overload that
     * accepts the database name.
     */
    @Override
    public <T> void logger(ServiceSession session, JSONObject oModel, JSONObject nModel, Class<T> classT, DataSource ds, OperationFlag flag) {
        String databaseName = null;
        if (ds instanceof HikariDataSource dataSource) {
            try (Connection connection = dataSource.getConnection()) {
                databaseName = connection.getCatalog();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (ds instanceof DynamicRoutingDataSource routingDataSource) {
            try (Connection connection = routingDataSource.getConnection()) {
                databaseName = connection.getCatalog();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        logger(session, oModel, nModel, classT, flag, databaseName);
    }
}
