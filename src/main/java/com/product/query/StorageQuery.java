/*
 * Runs MongoDB reads described either by a JSON parameter object or by a ready-made Spring Data
 * Query. For JSON input, empty-string values become null and the converter turns the remaining
 * entries into Criteria. The reserved keys fields, page_no, page_size, order_field and
 * order_direction become a projection, a PageRequest and a Sort on the same Query. The merged
 * query then goes to the DataQueryHandler, and each AnnotationService plugin gets the result list
 * with OperationFlag.afterQuery. Instances come only from the static with factories, whose
 * constructor calls init, so the converter and the reserved-key map exist before any query runs.
 */
package com.product.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.product.exception.ServiceRuntimeException;
import com.product.model.BeanConstant;
import com.product.model.ServiceSession;
import com.product.service.AnnotationService;
import com.product.service.OperationFlag;
import com.product.service.QueryConvertHandler;
import com.product.util.MapAs;
import com.product.util.TypeUtils;
import com.dorritor.core.component.BaseComponent;
import com.dorritor.core.component.CustomQueryConvert;
import com.dorritor.core.storage.DataQueryHandler;
import com.dorritor.core.util.I18nUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/*
 * mongoDB查询条件组合
 */
public class StorageQuery implements TemplateQuery {

    private static final Logger log = LoggerFactory.getLogger(StorageQuery.class);
    /**
     * Performs the actual select; it is set once by the factory and shared by every query call.
     */
    private DataQueryHandler storageQuery;
    private QueryConvertHandler convert;
    /**
     * Reserved parameter keys, each mapped to 1, handed to the converter together with the
     * parameters.
     */
    private Map<String, Integer> identifyMap;
    /**
     * Post-query hooks; may be null, in which case no plugin runs.
     */
    private List<AnnotationService> plugins;

    /**
     * Must run from the constructor, since every JSON query method reads convert and identifyMap.
     */
    private void init() {
        identifyMap = MapAs.of("fields", 1, "order_direction", 1, "order_field", 1, "page_no", 1, "page_size", 1);
        convert = new CustomQueryConvert();
    }

    /**
     * Same as with(storageQuery, null), so the returned instance runs no plugins.
     */
    public static StorageQuery with(DataQueryHandler storageQuery) {
        StorageQuery templateQuery = StorageQuery.with(storageQuery, null);
        return templateQuery;
    }


    public static StorageQuery with(DataQueryHandler storageQuery, List<AnnotationService> plugins) {
        StorageQuery templateQuery = new StorageQuery(storageQuery, plugins);
        return templateQuery;
    }

    private StorageQuery(DataQueryHandler storageQuery, List<AnnotationService> plugins) {
        this.storageQuery = storageQuery;
        this.plugins = plugins;
        this.init();
    }

    /**
     * Gathers the declared fields of classzz and of each superclass below Object, then lets
     * BaseComponent.checkFields check the requested names against them; the caller treats any name
     * left in returnSet as an error.
     */
    private <T> String[] checkFields(String[] paramFields, Set<String> returnSet, Class<T> classzz) {
        List<Field> modelFields = new ArrayList<>();
        modelFields.addAll(Arrays.asList(classzz.getDeclaredFields()));
        //父类
        for (Class clazz = classzz; clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class; clazz = clazz.getSuperclass()) {
            Field[] tmp = clazz.getSuperclass().getDeclaredFields();
            modelFields.addAll(Arrays.asList(tmp));
        }
        return BaseComponent.checkFields(paramFields, returnSet, modelFields.toArray(new Field[0]));
    }

    private <T> void initPage(Query query, JSONObject paramsObject) {
        //分页
        Integer pageno = BeanConstant.QueryPage.DEFAULT_PAGENO;
        Integer pageSize = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
        //查询页数从1开始,但是查询时是从紫索引的,即0开始
        if (paramsObject.containsKey("page_no")) {
            // Example: page_no 3 with page_size 20 gives PageRequest.of(2, 20), which skips 40
            // documents; page_no 0 or below is clamped to page 0 by the check below.
            pageno = paramsObject.getInteger("page_no") - 1;
        }
        if (paramsObject.containsKey("page_size")) {
            pageSize = paramsObject.getInteger("page_size");
        }
        if (pageno < 0) {
            pageno = 0;
        }
        // PageRequest.of rejects a page size below 1 with IllegalArgumentException.
        query.with(PageRequest.of(pageno, pageSize));
    }

    private <T> void initSort(Query query, JSONObject paramsObject) {
        //排序
        Sort order = null;
        //支持多字段排序,多个字段用英文逗号分隔,排序方向使用asc,desc对应顺序逆序,多个排序方向用,号分隔,如果排序方向比较少,那么后面的字段使用默认升序,如果排序方向比较多,那么忽略后面的
        if (paramsObject.containsKey("order_field") && !StringUtils.isEmpty(paramsObject.get("order_field"))) {
            if (paramsObject.containsKey("order_direction") && !StringUtils.isEmpty(paramsObject.get("order_direction"))) {
                String[] dirs = paramsObject.getString("order_direction").split(",");
                String[] flds = paramsObject.getString("order_field").split(",");
                List<Sort.Order> lst = new ArrayList<>();
                // Example: order_field "name,age,id" with order_direction "desc,asc" yields name
                // DESC, age ASC, then id ascending by default.
                for (int i = 0; i < flds.length; i++) {
                    if (i < dirs.length) {
                        // Sort.Direction.fromString throws IllegalArgumentException for anything
                        // other than asc or desc, ignoring case.
                        lst.add(new Sort.Order(Sort.Direction.fromString(dirs[i].trim()), flds[i].trim()));
                    } else {
                        lst.add(Sort.Order.by(flds[i].trim()));
                    }
                }
                order = Sort.by(lst);
            } else {
                // Without directions, every listed field sorts ascending.
                order = Sort.by(paramsObject.getString("order_field").split(","));
            }
        }
        if (order != null) {
            query.with(order);
        }
    }

