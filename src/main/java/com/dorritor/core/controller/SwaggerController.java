/*
 * Renders browsable API documentation and report previews for the endpoints held in the route
 * table of the injected DataRestController. The index handlers walk that table and link each entry
 * to a detail page. A table row is keyed by request path and holds beanName, methodName and note.
 * The detail handlers resolve a bean and method through SpringInvoker and describe its parameters
 * and results via ArgumentParser or reflection. They then fill the view model with a JSON request
 * sample and a call URL. The ureport handlers save a generated report file through the report
 * provider and redirect the browser to its preview.
 */
package com.dorritor.core.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.provider.report.file.FileReportProvider;
import com.google.common.base.Splitter;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.dorritor.core.annotation.ModelProperty;
import com.dorritor.core.annotation.RestComponent;
import com.dorritor.core.component.MapTable;
import com.dorritor.core.ureport.component.IDasReportServiceImpl;
import com.dorritor.core.ureport.component.ReportServiceImpl;
import com.dorritor.core.ureport.service.ReportService;
import com.dorritor.core.util.ArgumentParser;
import com.dorritor.core.util.SpringInvoker;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Handlers return view names, or a ModelAndView for redirects. The Map parameter is the model
 * Spring passes to the named view, so every key put into it is what the template reads.
 */
@Controller
public class SwaggerController {

    private static final Logger log = LoggerFactory.getLogger(SwaggerController.class);

    final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private DataRestController restController;

    /**
     * Spring injects a proxy here that resolves to the request of the current thread, so the
     * scheme, host, port and servlet path read in any handler belong to the call being served.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private SpringInvoker invoker;

    @Autowired
    private ArgumentParser parser;

    @Autowired
    private ReportServiceImpl report;

    @Value("${com.dorritor.core.ureport.component.genBusinessType:iDAS}")
    private String businessType;

    /**
     * Empty by default. When set, links are built from this prefix instead of the scheme, host and
     * port of the incoming request, and views get a prefixurl built from spring.application.name.
     */
    @Value("${swaggerurlprefix:}")
    private String swaggerurlprefix;

    @Autowired
    private Environment env;

    @GetMapping({"/index.doc"})
    public String welcome(Map<String, Object> model) {
        log.info("查看API处理索引");

        List<Map<String, String>> valueList = new ArrayList<>();

        MapTable<String, Object> table = restController.getTable();
        Iterator<String> iterator = table.keySet().iterator();
        while (iterator.hasNext()) {
            String pathKey = iterator.next();
            String beanName = (String) table.get(pathKey, "beanName");
            String methodName = (String) table.get(pathKey, "methodName");
            String note = (String) table.get(pathKey, "note");
            String requestURL = String.format("%1$s://%2$s:%3$d/swagger%4$s?method=%5$s.%6$s"
                    , request.getScheme()
                    , request.getServerName()
                    , request.getServerPort()
                    , pathKey
                    , beanName
                    , methodName);
            Map<String, String> value = MapAs.of("url", requestURL, "note", note);
            valueList.add(value);
        }

        model.put("time", new Date());
        model.put("message", "在线API调用");
        model.put("valueList", valueList);
        log.info(JSON.toJSONString(model));
        return "welcome";
    }

    /**
     * Same listing as welcome, but each link targets generateFtl by bean and method rather than by
     * path, so two paths bound to one bean method produce identical links.
     */
    @GetMapping({"/index.htm"})
    public String index(Map<String, Object> model) {
        log.info("查看API处理索引");

        List<Map<String, String>> valueList = new ArrayList<>();

        MapTable<String, Object> table = restController.getTable();
        Iterator<String> iterator = table.keySet().iterator();
        while (iterator.hasNext()) {
            String pathKey = iterator.next();
            String beanName = (String) table.get(pathKey, "beanName");
            String methodName = (String) table.get(pathKey, "methodName");
            String note = (String) table.get(pathKey, "note");
            String requestURL = null;
            if (!StringUtils.isEmpty(swaggerurlprefix)) {
                 requestURL = String.format("%1$s/generate/%2$s.%3$s"
                , swaggerurlprefix
                , beanName
                , methodName);
            } else {
                 requestURL = String.format("%1$s://%2$s:%3$d/generate/%4$s.%5$s"
                        , request.getScheme()
                        , request.getServerName()
                        , request.getServerPort()
                        , beanName
                        , methodName);
            }
            Map<String, String> value = MapAs.of("url", requestURL, "note", note);
            valueList.add(value);
        }
        // prefixurl is only added when a prefix is configured, whereas generateFtl always sets it
        // and uses an empty string otherwise.
        if (!StringUtils.isEmpty(swaggerurlprefix)) {
            String applicationname= env.getProperty("spring.application.name");
            model.put("prefixurl", "/amp-openapi-forward/"+applicationname);
        }

        model.put("time", new Date());
        model.put("message", "在线API调用");
        model.put("valueList", valueList);
        log.info(JSON.toJSONString(model));
        return "welcome";
    }


