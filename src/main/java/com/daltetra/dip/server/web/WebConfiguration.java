/*
 * Spring calls each override while building the MVC setup at startup. The handler mapping returned
 * by trailingSlashRegistrations replaces Spring Boot's default one, so its pattern rewriting
 * applies to every controller method. The two formatter converters handle single values and lists
 * of the program's types separately.
 */
package com.daltetra.dip.server.web;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import com.daltetra.dip.server.SlowAndFailInterceptor;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

/**
 * The web layer: bodies read and written by the program's Gson, request parameters of the
 * program's own types parsed from JSON, trailing slashes matched, {@code /public/api/} as an alias of
 * {@code /publicapi/}, calls audited.
 */
@Configuration
public class WebConfiguration implements WebMvcConfigurer {
    @Autowired private AuditInterceptor auditInterceptor;

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Before the Jackson converters, after those of strings and bytes.
        int i = 0;
        while (i < converters.size() && !(converters.get(i) instanceof AbstractJackson2HttpMessageConverter)) i++;
        // The Gson of the moment: types may teach JSON their polymorphic form after this runs.
        converters.add(i, new GsonHttpMessageConverter() {
            @Override
            public com.google.gson.Gson getGson() {
                return JSON.gson();
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        // A route declared without a trailing slash also matches a request with one, such as /a
        // matching /a/.
        configurer.setUseTrailingSlashMatch(true);
    }

    /** Routes written with a trailing slash also match without it (the reverse is the path matcher's). */
    @Bean
    public WebMvcRegistrations trailingSlashRegistrations() {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new RequestMappingHandlerMapping() {
                    @Override
                    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
                        RequestMappingInfo info = super.getMappingForMethod(method, handlerType);
                        // Null means the method is not a handler, and it stays unmapped.
                        if (info == null) return null;
                        // The LinkedHashSet keeps the declared order and drops a pattern added
                        // twice, such as /a when both /a and /a/ were declared.
                        Set<String> patterns = new LinkedHashSet<>(info.getPatternValues());
                        for (String p : info.getPatternValues()) {
                            // Example: /projects/ also gets /projects, while the root / is kept as
                            // it is, since stripping it would leave an empty pattern.
                            if (p.length() > 1 && p.endsWith("/")) patterns.add(p.substring(0, p.length() - 1));
                        }
                        // The external prefix that advertised links use (agent cards) reaches the same routes.
                        for (String p : List.copyOf(patterns)) {
                            // The loop reads a copy because adding to the set while iterating it
                            // would throw ConcurrentModificationException. It runs after the slash
                            // step, so /publicapi/x/ yields both /public/api/x/ and /public/api/x.
                            if (p.startsWith("/publicapi/")) patterns.add("/public/api/" + p.substring("/publicapi/".length()));
                        }
                        // mutate keeps the rest of the mapping, such as methods, params and
                        // headers, and swaps only the paths.
                        return info.mutate().paths(patterns.toArray(new String[0])).build();
                    }
                };
            }
        };
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Interceptors run their pre-handle steps in registration order and afterCompletion in
        // reverse order. The audit interceptor has no path pattern, so it sees every handled
        // request.
        registry.addInterceptor(auditInterceptor);
        registry.addInterceptor(new SlowAndFailInterceptor()).addPathPatterns(SlowAndFailInterceptor.PATHS)
                .excludePathPatterns(SlowAndFailInterceptor.EXCLUDED_PATHS);
        // A void handler that writes nothing answers an empty 200, rather than a view named after its path.
        registry.addInterceptor(new org.springframework.web.servlet.HandlerInterceptor() {
            @Override
            public void postHandle(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp, Object handler,
                    org.springframework.web.servlet.ModelAndView mav) {
                // postHandle runs only when the handler returned normally, so error answers are
                // not touched.
                if (mav != null && handler instanceof org.springframework.web.method.HandlerMethod hm && hm.isVoid()) mav.clear();
            }
        });
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverter(new ConditionalGenericConverter() {
            @Override
            public Set<ConvertiblePair> getConvertibleTypes() {
                return Set.of(new ConvertiblePair(String.class, Object.class));
            }

            @Override
            public boolean matches(TypeDescriptor source, TypeDescriptor target) {
                // Enums are left to Spring's default conversion by constant name. Other types
                // under com.daltetra. and Gson JsonElement types are parsed from JSON, for example
                // ?filter={"a":1}.
                return !target.getType().isEnum() && (target.getType().getName().startsWith("com.daltetra.") || JsonElement.class.isAssignableFrom(target.getType()));
            }

            @Override
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                // The resolvable type keeps the generic arguments, so a parameterised target is
                // parsed with its element types.
                return JSON.parse((String) source, targetType.getResolvableType().getType());
            }
        });
        // A list of such types comes as one JSON array (or one JSON object, a list of one), not split on commas.
        registry.addConverter(new ConditionalGenericConverter() {
            @Override
            public Set<ConvertiblePair> getConvertibleTypes() {
                return Set.of(new ConvertiblePair(String.class, java.util.Collection.class));
            }

            @Override
            public boolean matches(TypeDescriptor source, TypeDescriptor target) {
                TypeDescriptor element = target.getElementTypeDescriptor();
                // Only collections whose element type is a non-enum type under com.daltetra. take
                // this path; other lists keep Spring's comma splitting.
                return element != null && !element.getType().isEnum() && element.getType().getName().startsWith("com.daltetra.");
            }

            @Override
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                String s = ((String) source).trim();
                // Trimmed first so leading spaces cannot hide the bracket. Example: [{...},{...}]
                // gives two elements, and a lone {...} gives a list of one.
                if (s.startsWith("[")) return JSON.parse(s, targetType.getResolvableType().getType());
                java.util.List<Object> ret = new java.util.ArrayList<>();
                ret.add(JSON.parse(s, targetType.getElementTypeDescriptor().getResolvableType().getType()));
                return ret;
            }
        });
    }
}