    /**
     * Fills the projection, then paging when isPage is true, then sorting, all on the passed
     * query. Unknown field names abort with ServiceRuntimeException 10006 before paging or sorting
     * is applied.
     */
    private <T> void initPageSort(ServiceSession session, Query query, JSONObject paramsObject, Class<T> classzz, Boolean isPage) {
        //查询字段
        org.springframework.data.mongodb.core.query.Field flds = query.fields();
        if (paramsObject.containsKey("fields") && !StringUtils.isEmpty(paramsObject.get("fields"))) {
            String[] paramFields = paramsObject.getString("fields").split(",");
            Set<String> set = new HashSet<>();
            paramFields = checkFields(paramFields, set, classzz);
            // The set holds the names checkFields rejected, and they are listed in the localized
            // message.
            if (set.size() > 0) {
                throw new ServiceRuntimeException("10006", I18nUtil.getMessage("10014", new Object[]{"fields", set.toArray()}, session.getLocale()));
            }

            for (int i = 0; i < paramFields.length; i++) {
                if (!StringUtils.isEmpty(paramFields[i].trim())) {
                    flds.include(paramFields[i].trim());
                }
            }
        } else {
            // With no fields parameter, the projection includes the literal name "*".
            flds.include("*");
        }
        //是否分页
        if (isPage) {
            this.initPage(query, paramsObject);
        }
        this.initSort(query, paramsObject);
    }

    @Override
    public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
        return this.query(session, paramsObject, collectionName, classzz, true);
    }

    @Override
    public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz, Boolean isPage) {
        // Replaces params with the result of the filter, whose callback maps every empty-string
        // value to null, so blank inputs reach the converter and paging as null.
        paramsObject = (JSONObject) TypeUtils.filter(paramsObject, new ValueFilter() {
            @Override
            public Object process(Object object, String name, Object value) {
                if (value != null && value instanceof String && value.toString().isEmpty()) {
                    return null;
                }
                return value;
            }
        });

        // Conversion runs before initPageSort, on the filtered params.
        List<Criteria> criteriaList = convert.onConvert(paramsObject, identifyMap, classzz);

        Query query = new Query();
        this.initPageSort(session, query, paramsObject, classzz, isPage);

        // Merges the criteria into the query that already carries projection, paging and sort.
        query = convert.baseCreateQuery(query, criteriaList);
        log.debug("before:{} after:{}", JSON.toJSONString(paramsObject), query.toString());
        List<T> dataList = this.storageQuery.select(query, classzz, collectionName, 1);

        // The mere presence of searchPluginFlag, whatever its value, skips the hooks. A plugin
        // exception is printed and swallowed, so later plugins still run and the list is still
        // returned.
        if (!paramsObject.containsKey("searchPluginFlag") && plugins != null) {
            for (AnnotationService plugin : plugins) {
                try {
                    plugin.onAction(session, dataList, OperationFlag.afterQuery, classzz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dataList;
    }

    @Override
    public <T> T queryFirst(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
        // Overwrites page_no and page_size in the caller's object, so the select reads at most one
        // document, PageRequest.of(0, 1); returns null when nothing matches.
        paramsObject.put("page_no", 1);
        paramsObject.put("page_size", 1);
        List<T> dataList = this.query(session, paramsObject, collectionName, classzz);
        Optional<T> responseOptional = dataList.stream().findFirst();
        if (responseOptional.isPresent()) {
            return responseOptional.get();
        }
        return null;
    }

    /**
     * Runs a caller-built query as given. Unlike the JSON path, the plugins always run here when
     * the list is non-null, with failures printed and ignored.
     */
    @Override
    public <T> List<T> query(ServiceSession session, Query query, String collectionName, Class<T> classzz) {
        List<T> dataList = this.storageQuery.select(query, classzz, collectionName, 1);
        if (plugins != null) {
            for (AnnotationService plugin : plugins) {
                try {
                    plugin.onAction(session, dataList, OperationFlag.afterQuery, classzz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dataList;
    }

    /**
     * Returns the first element of what the query yields, or null for an empty result. No limit is
     * added, so the query's own limit decides how much is read.
     */
    @Override
    public <T> T queryFirst(ServiceSession session, Query query, String collectionName, Class<T> classzz) {
        List<T> dataList = this.query(session, query, collectionName, classzz);
        Optional<T> responseOptional = dataList.stream().findFirst();
        if (responseOptional.isPresent()) {
            return responseOptional.get();
        }
        return null;
    }
}