    /**
     * The path variable is returned directly as the view name, so /demo/abc renders template
     * "abc".
     */
    @GetMapping({"/demo/{ftlname}"})
    public String demoFtl(@PathVariable(value = "ftlname") String ftlname, Map<String, Object> model) {
        log.info("查看demo:{}", ftlname);
        return ftlname;
    }

    /**
     * Renders the "coalesce" template with fixed names and random filler; the path variable plays
     * no part beyond being logged.
     */
    @GetMapping({"/sample/{methodname}"})
    public String sampleFtl(@PathVariable(value = "methodname") String methodname, Map<String, Object> model) {
        log.info("查看sample:{}", methodname);
        model.put("componentName", "goodsExposerImpl");
        model.put("methodName", "onQuery");
        model.put("methodDesc", "商品基本资料查询API");

        Random rand = new Random();
        // Between one and three groups, each with one to three items. The item id is i*10+j, so
        // group 1 item 2 gets id 12, name "name_12" and value "000000012", zero-padded to nine
        // digits.
        int iLoop = rand.nextInt(3) + 1;
        List<Map<String, Object>> valueList = new ArrayList<>();
        for (int i = 0; i < iLoop; i++) {
            Map<String, Object> groupMap = new HashMap<>();
            valueList.add(groupMap);

            List<Map<String, Object>> itemList = new ArrayList<>();
            String itemName = String.format("item%1$d", i);
            groupMap.put("itemname", itemName);
            groupMap.put("itemdesc", String.format("item desc %1$d", i));
            groupMap.put("itemList", itemList);

            int jLoop = rand.nextInt(3) + 1;
            for (int j = 0; j < jLoop; j++) {
                Map<String, Object> itemMap = MapAs.of("id", i * 10 + j
                        , "name", String.format("name_%1$d", i * 10 + j)
                        , "type", "String"
                        , "must", "*必须"
                        , "desc", String.format("第%1$d个参数", i * 10 + j)
                        , "value", String.format("%1$09d", i * 10 + j)
                );
                itemList.add(itemMap);
            }
        }

        JSONObject paramsObject = new JSONObject();
        paramsObject.put("test", "aaa");

        model.put("valueList", valueList);
        model.put("simple", JSON.toJSONString(paramsObject, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));

        model.put("methodURL", "http://127.0.0.1:8081/goods/query?method=goodsExposerImpl.onQuery");
        return "coalesce";
    }

