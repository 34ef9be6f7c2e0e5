/*
 * Reads and writes instance fields by name through Spring's direct field accessor, and reports a
 * class's fields together with their getter, setter and annotations. Field metadata is built once
 * per class into a TypeWrapper, kept in a static concurrent map, and reused by every metadata
 * lookup. Each TypeWrapper holds one FieldWrapper per non-static field, reachable both by Field
 * object and by field name. Lookups never return a FieldWrapper; they wrap it in a fresh
 * CustomField whose annotation lists are copies, so callers cannot change the cached metadata
 * through them. Value reads and writes do not touch the cache.
 */
package com.dradanex.boot.util;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>对象型属性的值的手动动作的（获取与设置）工具类</p>
 * <pre>
 *     此类除了用于获取属性值和设置之外，还提供了各个属性上注解信息的获取，大大简化基于
 * 注解来处理的复杂性，提升对属性上注解的使用简易度和性能。
 * </pre>
 * 说明：
 *     1、注解仅从属性（Field）上获取；父子类存在同名属性时，采用子类的属性。
 *
 * @see  BeanUtils#getPropertyDescriptors(java.lang.Class)
 */
public class BeanWrapperUtil {
    private static final Logger log = LoggerFactory.getLogger(BeanWrapperUtil.class);
    /**
     * Cache of analysed classes, filled lazily by getTypeWrapper; nothing in this class removes
     * entries, so each class is analysed once and kept.
     */
    private static final Map<Class<?>, TypeWrapper> WRAPPER_MAP = new ConcurrentHashMap<>(512);

    /**
     * 获取对象实例中的字段值，返回字段名和字段value的Map对象（<字段名, 字段value>）
     *
     * @param data       数据
     * @param fieldNames 属性集合
     * @return 返回字段名和字段value的Map对象
     * @throws IllegalArgumentException data或fieldNames为空时抛出
     */
    public static Map<String, Object> getFieldValue(@NotNull Object data, @NotEmpty String[] fieldNames) {
        Assert.notNull(data, "数据为空");
        Assert.notEmpty(fieldNames, "修改的属性为空");

        // Direct field access reads the fields themselves rather than getters, so a field without
        // a getter is still readable; a name that matches no field makes the accessor throw a
        // BeansException, which is not caught here.
        ConfigurablePropertyAccessor propertyAccessor = PropertyAccessorFactory.forDirectFieldAccess(data);
        // Duplicate names in fieldNames collapse to one key; a field holding null maps to null.
        Map<String, Object> valueMap = new HashMap<>(fieldNames.length);
        for (String fieldName : fieldNames) {
            valueMap.put(fieldName, propertyAccessor.getPropertyValue(fieldName));
        }

        return valueMap;
    }

    /**
     * 更新对象实例中的字段值，没有存在字段名称的，跳过修改
     *
     * @param data        数据
     * @param fieldValues 修改的字段名和字段value的Map对象（<字段名, 字段value>）
     * @throws IllegalArgumentException data或fieldValues为空时抛出
     */
    public static void updateFieldValue(@NotNull Object data, @NotEmpty Map<String, Object> fieldValues) {
        // Passes ignoreException as false, so the first failed assignment aborts with an
        // IllegalArgumentException.
        updateFieldValue(data, fieldValues, false);
    }

