/*
 * Builds JSON request payloads from query-model beans and passes them, with the ServiceSession
 * taken from SpringContext on each call, to a handler of type S for insert, delete, update, save,
 * query and view. Paging and sort keys read from the model are merged into query and view
 * payloads, and lists are wrapped under the collection name that subclasses supply. Insert paths
 * first stamp fields marked with the creator, editor and time annotations through reflection. The
 * WithReturn variants query the written records again by key after a success response. Report
 * helpers turn a bean, or its list or map fields, into row maps for datasets and generate a
 * default print template.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.brivavia.ureport.definition.ReportDefinition;
import com.product.exception.ServiceRuntimeException;
import com.product.model.AbstractEntityBean;
import com.product.model.BaseQueryModel;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;
import com.dorritor.core.annotation.CreateTime;
import com.dorritor.core.annotation.CreatorName;
import com.dorritor.core.annotation.EditorName;
import com.dorritor.core.annotation.ModifyTime;
import com.dorritor.core.service.BaseCompomentHandler;
import com.dorritor.core.service.OpLogService;
import com.dorritor.core.util.I18nUtil;
import com.dorritor.core.util.UReportUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.util.StringUtils;

public abstract class BaseExposer<T extends BaseQueryModel, S extends BaseCompomentHandler> extends BaseComponent<T> {

    /**
     * Records each outgoing payload at info level and any failure to stamp a field at error level.
     */
    private final static Logger log = LoggerFactory.getLogger(BaseExposer.class);

    /**
     * Used only by logModel, which hands old and new models to the operation log service.
     */
    @Autowired
    private OpLogService opLogService;

    /**
     * Defaults to true, so delete sends only key and collection values unless a subclass or caller
     * turns this off.
     */
    private boolean isForceKeyDelete = true;

    /**
     * Key under which list payloads are wrapped; also compared, ignoring case, with report dataset
     * names.
     */
    protected abstract String getcollectionName();

    public boolean isForceKeyDelete() {
        return isForceKeyDelete;
    }

    public void setForceKeyDelete(boolean forceKeyDelete) {
        isForceKeyDelete = forceKeyDelete;
    }

    /**
     * Returns an empty map for a null model. Otherwise non-empty fields and ordering strings are
     * copied, and page_no and page_size fall back to the BeanConstant defaults when null, zero or
     * negative, so a model with page_size 0 is sent with the default size.
     */
    protected Map<String, Object> getPageConfig(T model) {
        Map<String, Object> pageMap = new HashMap<String, Object>();
        if (model != null && model instanceof BaseQueryModel) {

            String fields = model.getFields();
            String orderDirection = model.getOrder_direction();
            String orderField = model.getOrder_field();
            Integer pageno = model.getPage_no();
            Integer pageSize = model.getPage_size();

            if (!StringUtils.isEmpty(fields)) {
                pageMap.put("fields", fields);
            }
            if (!StringUtils.isEmpty(orderDirection)) {
                pageMap.put("order_direction", orderDirection);
            }
            if (!StringUtils.isEmpty(orderField)) {
                pageMap.put("order_field", orderField);
            }
            if (pageno != null && pageno > 0) {
                pageMap.put("page_no", pageno);
            } else {
                pageMap.put("page_no", BeanConstant.QueryPage.DEFAULT_PAGENO);
            }

            if (pageSize != null && pageSize > 0) {
                pageMap.put("page_size", pageSize);
            } else {
                pageMap.put("page_size", BeanConstant.QueryPage.DEFAULT_PAGESIZE);
            }
        }
        return pageMap;
    }

    /**
     * Forces the first-page, single-row window even when the model is null, so view and
     * dataQueryFirst ask for one record.
     */
    protected Map<String, Object> getViewConfig(T model) {
        Map<String, Object> pageMap = getPageConfig(model);
        pageMap.put("page_no", 0);
        pageMap.put("page_size", 1);
        return pageMap;
    }

    /**
     * The model is turned into JSON and then re-parsed from its string form, giving a fresh
     * JSONObject. The paging map is put in last, so its page_no and page_size replace any
     * same-named values from the model.
     */
    public JSONObject getQueryParam(T model) {
        Map<String, Object> pageMap = getPageConfig(model);
        String paramsStr = "{}";
        if (model != null) {
            JSONObject paramsObj = (JSONObject) TypeUtils.toJSON(model, true);
            paramsStr = paramsObj.toString();
        }
        JSONObject paramsObject = JSONObject.parseObject(paramsStr);
        paramsObject.putAll(pageMap);
        return paramsObject;
    }

    public JSONObject getViewParam(T model) {
        Map<String, Object> pageMap = getViewConfig(model);
        String paramsStr = "{}";
        if (model != null) {
            JSONObject paramsObj = (JSONObject) TypeUtils.toJSON(model, true);
            paramsStr = paramsObj.toString();
        }
        JSONObject paramsObject = JSONObject.parseObject(paramsStr);
        paramsObject.putAll(pageMap);
        return paramsObject;
    }

    /**
     * Unlike getQueryParam, no paging or sort keys are added here; a null model yields an empty
     * object.
     */
    public JSONObject getNormalParam(T model) {
        String paramsStr = "{}";
        if (model != null) {
            JSONObject paramsObj = (JSONObject) TypeUtils.toJSON(model, false);
            paramsStr = paramsObj.toString();
        }
        JSONObject paramsObject = JSONObject.parseObject(paramsStr);
        return paramsObject;
    }

    /**
     * A null list still produces the collection key, holding an empty array, so the handler always
     * receives that key.
     */
    public JSONObject getNormalParam(List<T> model) {
        JSONObject paramsObject = new JSONObject();
        if (model == null) {
            paramsObject.put(getcollectionName(), new ArrayList<T>());
        } else {
            JSONArray paramsList = (JSONArray) TypeUtils.toJSON(model, false);
            paramsObject.put(getcollectionName(), paramsList);
        }
        return paramsObject;
    }

    /**
     * Reads the bean's _flag field through reflection. Any failure, including a non-String value
     * that fails the cast, is printed and yields "#", which matches neither "I" nor "U", so no
     * audit field is set under OperationFlag.None.
     */
    private String getModelFlag(T model) {
        try {
            Object flag = AbstractEntityBean.getFieldValue(model.getClass(), model, "_flag");
            return (String) flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "#";
    }

    protected void logModel(ServiceSession session, T oModel, T nModel, OperationFlag flag) {
        opLogService.logger(session, oModel, nModel, flag);
    }

    /**
     * Walks the class and all its superclasses so inherited audit fields are stamped too. The
     * model must not be null, since its class is read first.
     */
    protected void initModel(ServiceSession session, T model, OperationFlag flag) {
        Class<?> clazz = model.getClass();
        List<Field> fieldList = new ArrayList<>();
        while (clazz != null) {
            fieldList.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }

        // Annotations are checked in the order creator, create time, editor, modify time in an
        // else-if chain, so a field carrying more than one is handled only by the first match.
        for (Field field : fieldList) {
            Object value = null;
            boolean assignFlag = false;
            if (field.isAnnotationPresent(CreatorName.class)) {
                // Creator fields are set only for Insert or All, or for None when the row's _flag
                // is "I"; an Update leaves them unchanged.
                if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
                    value = session.getUser_code();
                    assignFlag = true;
                } else if (flag.equals(OperationFlag.None) && "I".equalsIgnoreCase(getModelFlag(model))) {
                    value = session.getUser_code();
                    assignFlag = true;
                }
            } else if (field.isAnnotationPresent(CreateTime.class)) {
                if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
                    // Long or long fields receive epoch milliseconds; any other type receives a
                    // java.util.Date, so a field of another type fails at set and is only logged.
                    if (field.getType() == Long.class || field.getType() == long.class) {
                        value = System.currentTimeMillis();
                        assignFlag = true;
                    } else {
                        value = new Date();
                        assignFlag = true;
                    }
                } else if (flag.equals(OperationFlag.None) && "I".equalsIgnoreCase(getModelFlag(model))) {
                    if (field.getType() == Long.class || field.getType() == long.class) {
                        value = System.currentTimeMillis();
                        assignFlag = true;
                    } else {
                        value = new Date();
                        assignFlag = true;
                    }
                }
            } else if (field.isAnnotationPresent(EditorName.class)) {
                // Editor and modify-time fields are set on Insert, Update and All, or under None
                // when _flag is "U" or "I".
                if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
                    value = session.getUser_code();
                    assignFlag = true;
                } else if (flag.equals(OperationFlag.None) && ("U".equalsIgnoreCase(getModelFlag(model)) || "I".equalsIgnoreCase(getModelFlag(model)))) {
                    value = session.getUser_code();
                    assignFlag = true;
                }
            } else if (field.isAnnotationPresent(ModifyTime.class)) {
                if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
                    if (field.getType() == Long.class || field.getType() == long.class) {
                        value = System.currentTimeMillis();
                        assignFlag = true;
                    } else {
                        value = new Date();
                        assignFlag = true;
                    }
                } else if (flag.equals(OperationFlag.None) && ("U".equalsIgnoreCase(getModelFlag(model)) || "I".equalsIgnoreCase(getModelFlag(model)))) {
                    if (field.getType() == Long.class || field.getType() == long.class) {
                        value = System.currentTimeMillis();
                        assignFlag = true;
                    } else {
                        value = new Date();
                        assignFlag = true;
                    }
                }
            }
            // A failed set is logged and the loop continues, so one bad field neither aborts the
            // insert nor stops the remaining fields.
            if (assignFlag) {
                field.setAccessible(true);
                try {
                    field.set(model, value);
                } catch (Exception e) {
                    log.error("初始化操作人员信息异常：{}", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Each row is stamped before serialising so the audit values appear in the JSON; a null list
     * is sent as an empty array under the collection key.
     */
    public ServiceResponse insert(S invoker, List<T> model) {
        ServiceSession session = SpringContext.getSession();
        if (model != null) {
            for (T rowModel : model) {
                initModel(session, rowModel, OperationFlag.Insert);
            }
        }
        JSONObject paramsObject = new JSONObject();
        if (model == null) {
            paramsObject.put(getcollectionName(), new ArrayList<T>());
        } else {
            JSONArray paramsList = (JSONArray) TypeUtils.toJSON(model, false);
            paramsObject.put(getcollectionName(), paramsList);
        }
        log.info("insert:{}", paramsObject.toString());
        return invoker.onInsert(session, paramsObject);
    }

    public ServiceResponse insert(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        // Called before getNormalParam so the stamped values are part of the payload; a null model
        // fails here.
        initModel(session, model, OperationFlag.Insert);
        JSONObject paramsObject = getNormalParam(model);
        log.info("insert:{}", paramsObject.toString());
        return invoker.onInsert(session, paramsObject);
    }

    // After a successful write, queries the affected records again by their key values
    protected ServiceResponse withReturn(ServiceResponse response, S invoker, Integer pageno, Integer pageSize) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = new JSONObject();
        // Only null is defaulted here; a zero or negative page value from the model is passed
        // through as is.
        if (pageno == null) {
            pageno = BeanConstant.QueryPage.DEFAULT_PAGENO;
        }
        if (pageSize == null) {
            pageSize = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
        }
        paramsObject.put("page_no", pageno);
        paramsObject.put("page_size", pageSize);
        // Any return code other than "0" leaves the original response untouched.
        if ("0".equals(response.getReturncode())) {
            Object data = response.getData();
            if (data instanceof List<?>) {
                List<?> dataList = (List<?>) data;
                // A list of returned keys becomes an $in condition on the handler's key field,
                // fetching every written record in one query.
                paramsObject.put(invoker.getKeyfieldName(), MapAs.of("$in", dataList));
            } else if (data instanceof Map<?, ?>) {
                Map<?, ?> dataMap = (Map<?, ?>) data;
                // If the map lacks the key field, the follow-up query runs with paging only.
                if (dataMap.containsKey(invoker.getKeyfieldName())) {
                    paramsObject.put(invoker.getKeyfieldName(), dataMap.get(invoker.getKeyfieldName()));
                }
            } else
                return ServiceResponse.buildFailure(session, "50008", "未能识别更新返回结果");

            response = invoker.onQuery(session, paramsObject);
        }
        return response;
    }

    public ServiceResponse insertWithReturn(S invoker, T model) {
        ServiceResponse response = insert(invoker, model);
        // The model's own page values bound the follow-up query.
        return withReturn(response, invoker, model.getPage_no(), model.getPage_size());
    }

    public ServiceResponse delete(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = getNormalParam(model);
        if (isForceKeyDelete()) {
            // Only properties whose names match, ignoring case, the handler's collection name or
            // key field keep their value; empty-string values of those properties, and every other
            // property, are mapped to null.
            paramsObject = (JSONObject) TypeUtils.filter(paramsObject, new ValueFilter() {
                @Override
                public Object process(Object object, String name, Object value) {
                    if (name.equalsIgnoreCase(invoker.getCollectionName()) || name.equalsIgnoreCase(invoker.getKeyfieldName())) {
                        if (value != null && value instanceof String && value.toString().isEmpty()) return null;
                        return value;
                    }
                    return null;
                }
            });
            // Throws the code 10024 message instead of calling onDelete when the filtered object
            // is null or has no entries.
            if (StringUtils.isEmpty(paramsObject) || paramsObject.size() == 0) {
                throw new ServiceRuntimeException(I18nUtil.getMessage("10024"));
            }
        }
        log.info("delete:{}", paramsObject.toString());
        return invoker.onDelete(session, paramsObject);
    }

    public ServiceResponse query(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = getQueryParam(model);
        log.info("query:{}", paramsObject.toString());
        return invoker.onQuery(session, paramsObject);
    }

    /**
     * Sends the model as a single object with no stamping and no paging; a null model is sent as
     * an empty object.
     */
    public ServiceResponse save(S invoker, T model) throws Exception {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = new JSONObject();
        if (model != null) {
            paramsObject = TypeUtils.toJSONObj(model, false);
        }
        log.info("save:{}", paramsObject.toString());
        return invoker.onSave(session, paramsObject);
    }

    public ServiceResponse save(S invoker, List<T> model) throws Exception {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = new JSONObject();
        if (model == null) {
            paramsObject.put(getcollectionName(), new ArrayList<T>());
        } else {
            JSONArray paramsList = (JSONArray) TypeUtils.toJSON(model, false);
            paramsObject.put(getcollectionName(), paramsList);
        }
        log.info("save:{}", paramsObject.toString());
        return invoker.onSave(session, paramsObject);
    }

    public ServiceResponse saveWithReturn(S invoker, List<T> model) throws Exception {
        ServiceResponse response = save(invoker, model);
        // Re-queries with page 0 and size 9999 so that every saved record is returned in one page.
        return withReturn(response, invoker, 0, 9999);
    }

    /**
     * Sends the plain payload; no audit fields are stamped on this path.
     */
    public ServiceResponse update(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = getNormalParam(model);
        log.info("update:{}", paramsObject.toString());
        return invoker.onUpdate(session, paramsObject);
    }

    public ServiceResponse updateWithReturn(S invoker, T model) {
        ServiceResponse response = update(invoker, model);
        return withReturn(response, invoker, model.getPage_no(), model.getPage_size());
    }

    public ServiceResponse view(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = getViewParam(model);
        log.info("view:{}", paramsObject.toString());

        // Uses the view payload, whose window is page 0 with one row.
        ServiceResponse response = invoker.view(session, paramsObject);

        return response;

    }

    public T dataQueryFirst(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = getViewParam(model);
        log.info("view:{}", paramsObject.toString());

        // Same one-row payload as view, but the handler maps the result to an instance of the bean
        // class.
        T response = invoker.dataQueryFirst(session, paramsObject, getBeanClass());

        return response;

    }

    public List<T> dataQuery(S invoker, T model) {
        ServiceSession session = SpringContext.getSession();
        JSONObject paramsObject = getQueryParam(model);
        log.info("view:{}", paramsObject.toString());

        // Uses the full paging and sort payload, and the results are typed with the bean class.
        List<T> response = invoker.dataQuery(session, paramsObject, getBeanClass());

        return response;

    }

    /**
     * Builds one row list per dataset name; a name given twice is simply computed again and stored
     * under the same key.
     */
    public Map<String, List<Map<String, Object>>> getDetailReports(T bean, String... datasetNames) throws Exception {
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        for (String datasetName : datasetNames) {
            List<Map<String, Object>> list= getDetailReport(bean,datasetName);
            map.put(datasetName, list);
        }
        return map;
    }

    /**
     * A null bean gives an empty list; datasetName must not be null because it is compared
     * directly.
     */
    public List<Map<String, Object>> getDetailReport(T bean, String datasetName) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        if (StringUtils.isEmpty(bean)) {
            return list;
        }

        // A dataset named like the collection, ignoring case, yields the bean itself as a single
        // row.
        if (datasetName.equalsIgnoreCase(getcollectionName())) {
            Map<String, Object> map = TypeUtils.toJSONObj(bean, false);
            list.add(map);
        } else {
            Class<T> modelClass = getBeanClass();
            // Any other name must be a declared field of the bean class, otherwise the result is
            // empty.
            Field field = AbstractEntityBean.fetchDeclaredField(modelClass, datasetName);
            if (StringUtils.isEmpty(field)) {
                return list;
            }
            Object items = AbstractEntityBean.getFieldValue(modelClass, bean, datasetName);
            if (!StringUtils.isEmpty(items)) {
                // A list field yields one row map per element, a map field yields itself as one
                // row, and values of any other type are ignored.
                if (items instanceof List) {
                    List itemList = (List) items;
                    for (int i = 0; i < itemList.size(); i++) {
                        Map<String, Object> map = TypeUtils.toJSONObj(itemList.get(i), false);
                        list.add(map);
                    }
                } else if (items instanceof Map<?, ?>) {
                    Map<String, Object> map = (Map<String, Object>) items;
                    list.add(map);
                }
            }
        }
        return list;
    }

    public List<Map<String, Object>> getDetailReport(S invoker, String datasetName,JSONObject parameters) throws Exception {
        // Loads the bean through the handler and then applies the bean-based lookup.
        T bean=(T)invoker.viewWithBean(parameters);
        return getDetailReport(bean, datasetName);
    }

    public ServiceResponse generatePrintTemplate(JSONObject jsonParams) throws Exception {
        // proxy, fileType and datasourceName fall back to fixed defaults when absent or empty;
        // reportName is required, since it is read without a check.
        String proxy = StringUtils.isEmpty(jsonParams.get("proxy")) ? "ampOpenapiService" : jsonParams.getString("proxy");
        String fileType = StringUtils.isEmpty(jsonParams.get("fileType")) ? "mysql" : jsonParams.getString("fileType");
        String datasourceName = StringUtils.isEmpty(jsonParams.get("datasourceName")) ? "datasourceName" : jsonParams.getString("datasourceName");
        String reportName = jsonParams.get("reportName").toString();
        // The context must be an annotation-configured servlet web context, and at least one bean
        // of this exposer's runtime class must be registered; the first name found is used as the
        // report's bean.
        String[] beans = ((AnnotationConfigServletWebServerApplicationContext) SpringContext.getContext()).getBeanNamesForType(this.getClass());
        ReportDefinition report = UReportUtils.generateDefaultReport(reportName, proxy, datasourceName, beans[0], getcollectionName(), getBeanClass());
        UReportUtils.savePrintTemplate(report, fileType);

        return ServiceResponse.buildSuccess("Success");
    }

}