    /**
     * Documents one bean method named as "bean.method" in the path. Parameters and results come
     * from ArgumentParser, and the description, sample and result table name come from the
     * method's RestComponent annotation.
     */
    @GetMapping({"/generate/{component}"})
    public String generateFtl(@PathVariable(value = "component") String componentName, Map<String, Object> model) {
        log.info("查看generate:{}", componentName);
        // Splitting at the last dot lets bean names contain dots: "a.b.onQuery" gives bean "a.b"
        // and method "onQuery". An index below 1 covers both no dot (-1) and a leading dot (0),
        // which would leave the bean name empty.
        int index = componentName.lastIndexOf(".");
        if (index < 1) {
            model.put("time", new Date());
            model.put("title", "API调用Bean异常");
            model.put("message", String.format("在线API调用请求组件【%1$s】错误!", componentName));
            return "failure";
        }

        String beanName = componentName.substring(0, index);
        String methodName = componentName.substring(index + 1);

        // Uses getRealComponentMethod and getRealComponent, while generateURP and onSwagger use
        // getComponentMethod and the context bean.
        Method componentMethod = invoker.getRealComponentMethod(beanName, methodName);
        if (componentMethod == null) {
            model.put("time", new Date());
            model.put("title", "API调用Bean异常");
            model.put("message", String.format("在线API调用:未找到【%1$s】对应Bean", beanName));
            return "failure";
        }
        Object exposer = invoker.getRealComponent(beanName);

        model.put("componentName", beanName);
        model.put("methodName", methodName);
        // These placeholder texts stay in the model when the annotation is absent or parsing
        // fails, so the template always finds these keys.
        model.put("methodDesc", "请求方法说明没配置");
        model.put("collectionName", "返回数据表名没配置");

        List<Map<String, Object>> valueList = new ArrayList<>();
        List<Map<String, Object>> responseList = new ArrayList<>();
        JSONObject paramsObject = new JSONObject();
        String pathKey = "";
        String dataKey = "";
        try {
            List<Map<String, Object>> paramsList = new ArrayList<>();
            // methodParser fills paramsList and responseList in place, returns the path key, and
            // hands back the method's RestComponent through this reference.
            AtomicReference<RestComponent> dataRef = new AtomicReference<>();
            pathKey = parser.methodParser(exposer, methodName, paramsList, responseList, dataRef);

            RestComponent restComponent = dataRef.get();
            if (restComponent != null) {
                String modelNote = restComponent.note();
                model.put("methodDesc", StringUtils.isEmpty(modelNote) ? "请求方法说明没配置" : modelNote);

                String sampleValue = restComponent.paramsSample();
                if (!StringUtils.isEmpty(sampleValue)) {
                    // A non-empty paramsSample replaces the empty sample object wholesale, and
                    // parse errors land in the catch below.
                    paramsObject = JSON.parseObject(sampleValue);
                }
                dataKey = restComponent.rel();
                model.put("collectionName", dataKey);
                model.put("isReport", restComponent.isReport());
            }

            // A parameter whose value is a List becomes a group of its own, named after the
            // parameter, with the list entries as items. Any other non-null value goes into the
            // shared "all" group, and entries whose value is null appear in neither.
            Map<String, Object> defaultMap = new HashMap<>();
            List<Map<String, Object>> defaultList = new ArrayList<>();
            defaultMap.put("itemname", "all");
            defaultMap.put("itemdesc", "全部参数");
            defaultMap.put("itemList", defaultList);

            for (Map<String, Object> paramsMap : paramsList) {
                Map<String, Object> groupMap = new HashMap<>();
                List<Map<String, Object>> itemList = new ArrayList<>();
                String itemName = TypeUtils.castToString(paramsMap.get("name"));
                groupMap.put("itemname", itemName);
                groupMap.put("itemdesc", paramsMap.get("type"));
                groupMap.put("itemList", itemList);

                Object value = paramsMap.get("value");
                if (value != null) {
                    if (value instanceof List<?>) {
                        itemList.addAll((List<Map<String, Object>>) value);
                        valueList.add(groupMap);
                    } else {
                        defaultList.add(paramsMap);
                    }
                }
            }
            // The "all" group is appended after the list groups, and only when it has at least one
            // entry.
            if (defaultList.size() > 0) {
                valueList.add(defaultMap);
            }
        } catch (Exception e) {
            log.error("解析对象发生错误:{}", e.getMessage(), e);
        }

        String requestURL = null;
        if (!StringUtils.isEmpty(swaggerurlprefix)) {
            requestURL = String.format("%1$s%2$s?method=%3$s.%4$s"
                    , swaggerurlprefix
                    , pathKey
                    , beanName
                    , methodName);
        } else {
            requestURL = String.format("%1$s://%2$s:%3$d%4$s?method=%5$s.%6$s"
                    , request.getScheme()
                    , request.getServerName()
                    , request.getServerPort()
                    , pathKey
                    , beanName
                    , methodName);
        }
        // The report link always uses the request's own host and port, even when a prefix is
        // configured, and points at generateURP.
        String reportURL = String.format("%1$s://%2$s:%3$d/preview/ureport/%4$s.%5$s"
                , request.getScheme()
                , request.getServerName()
                , request.getServerPort()
                , beanName
                , methodName);
        model.put("paramsList", valueList);
        model.put("resultList", responseList);
        model.put("simple", JSON.toJSONString(paramsObject, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));

        model.put("methodURL", requestURL);
        model.put("reportURL", reportURL);

        if (!StringUtils.isEmpty(swaggerurlprefix)) {
            String applicationname= env.getProperty("spring.application.name");
            model.put("prefixurl", "/amp-openapi-forward/"+applicationname);
        } else {
            model.put("prefixurl", "");
        }

        return "coalesce";
    }

