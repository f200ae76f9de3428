/*
 * Runs SQL against a JdbcTemplate bean picked by name on each call. Every method first turns the
 * statement and parameters into target SQL through the inherited getTargetSQL, logs it, fetches
 * the bean from SpringContext and runs it with named parameters. The lookup works only after
 * setApplicationContext has placed the Spring context in SpringContext.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.product.util.SpringContext;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class ServiceMapperImpl extends StatementParserHandler implements ApplicationContextAware {


    private final static Logger log = LoggerFactory.getLogger(ServiceMapperImpl.class);

    private ApplicationContext context;

    /**
     * Publishes the context to the static SpringContext holder; the cast fails for a context that
     * is not a ConfigurableApplicationContext.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContext.setInstance((ConfigurableApplicationContext) applicationContext);
    }

    /***
     * 查询记录
     * @param beanName
     * @param statement
     * @param paramsMap
     * @return
     */
    public List<Map<String, Object>> onQuery(String beanName, String statement, Map<String, Object> paramsMap) {

        String targetSQL = getTargetSQL(statement, paramsMap);
        log.info("获取JDBC模版:{} query 执行SQL:{} 参数:{}", beanName, targetSQL, JSON.toJSONString(paramsMap));
        // A bean of that name that is not a JdbcTemplate makes this cast throw ClassCastException.
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContext.getBean(beanName);

        NamedParameterJdbcTemplate nameTemplate = new NamedParameterJdbcTemplateImpl(jdbcTemplate);

        List<Map<String, Object>> response = nameTemplate.queryForList(targetSQL, paramsMap);
        return response;
    }

    /**
     * BeanPropertyRowMapper builds one classzz instance per row and fills the properties whose
     * names match the result columns.
     */
    public <T> List<T> onQuery(String beanName, String statement, Map<String, Object> paramsMap, Class<T> classzz) {

        String targetSQL = getTargetSQL(statement, paramsMap);
        log.info("获取JDBC模版:{} query 执行SQL:{} 参数:{}", beanName, targetSQL, JSON.toJSONString(paramsMap));
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContext.getBean(beanName);

        NamedParameterJdbcTemplate nameTemplate = new NamedParameterJdbcTemplateImpl(jdbcTemplate);

        List<T> response = nameTemplate.query(targetSQL, paramsMap, new BeanPropertyRowMapper<>(classzz));
        return response;
    }

    /***
     * 执行
     * @param beanName
     * @param statement
     * @param paramsMap
     * @return
     */
    public int onUpdate(String beanName, String statement, Map<String, Object> paramsMap) {

        String targetSQL = getTargetSQL(statement, paramsMap);
        log.info("获取JDBC模版:{} update 执行SQL:{} 参数:{}", beanName, targetSQL, JSON.toJSONString(paramsMap));
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContext.getBean(beanName);

        NamedParameterJdbcTemplate nameTemplate = new NamedParameterJdbcTemplateImpl(jdbcTemplate);

        // Returns the affected-row count reported for the statement.
        int response = nameTemplate.update(targetSQL, paramsMap);
        return response;
    }

    public <T> T onExecute(String beanName, String statement, Map<String, Object> paramsMap, PreparedStatementCallback<T> action) {

        String targetSQL = getTargetSQL(statement, paramsMap);
        log.info("获取JDBC模版:{} update 执行SQL:{} 参数:{}", beanName, targetSQL, JSON.toJSONString(paramsMap));
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContext.getBean(beanName);
        // Unlike the other methods, this wraps the template in a plain NamedParameterJdbcTemplate;
        // the callback receives the prepared statement, and its return value becomes the result.
        NamedParameterJdbcTemplate nameTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
        T response = nameTemplate.execute(targetSQL, paramsMap, action);
        return response;
    }

}
