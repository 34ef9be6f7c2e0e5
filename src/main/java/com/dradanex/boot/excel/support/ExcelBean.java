/*
 * Builds and caches, per class, a map from each field name to that field's reflected Field and its
 * annotations grouped by annotation type. getInstance creates at most one instance per class
 * through the concurrent cache, and the constructor runs the analysis at once. Lookups afterwards
 * only read the prebuilt maps. getAnnotations and getAnnotation read the grouped annotations of
 * one named field.
 */
package com.dradanex.boot.excel.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.dradanex.boot.util.ArrayUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class ExcelBean {

    // analyzed bean metadata, keyed by bean class
    private final static Map<Class<?>, ExcelBean> CACHE = new ConcurrentHashMap<>(256);

    private final Class<?> clazz;
    private Map<String, BeanField> dataFieldMap;

    private ExcelBean(Class<?> clazz) {
        this.clazz = clazz;
        this.analyze();
    }

    public static ExcelBean getInstance(@NotNull Class<?> clazz) {
        // computeIfAbsent runs the constructor, and so the analysis, at most once per class key
        // even with concurrent callers; later calls get the cached instance.
        return CACHE.computeIfAbsent(clazz, ExcelBean::new);
    }


    public BeanField getField(@NotBlank String fieldName) {
        // Returns null for a name that is not among the analyzed fields.
        return dataFieldMap.get(fieldName);
    }


    public List<Annotation> getAnnotations(@NotBlank String fieldName, Class<? extends Annotation> annotationType) {
        // An unknown fieldName makes get return null, so this dereference throws
        // NullPointerException.
        Map<Class<? extends Annotation>, List<Annotation>> annoMap = dataFieldMap.get(fieldName).getFieldAnnotationsMap();
        if(CollUtil.isEmpty(annoMap)) {
            return Collections.emptyList();
        }

        // A null annotationType means every annotation on the field, flattened across all types
        // into one new list.
        if(annotationType == null) {
            return annoMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }

        // A type absent from the field yields null here rather than an empty list; getAnnotation
        // treats both the same way.
        return annoMap.get(annotationType);
    }

    public <T extends Annotation> T getAnnotation(@NotBlank String fieldName, Class<T> annotationType) {
        List<Annotation> annotations = getAnnotations(fieldName, annotationType);
        // The unchecked cast holds because the list was looked up under annotationType itself.
        return CollUtil.isEmpty(annotations) ? null : (T) annotations.get(0);
    }


    private void analyze() {
        Map<String, Field> fields = ReflectUtil.getFieldMap(clazz);
        if(CollUtil.isEmpty(fields)) {
            // A class with no fields gets an empty map, so getField returns null for every name.
            dataFieldMap = Collections.emptyMap();
            return;
        }

        dataFieldMap = new HashMap<>(fields.size());
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            dataFieldMap.put(entry.getKey(), buildBeanField(entry.getValue()));
        }

    }

    private BeanField buildBeanField(Field field) {
        BeanField beanField = new BeanField();
        beanField.setName(field.getName());
        beanField.setField(field);
        Annotation[] annotationsAll = field.getAnnotations();
        Map<Class<? extends Annotation>, List<Annotation>> fieldAnnotationsMap = null;
        if(ArrayUtil.isEmpty(annotationsAll)) {
            fieldAnnotationsMap = Collections.emptyMap();
        } else {
            fieldAnnotationsMap = new HashMap<>(annotationsAll.length);
            for (Annotation annotation : annotationsAll) {
                // Keys by annotationType(), the annotation interface, rather than getClass(),
                // which would give the runtime proxy class.
                fieldAnnotationsMap.computeIfAbsent(annotation.annotationType(), _k -> new ArrayList<>(4)).add(annotation);
            }
        }
        // Wrapped unmodifiable so callers of getFieldAnnotationsMap cannot add or remove entries
        // in the cached grouping.
        beanField.setFieldAnnotationsMap(Collections.unmodifiableMap(fieldAnnotationsMap));

        return beanField;
    }

    /**
     * Holds one field's name, Field and grouped annotations, filled once by buildBeanField during
     * analysis.
     */
    public static class BeanField {
        private String name;
        private Field field;
        private Map<Class<? extends Annotation>, List<Annotation>> fieldAnnotationsMap;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Field getField() {
            return field;
        }

        public void setField(Field field) {
            this.field = field;
        }

        public Map<Class<? extends Annotation>, List<Annotation>> getFieldAnnotationsMap() {
            return fieldAnnotationsMap;
        }

        public void setFieldAnnotationsMap(Map<Class<? extends Annotation>, List<Annotation>> fieldAnnotationsMap) {
            this.fieldAnnotationsMap = fieldAnnotationsMap;
        }

    }

}