    /**
     * Builds a ureport definition from the method's parameter and result descriptions and stores
     * it as "<bean.method>.ureport.xml". It then redirects the browser to the ureport preview of
     * that file.
     */
    @GetMapping({"/preview/ureport/{component}"})
    public ModelAndView generateURP(@PathVariable(value = "component") String componentName, Map<String, Object> model) {
        log.info("查看generateURP:{}", componentName);
        int index = componentName.lastIndexOf(".");
        if (index < 1) {
            model.put("time", new Date());
            model.put("title", "API调用Bean异常");
            model.put("message", String.format("在线生成u-report调用请求组件【%1$s】错误!", componentName));
            return new ModelAndView("failure");
        }

        String beanName = componentName.substring(0, index);
        String methodName = componentName.substring(index + 1);

        Method componentMethod = invoker.getComponentMethod(beanName, methodName);
        if (componentMethod == null) {
            model.put("time", new Date());
            model.put("title", "API调用Bean异常");
            model.put("message", String.format("在线生成u-report调用:未找到【%1$s】对应Bean", beanName));
            return new ModelAndView("failure");
        }
        Object exposer = invoker.getContext().getBean(beanName);

        List<Map<String, Object>> responseList = new ArrayList<>();
        List<Map<String, Object>> paramsList = new ArrayList<>();
        AtomicReference<RestComponent> dataRef = new AtomicReference<>();
        String pathKey = "";
        // Unlike generateFtl, a parse failure here aborts with the failure view rather than
        // rendering a partial page.
        try {
            pathKey = parser.methodParser(exposer, methodName, paramsList, responseList, dataRef);
        } catch (Exception e) {
            model.put("time", new Date());
            model.put("title", "API调用Bean异常");
            model.put("message", String.format("在线生成u-report调用:解析【%1$s】对象报错：%2$s", componentName, e.getMessage()));
            e.printStackTrace();
            return new ModelAndView("failure");
        }

        // A report needs at least one result entry, so an empty response description falls through
        // to the failure view at the end.
        if (responseList != null && responseList.size() >= 1) {
            // This default is used only in the log line, when the method carries no RestComponent
            // annotation.
            String dataKey = "返回数据表名";
            RestComponent restComponent = dataRef.get();
            if (restComponent != null) {
                dataKey = restComponent.rel();
            }
            log.info("pathKey:{} collectionName:{} paramsList:{} responseList:{}", pathKey, dataKey, JSON.toJSONString(paramsList), JSON.toJSONString(responseList));
            String fileName = String.format("%1$s.ureport.xml", componentName);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The report is written into memory first; the component name is passed in two
            // positions along with 0L, and the output lands in baos.
            report.generate(componentName, baos, 0L, componentName, paramsList, responseList);

            byte[] btBuffer = baos.toByteArray();
            String content = "";
            try {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run.
                content = new String(btBuffer, "utf-8");
            } catch (UnsupportedEncodingException uee) {
                model.put("time", new Date());
                model.put("title", "API生成报表异常");
                model.put("message", String.format("在线生成u-report调用:解析【%1$s】对象报错：%2$s", componentName, uee.getMessage()));
                uee.printStackTrace();
                return new ModelAndView("failure");
            }

            // Fetched from the static Spring context at call time. The saved file name matches the
            // _u=file: parameter of the redirect, e.g. "goodsExposerImpl.onQuery.ureport.xml".
            FileReportProvider fileReportProvider = SpringContext.getBean(FileReportProvider.class);
            fileReportProvider.saveReport(fileName, content);
            String requestURL = String.format("%1$s://%2$s:%3$d/ureport/preview?_u=file:%4$s&token=111"
                    , request.getScheme()
                    , request.getServerName()
                    , request.getServerPort()
                    , fileName);

            ModelAndView modelAndView = new ModelAndView(new RedirectView(requestURL));
            return modelAndView;
        }
        model.put("time", new Date());
        model.put("title", "API调用Bean异常");
        model.put("message", String.format("在线生成u-report调用:解析【%1$s】对象异常：未知结果集类型不能生成报表展示", componentName));
        return new ModelAndView("failure");
    }

