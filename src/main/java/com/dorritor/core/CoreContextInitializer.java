/*
 * Runs before the context refreshes: it stores the context through SpringContext.setInstance and
 * registers a bean named JdbcTemplate. That bean's supplier fetches the DataSource bean only when
 * the JdbcTemplate is first created, and the cast requires a GenericApplicationContext.
 */
package com.dorritor.core;

import com.product.util.SpringContext;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 在组件扫描之前注册名为JdbcTemplate的模版，OpLogServiceImpl的@ConditionalOnBean(name = "JdbcTemplate")才能成立
 */
public class CoreContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        SpringContext.setInstance(context);
        ((GenericApplicationContext) context).registerBean("JdbcTemplate", JdbcTemplate.class,
                () -> new JdbcTemplate(context.getBean(DataSource.class)));
    }
}