    /**
     * 更新对象实例中的字段值，没有存在字段名称的，跳过修改
     *
     * @param data            数据
     * @param fieldValues     修改的字段名和字段value的Map对象（<字段名, 字段value>）
     * @param ignoreException 忽略赋值异常（例如类型不一致等问题）
     * @throws IllegalArgumentException data或fieldValues为空时抛出
     */
    public static void updateFieldValue(@NotNull Object data, @NotEmpty Map<String, Object> fieldValues, boolean ignoreException) {
        Assert.notNull(data, "数据为空");
        Assert.notEmpty(fieldValues, "修改的属性值为空");

        ConfigurablePropertyAccessor propertyAccessor = PropertyAccessorFactory.forDirectFieldAccess(data);
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            // Blank keys and names the accessor cannot write are skipped without a log or
            // exception, so a misspelt name simply changes nothing.
            if (StringUtils.hasText(entry.getKey()) && propertyAccessor.isWritableProperty(entry.getKey())) {
                try {
                    // The accessor converts the value to the field type where it can; when it
                    // cannot, the BeansException is logged and, unless ignored, rethrown wrapped.
                    // Entries already written stay written, so a failure can leave the object
                    // partly updated, in the map's iteration order.
                    propertyAccessor.setPropertyValue(entry.getKey(), entry.getValue());
                } catch (BeansException e) {
                    log.error("修改属性值异常：{}，{}", entry.getKey(), entry.getValue());
                    if (!ignoreException) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
    }

    /**
     * 更新对象实例中的多个字段的值，值根据字段类型获取
     *
     * @param data               数据
     * @param fieldNames         属性集合
     * @param fieldValueFunction 根据属性类型获取值的方法
     * @throws IllegalArgumentException data或fieldNames为空时抛出
     */
    public static void updateFieldValue(@NotNull Object data, @NotEmpty String[] fieldNames, Function<Class<?>, Object> fieldValueFunction) {
        // Passes ignoreException as false, so a failed assignment stops the loop with an
        // IllegalArgumentException.
        updateFieldValue(data, fieldNames, fieldValueFunction, false);
    }

    /**
     * 更新对象实例中的多个字段的值，值根据字段类型获取
     *
     * @param data               数据
     * @param fieldNames         属性集合
     * @param fieldValueFunction 根据属性类型获取值的方法
     * @param ignoreException    忽略异常
     * @throws IllegalArgumentException data或fieldNames为空时抛出
     */
    public static void updateFieldValue(@NotNull Object data, @NotEmpty String[] fieldNames, Function<Class<?>, Object> fieldValueFunction, boolean ignoreException) {
        Assert.notNull(data, "数据为空");
        Assert.notEmpty(fieldNames, "修改的属性为空");
        Assert.notNull(fieldValueFunction, "获取值的方法为空");

        ConfigurablePropertyAccessor propertyAccessor = PropertyAccessorFactory.forDirectFieldAccess(data);
        // Both variables are reassigned for each name before use, so nothing carries from one name
        // to the next.
        Class<?> fieldType = null;
        Object value = null;
        for (String fieldName : fieldNames) {
            if (StringUtils.hasText(fieldName) && propertyAccessor.isWritableProperty(fieldName)) {
                fieldType = propertyAccessor.getPropertyType(fieldName);
                // A null type is logged and skipped, so fieldValueFunction is never called with
                // null.
                if (fieldType == null) {
                    log.warn("属性不存在：{}", fieldName);
                } else {
                    // The value depends only on the field type, not the name: with a function
                    // returning 0 for Integer.class, every listed Integer field is set to 0.
                    value = fieldValueFunction.apply(fieldType);
                    try {
                        propertyAccessor.setPropertyValue(fieldName, value);
                    } catch (BeansException e) {
                        log.error("修改属性值异常：{}，{}", fieldName, value);
                        if (!ignoreException) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取对象实例中的所有字段
     *
     * @param data        对象
     * @return 返回Field列表
     */
    public static List<CustomField> getFields(@NotNull Object data) {
        // Includes inherited fields.
        return getFields(data, true);
    }

    /**
     * 获取对象实例中的所有字段
     *
     * @param data        对象
     * @param withParent  是否包括父类的
     * @return 返回Field列表
     */
    public static List<CustomField> getFields(@NotNull Object data, boolean withParent) {
        Assert.notNull(data, "数据为空");

        // A null annotation type means no annotation filter.
        return getFields(data, null, withParent);
    }

    /**
     * 获取对象中指定属性
     *
     * @param data      对象
     * @param fieldName 属性名称
     * @return 返回指定的属性，没有时返回null
     */
    public static CustomField getField(@NotNull Object data, @NotBlank String fieldName) {
        Assert.notNull(data, "数据为空");
        Assert.hasText(fieldName, "属性名称为空");

        // data may be an instance or a Class. The name map also holds inherited fields, while
        // static fields are absent, so a static field's name returns null.
        FieldWrapper field = getTypeWrapper(data).fieldNames.get(fieldName);
        return field == null ? null : field.toCustomField();
    }


    /**
     * 获取指定注解的字段
     *
     * @param data        对象实例
     * @param annotation  注解类型（非null）
     * @return 返回指定注解类型字段的Field列表
     * @throws IllegalArgumentException 数据为null时抛出
     */
    public static List<CustomField> getFieldsByAnnotation(@NotNull Object data, @NotNull Class<? extends Annotation> annotation) {
        // Includes fields inherited from superclasses.
        return getFieldsByAnnotation(data, annotation, true);
    }

    /**
     * 获取指定注解的字段
     *
     * @param data        对象实例
     * @param annotation  注解类型
     * @param withParent  是否包括父类的
     * @return 返回指定注解类型字段的Field列表
     * @throws IllegalArgumentException data或annotation为null时抛出
     */
    public static List<CustomField> getFieldsByAnnotation(@NotNull Object data, @NotNull Class<? extends Annotation> annotation, boolean withParent) {
        Assert.notNull(data, "数据为空");
        Assert.notNull(annotation, "注解类型为空");

        return getFields(data, annotation, withParent);
    }

    /**
     * 获取Field字段的所有指定注解中的第一个注解
     *
     * @param field           字段
     * @param annotationType  注解类型
     * @param <T>             注解类型
     * @return 返回第一个指定类型的注解，不存在时返回null
     * @throws IllegalArgumentException field或annotationType为null时抛出
     */
    public static <T extends Annotation> T getAnnotation(@NotNull Field field, @NotNull Class<T> annotationType) {
        List<T> annotations = getAnnotations(field, annotationType);
        // The first annotation in the order Field.getAnnotations reported them.
        return annotations.isEmpty() ? null : annotations.get(0);
    }

    /**
     * 获取数据实例中的属性的所有指定注解中的第一个注解
     *
     * @param data           数据
     * @param fieldName      字段名
     * @param annotationType 注解类型
     * @param <T>            注解类型
     * @return 返回第一个指定类型的注解，不存在时返回null
     * @throws IllegalArgumentException data、fieldName或annotationType为空时抛出
     */
    public static <T extends Annotation> T getAnnotation(@NotNull Object data, @NotBlank String fieldName, @NotNull Class<T> annotationType) {
        List<T> annotations = getAnnotations(data, fieldName, annotationType);
        // Same rule as above: the first matching annotation, or null.
        return annotations.isEmpty() ? null : annotations.get(0);
    }

    /**
     * 获取Field字段的所有指定注解
     *
     * @param field           字段
     * @param annotationType  注解类型
     * @param <T>             注解类型
     * @return 返回指定类型的注解列表，不存在时返回空的列表
     * @throws IllegalArgumentException field或annotationType为null时抛出
     */
    public static <T extends Annotation> List<T> getAnnotations(@NotNull Field field, @NotNull Class<T> annotationType) {
        Assert.notNull(field, "属性为空");
        Assert.notNull(annotationType, "注解类型为空");

        Class<?> clazz = field.getDeclaringClass();
        // Uses the cache of the field's declaring class, not of any instance, so a Field taken
        // from a superclass resolves against that superclass; a static field has no wrapper and
        // gives an empty list.
        FieldWrapper fieldWrapper = getTypeWrapper(clazz).fields.get(field);
        if (fieldWrapper == null) {
            return Collections.emptyList();
        }

        // The lists were copied by toCustomField, so the result can be changed without touching
        // the cache, except the immutable empty list returned when the type is absent.
        return fieldWrapper.toCustomField().getAnnotations(annotationType);
    }

    /**
     * 获取数据实例中的属性的所有指定注解
     *
     * @param data           数据
     * @param fieldName      字段名
     * @param annotationType 注解类型
     * @param <T>            注解类型
     * @return 返回指定类型的注解列表，不存在时返回空的列表
     * @throws IllegalArgumentException data、fieldName或annotationType为空时抛出
     */
    public static <T extends Annotation> List<T> getAnnotations(@NotNull Object data, @NotBlank String fieldName, @NotNull Class<T> annotationType) {
        Assert.notNull(data, "数据为空");
        Assert.hasText(fieldName, "属性为空");
        Assert.notNull(annotationType, "注解类型为空");

        // Looks up by name in the runtime class of data, so inherited fields are found too.
        FieldWrapper fieldWrapper = getTypeWrapper(data).fieldNames.get(fieldName);
        if (fieldWrapper == null) {
            return Collections.emptyList();
        }

        return fieldWrapper.toCustomField().getAnnotations(annotationType);
    }

    /**
     * 获得字段的get方法
     *
     * @param data  数据
     * @param field 字段
     * @return 返回字段的get方法，不存在时返回null
     * @throws IllegalArgumentException data或field为null时抛出
     */
    public static Method getReadMethod(@NotNull Object data, @NotNull Field field) {
        Assert.notNull(data, "数据为空");
        Assert.notNull(field, "属性为空");

        // Keyed by the Field object itself; a superclass field that lost its name to another field
        // in the cache yields null even though it exists.
        FieldWrapper fieldWrapper = getFieldByField(data, field);
        return fieldWrapper == null ? null : fieldWrapper.readMethod;
    }

    /**
     * 获得字段的get方法
     *
     * @param data      数据
     * @param fieldName 字段名称
     * @return 返回字段的get方法，不存在时返回null
     * @throws IllegalArgumentException data或fieldName为空时抛出
     */
    public static Method getReadMethod(@NotNull Object data, @NotBlank String fieldName) {
        Assert.notNull(data, "数据为空");
        Assert.hasText(fieldName, "属性名称为空");

        FieldWrapper fieldWrapper = getFieldByFieldName(data, fieldName);
        return fieldWrapper == null ? null : fieldWrapper.readMethod;
    }

    /**
     * 获得字段的set方法
     *
     * @param data  数据
     * @param field 字段
     * @return 返回字段的set方法，不存在时返回null
     * @throws IllegalArgumentException data或field为null时抛出
     */
    public static Method getWriteMethod(@NotNull Object data, @NotNull Field field) {
        Assert.notNull(data, "数据为空");
        Assert.notNull(field, "属性为空");

        FieldWrapper fieldWrapper = getFieldByField(data, field);
        return fieldWrapper == null ? null : fieldWrapper.writeMethod;
    }

    /**
     * 获得字段的set方法
     *
     * @param data      数据
     * @param fieldName 字段名称
     * @return 返回字段的set方法，不存在时返回null
     * @throws IllegalArgumentException data或fieldName为空时抛出
     */
    public static Method getWriteMethod(@NotNull Object data, @NotBlank String fieldName) {
        Assert.notNull(data, "数据为空");
        Assert.hasText(fieldName, "属性名称为空");

        FieldWrapper fieldWrapper = getFieldByFieldName(data, fieldName);
        return fieldWrapper == null ? null : fieldWrapper.writeMethod;
    }


    /**
     * Both helpers resolve data's class through the cache; data may itself be a Class.
     */
    private static FieldWrapper getFieldByFieldName(@NotNull Object data, String fieldName) {
        return getTypeWrapper(data).fieldNames.get(fieldName);
    }

    private static FieldWrapper getFieldByField(@NotNull Object data, Field field) {
        return getTypeWrapper(data).fields.get(field);
    }

    /**
     * Shared by getFields and getFieldsByAnnotation. The result order follows HashMap iteration,
     * not declaration order.
     */
    private static List<CustomField> getFields(@NotNull Object data, Class<? extends Annotation> annotation,
                                               boolean includeInherit) {
        TypeWrapper typeWrapper = getTypeWrapper(data);
        // Simple value types such as Integer or String are not analysed and have no fields here.
        if (typeWrapper.simpleType) {
            return Collections.emptyList();
        }

        List<CustomField> fields = new ArrayList<>(8);
        for (Map.Entry<Field, FieldWrapper> entry : typeWrapper.fields.entrySet()) {
            // Example: Parent declares id and Child extends Parent declares name; for a Child, id
            // has inherit true, so with includeInherit false only name is returned.
            if (!includeInherit && entry.getValue().inherit) {
                continue;
            } else if (annotation == null) {
                fields.add(entry.getValue().toCustomField());
            } else if (entry.getValue().annotations.containsKey(annotation)) {
                fields.add(entry.getValue().toCustomField());
            }

        }

        return fields;
    }

    /**
     * Accepts either an instance or a Class. The get-then-put is not atomic, so two threads
     * meeting an uncached class may each build a wrapper; the later put replaces the earlier, and
     * both are built from the same class.
     */
    private static TypeWrapper getTypeWrapper(Object obj) {
        Class<?> clazz = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        TypeWrapper typeWrapper = WRAPPER_MAP.get(clazz);
        if (typeWrapper == null) {
            typeWrapper = new TypeWrapper(clazz);
            WRAPPER_MAP.put(clazz, typeWrapper);
        }

        return typeWrapper;
    }

    /**
     * Reflected metadata of one class. fields and fieldNames hold the same FieldWrapper objects,
     * keyed two ways, and are only filled in analyze.
     */
    static class TypeWrapper {
        private final Class<?> clazz;
        private boolean simpleType;
        private Map<Field, FieldWrapper> fields;
        private Map<String, FieldWrapper> fieldNames;

        TypeWrapper(Class<?> clazz) {
            Assert.notNull(clazz, "类型为空");

            this.clazz = clazz;
            analyze();
        }

        private void analyze() {
            // Simple value types get empty maps and no field analysis at all.
            simpleType = ClassUtil.isSimpleValueType(clazz);
            if (simpleType) {
                fields = Collections.emptyMap();
                fieldNames = Collections.emptyMap();
                return;
            }

            // Returns the class's fields together with those declared in its superclasses.
            Field[] originalFields = ReflectUtil.getFields(clazz);
            if (ArrayUtil.isEmpty(originalFields)) {
                fields = Collections.emptyMap();
                fieldNames = Collections.emptyMap();
                return;
            }

            // Descriptors are matched to fields by name later; when two descriptors share a name
            // the merge keeps the first.
            Map<String, PropertyDescriptor> propertyDescriptorMap = Arrays.stream(org.springframework.beans.BeanUtils.getPropertyDescriptors(clazz))
                    .collect(Collectors.toMap(FeatureDescriptor::getName, Function.identity(), (t1, t2) -> t1));
            fields = new HashMap<>(originalFields.length);
            fieldNames = new HashMap<>(originalFields.length);
            for (Field field : originalFields) {
                // Static fields are left out of both maps, so every lookup treats them as absent.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // The first field seen with a name is kept and any later one is absent from both
                // maps; which field of a parent/child pair wins therefore follows the order
                // ReflectUtil.getFields returns them.
                if (fieldNames.containsKey(field.getName())) {
                    continue;
                }

                // clazz is the analysed class, passed so the wrapper can tell its own fields from
                // inherited ones.
                FieldWrapper fieldWrapper = new FieldWrapper(clazz, field, propertyDescriptorMap);
                fields.put(field, fieldWrapper);
                fieldNames.put(field.getName(), fieldWrapper);
            }
        }
    }

    /**
     * Cached metadata of one field as seen from one analysed class; inherit is relative to that
     * class, so the same Field can be inherited in one wrapper and not in another.
     */
    static class FieldWrapper {
        private final Field field;
        private boolean inherit;
        private Method readMethod;
        private Method writeMethod;
        private Map<Class<? extends Annotation>, List<Annotation>> annotations;

        FieldWrapper(Class<?> clazz, Field field, Map<String, PropertyDescriptor> propertyDescriptorMap) {
            Assert.notNull(field, "属性为空");
            this.field = field;
            analyze(clazz, propertyDescriptorMap);
        }

        private void analyze(Class<?> clazz, Map<String, PropertyDescriptor> propertyDescriptorMap) {
            // True when the field is declared in a superclass of the analysed class.
            this.inherit = field.getDeclaringClass() != clazz;
            PropertyDescriptor propertyDescriptor = propertyDescriptorMap.get(field.getName());
            // A field with no JavaBeans property of the same name keeps null read and write
            // methods.
            if (propertyDescriptor != null) {
                this.readMethod = propertyDescriptor.getReadMethod();
                this.writeMethod = propertyDescriptor.getWriteMethod();
            }

            Annotation[] annotationsOriginal = field.getAnnotations();
            // No annotations gives a shared empty map rather than an allocated one.
            if (ArrayUtil.isEmpty(annotationsOriginal)) {
                annotations = Collections.emptyMap();
            } else {
                annotations = new HashMap<>(annotationsOriginal.length);
                for (Annotation annotation : annotationsOriginal) {
                    // Groups annotations by their annotation type, keeping the order
                    // Field.getAnnotations reported them within each list.
                    annotations.computeIfAbsent(annotation.annotationType(), t -> new ArrayList<>(4))
                            .add(annotation);
                }
            }
        }

        public CustomField toCustomField() {
            return new CustomField(this);
        }
    }

    /**
     * Snapshot of a FieldWrapper handed to callers; Field and Method objects are shared, while
     * annotation lists are per instance.
     */
    public static class CustomField {
        private final Field field;
        private final Method readMethod;
        private final Method writeMethod;
        private final Map<Class<? extends Annotation>, List<Annotation>> annotations;

        /**
         * Leaves every member null; getName, toString and the annotation getters dereference field
         * or annotations, so they need an instance built from a FieldWrapper.
         */
        private CustomField() {
            this.field = null;
            this.readMethod = null;
            this.writeMethod = null;
            this.annotations = null;
        }

        private CustomField(FieldWrapper fieldWrapper) {
            this.field = fieldWrapper.field;
            this.readMethod = fieldWrapper.readMethod;
            this.writeMethod = fieldWrapper.writeMethod;
            // Copying the lists keeps changes a caller makes to this instance's lists out of the
            // cached FieldWrapper.
            this.annotations = cloneAnnotations(fieldWrapper.annotations);
        }

        private Map<Class<? extends Annotation>, List<Annotation>> cloneAnnotations(Map<Class<? extends Annotation>, List<Annotation>> source) {
            // An empty source yields an immutable empty map; otherwise a new HashMap with a new
            // list per annotation type.
            if (source.isEmpty()) {
                return Collections.emptyMap();
            }

            HashMap<Class<? extends Annotation>, List<Annotation>> target = new HashMap<>();
            for (Map.Entry<Class<? extends Annotation>, List<Annotation>> entry : source.entrySet()) {
                target.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }

            return target;
        }

        public Field getField() {
            return field;
        }

        public Method getReadMethod() {
            return readMethod;
        }

        public Method getWriteMethod() {
            return writeMethod;
        }

        /**
         * Returns this instance's own copy, which can be modified when it is not empty.
         */
        public Map<Class<? extends Annotation>, List<Annotation>> getAnnotations() {
            return annotations;
        }

        public String getName() {
            return this.field.getName();
        }

        public <T extends Annotation> T getAnnotation(@NotNull Class<T> annotationType) {
            List<T> annotations = getAnnotations(annotationType);
            return annotations.isEmpty() ? null : annotations.get(0);
        }

        public <T extends Annotation> List<T> getAnnotations(@NotNull Class<T> annotationType) {
            // The unchecked cast holds because each list only contains annotations whose type is
            // its key; an absent type gives an immutable empty list.
            return (List<T>) (List) annotations.getOrDefault(annotationType, Collections.emptyList());
        }

        @Override
        public String toString() {
            // Uses the declaring class, not the analysed one, so an inherited field prints as its
            // superclass name followed by the field name.
            return field.getDeclaringClass().getName() + "." + field.getName();
        }

    }
}