    @Autowired
    private IDasReportServiceImpl iDasReport;

    private ReportService getIdsReportService() {
        return this.iDasReport;
    }

    /**
     * Delegates report generation for a report code to IDasReportServiceImpl and redirects to the
     * preview of "<reportCode>.ureport.xml". The same name is passed to generate and used in the
     * redirect, so the two must agree.
     */
    @GetMapping({"/igenerate/ureport/{reportCode}"})
    public ModelAndView iGenerateURP(@PathVariable(value = "reportCode") String reportCode
            , @RequestParam(value = "refers", required = false, defaultValue = "") String refers, Map<String, Object> model) {
        log.info("查看iDasGenerateURP:{}", reportCode);

        String fileName = String.format("%1$s.ureport.xml", reportCode);

        // Empty pieces are dropped, so "a,,b" gives ["a","b"] and the default "" gives an empty
        // list.
        List<String> referList = Splitter.on(",").omitEmptyStrings().splitToList(refers);
        getIdsReportService().generate(0L, reportCode, fileName, referList);

        String requestURL = String.format("%1$s://%2$s:%3$d/ureport/preview?_u=file:%4$s"
                , this.request.getScheme()
                , this.request.getServerName()
                , this.request.getServerPort()
                , fileName);

        ModelAndView modelAndView = new ModelAndView(new RedirectView(requestURL));
        return modelAndView;
    }

