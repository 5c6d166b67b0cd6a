/*
 * Keeps a static reference to itself once Spring hands it the application context, so static code
 * can fetch beans or autowire plain objects through it. getInstance throws until
 * setApplicationContext has run.
 */
package com.daltetra.dip.server;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Reaches the Spring context from code that is not a bean: {@code getBean} for a service,
 * {@code getInstance().autowire(obj)} to fill the {@code @Autowired} fields of an object built with new.
 * As a bean factory post-processor it is made before every other bean, so their constructors may use it.
 */
@Component
public class SpringUtils implements ApplicationContextAware, BeanFactoryPostProcessor {
    /**
     * Set by the last setApplicationContext call; a second context in the same JVM replaces it.
     */
    private static SpringUtils instance;
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
        instance = this;
    }

    /**
     * Leaves the bean factory unchanged.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    public static SpringUtils getInstance() {
        if (instance == null) throw new IllegalStateException("The Spring context is not started");
        return instance;
    }

    public static <T> T getBean(Class<T> clazz) {
        return getInstance().context.getBean(clazz);
    }

    public <T> T autowire(T object) {
        // Fills the injected fields of an object Spring did not create, without making it a bean,
        // and returns the same object.
        context.getAutowireCapableBeanFactory().autowireBean(object);
        return object;
    }
}
