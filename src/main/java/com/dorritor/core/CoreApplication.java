/*
 * Starts the Spring Boot service, scanning three package roots, and stores the context returned by
 * run through SpringContext.setInstance. It also supplies a RestTemplate bean and a fallback
 * operation-log recorder.
 */
package com.dorritor.core;

import com.alibaba.fastjson.JSON;
import com.product.util.SpringContext;
import com.dorritor.core.service.ILogRecoderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * 服务启动入口
 */
@SpringBootApplication(scanBasePackages = {"com.product", "com.dorritor.core", "com.brivavia.ureport"})
public class CoreApplication {

    private final static Logger log = LoggerFactory.getLogger(CoreApplication.class);

    public static void main(String[] args) {
        SpringContext.setInstance(SpringApplication.run(CoreApplication.class, args));
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    // 缺省操作记录：以JSON写入应用日志
    @Bean
    @ConditionalOnMissingBean
    public ILogRecoderService logRecoderService() {
        // This bean is registered only when no other ILogRecoderService bean exists. It serializes
        // each record with fastjson and logs it at info level.
        return opLogModel -> log.info("操作记录:{}", JSON.toJSONString(opLogModel));
    }
}