    /**
     * Documents the method bound to a registered path, building the parameter table and the sample
     * body by reflection over the method's parameters rather than through ArgumentParser.
     */
    @GetMapping({"/swagger/**"})
    public String onSwagger(@RequestParam(value = "method") String method, Map<String, Object> model) {
        log.info("查看API处理索引:{}", request.getServletPath());
        // This assigns fastjson's static default date pattern. It therefore applies to every later
        // serialization in the process that uses WriteDateUseDateFormat, not just this page.
        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        // strip the leading "/swagger" from the servlet path
        String pathKey = request.getServletPath().substring(8);
        log.info("查看API处理索引:{}", pathKey);

        MapTable<String, Object> table = restController.getTable();

        // The key must match a table entry exactly: servlet path /swagger/goods/query gives key
        // /goods/query. The method query parameter only appears in the error text.
        if (!table.containsKey(pathKey)) {
            model.put("time", new Date());
            model.put("title", "API调用异常");
            model.put("message", String.format("在线API调用:路径【%1$s】匹配方法【%2$s】未找到", pathKey, method));
            return "failure";
        }
        String beanName = (String) table.get(pathKey, "beanName");
        String methodName = (String) table.get(pathKey, "methodName");
        model.put("componentName", beanName);
        model.put("methodName", methodName);
        model.put("methodDesc", "");

        // The call URL takes bean and method from the table row, not from the method query
        // parameter.
        String requestURL = String.format("%1$s://%2$s:%3$d%4$s?method=%5$s.%6$s"
                , request.getScheme()
                , request.getServerName()
                , request.getServerPort()
                , pathKey
                , beanName
                , methodName);

        Method componentMethod = invoker.getComponentMethod(beanName, methodName);
        if (componentMethod == null) {
            model.put("time", new Date());
            model.put("title", "API调用Bean异常");
            model.put("message", String.format("在线API调用:路径【%1$s】匹配方法【%2$s】未找到", pathKey, method));
            return "failure";
        }

        List<Map<String, Object>> valueList = new ArrayList<>();
        JSONObject paramsObject = new JSONObject();

        Parameter[] parameters = componentMethod.getParameters();
        JSONObject modelObject = new JSONObject();

        // The annotation's paramsSample is parsed here but merged only after the per-type defaults
        // are built.
        boolean isRestComponent = componentMethod.isAnnotationPresent(RestComponent.class);
        if (isRestComponent) {
            RestComponent restComponent = componentMethod.getAnnotation(RestComponent.class);
            String modelValue = restComponent.paramsSample();
            if (!StringUtils.isEmpty(modelValue)) {
                modelObject = JSON.parseObject(modelValue);
                log.info("获取到【{}.{}】示例数据:{}", beanName, methodName, JSON.toJSONString(modelObject));
            }
        }

        for (int i = 0; i < parameters.length; i++) {
            Parameter paramItem = parameters[i];
            String name = paramItem.getName();
            String type = paramItem.getType().getName();
            String desc = "";
            String value = null;
            String must = "";

            // Without ModelProperty a parameter gets an empty description, an empty must flag and
            // a null value, so it receives the type default below.
            boolean isModelProperty = paramItem.isAnnotationPresent(ModelProperty.class);
            if (isModelProperty) {
                ModelProperty modelProperty = paramItem.getAnnotation(ModelProperty.class);
                desc = modelProperty.note();
                must = modelProperty.required() ? "*必须" : "";
                value = StringUtils.isEmpty(modelProperty.value()) ? null : modelProperty.value();
            }

            Map<String, Object> paramsMap = MapAs.of("id", i + 1
                    , "name", name
                    , "type", type
                    , "desc", desc
                    , "must", must
                    , "value", value);
            valueList.add(paramsMap);

            // Type defaults when no value is given are: "" for String, 1 for Integer and Long, the
            // current time for Date, and an empty JSON object, array or list. A given value is
            // converted to the type, e.g. Integer value "5" becomes 5. Map always becomes an empty
            // HashMap and any value is ignored.
            if (paramItem.getType().equals(String.class)) {
                paramsObject.put(name, value == null ? "" : value);
            } else if (paramItem.getType().equals(Integer.class)) {
                paramsObject.put(name, value == null ? 1 : TypeUtils.castToInt(value));
            } else if (paramItem.getType().equals(Long.class)) {
                paramsObject.put(name, value == null ? 1L : TypeUtils.castToLong(value));
            } else if (paramItem.getType().equals(Date.class)) {
                paramsObject.put(name, value == null ? new Date() : TypeUtils.castToDate(value));
            } else if (paramItem.getType().equals(JSONObject.class)) {
                paramsObject.put(name, value == null ? new JSONObject() : JSON.parseObject(value));
            } else if (paramItem.getType().equals(JSONArray.class)) {
                paramsObject.put(name, value == null ? new JSONArray() : JSON.parseArray(value));
            } else if (paramItem.getType().equals(List.class)) {
                paramsObject.put(name, value == null ? new ArrayList() : TypeUtils.cast(value, List.class, ParserConfig.getGlobalInstance()));
            } else if (paramItem.getType().equals(Map.class)) {
                paramsObject.put(name, new HashMap());
            } else {
                // Any other type is built through its no-argument constructor. Each field declared
                // on that class itself, not on its superclasses, that has a non-empty
                // ModelProperty value is then set through BeanWrapper, which goes through the
                // bean's property setters.
                Object data = null;
                if (value == null) {
                    try {
                        data = paramItem.getType().newInstance();
                        BeanWrapper impl = new BeanWrapperImpl(data);
                        Field[] fields = data.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if (field.isAnnotationPresent(ModelProperty.class)) {
                                ModelProperty modelProperty = field.getAnnotation(ModelProperty.class);
                                if (!StringUtils.isEmpty(modelProperty.value())) {
                                    impl.setPropertyValue(field.getName(), TypeUtils.cast(modelProperty.value(), field.getType(), ParserConfig.getGlobalInstance()));
                                }
                            }
                        }
                    } catch (InstantiationException | IllegalAccessException ee) {
                    }
                } else {
                    // A given value is parsed as JSON into the parameter's declared type.
                    data = JSON.parseObject(value, paramItem.getType());
                }
                paramsObject.put(name, data);
            }
        }
        // 注解的示例数据优先于按类型生成的缺省值
        paramsObject.putAll(modelObject);
        model.put("valueList", valueList);
        // WriteMapNullValue keeps null entries visible in the sample, and WriteDateUseDateFormat
        // renders dates with the pattern assigned at the top of this method.
        model.put("simple", JSON.toJSONString(paramsObject, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));

        model.put("methodURL", requestURL);

        log.info(JSON.toJSONString(model));
        return "swagger";
    }
}
