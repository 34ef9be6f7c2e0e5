/*
 * Builds parent-child trees from a flat list by matching each element's parent id against the
 * other elements' ids, using getters the caller supplies. The constructor runs the whole analysis
 * once, and getRoots and getChildrenMapping only return the stored results. Without a setChildren
 * consumer, each element is wrapped in a TreeData node whose children list is shared with the
 * id-to-children map. With a consumer, the caller's own objects are linked to those shared lists
 * instead. An optional comparator orders the roots and every child list.
 */
package com.dradanex.cloudt.context.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 树对象转换工具类
 *
 * @param <T>
 */
public class TreeDataUtil<T> {

    /**
     * 自定义消费，为节点设置子节点
     */
    private final BiConsumer<T, List<T>> setChildren;
    /**
     * 获取节点id
     */
    private final Function<T, Object> getId;
    /**
     * 获取节点父id
     */
    private final Function<T, Object> getParentId;
    /**
     * 节点集合
     */
    private final List<T> dataOriginal;
    /**
     * 节点对比器
     */
    private Comparator<T> comparator;

    /**
     * 构造方法
     *
     * @param data        带转换数据集合
     * @param getId       id获取方法
     * @param getParentId 父id获取方法
     */
    public TreeDataUtil(List<T> data, Function<T, Object> getId, Function<T, Object> getParentId) {
        this(data, getId, getParentId, null, null);
    }


    /**
     * 构造方法
     *
     * @param data        带转换数据集合
     * @param getId       id获取方法
     * @param getParentId 父id获取方法
     * @param setChildren 自定义消费，为节点设置子节点
     */
    public TreeDataUtil(List<T> data, Function<T, Object> getId, Function<T, Object> getParentId, BiConsumer<T, List<T>> setChildren) {
        this(data, getId, getParentId, setChildren, null);
    }

    /**
     * 构造方法
     *
     * @param data        带转换数据集合
     * @param getId       id获取方法
     * @param getParentId 父id获取方法
     * @param setChildren 自定义消费，为节点设置子节点（主要用于其他设置树形关系方法。注意：自定义消费自己，需要初始化子节点集合）
     * @param comparator  节点对比器
     */
    public TreeDataUtil(List<T> data, Function<T, Object> getId, Function<T, Object> getParentId, BiConsumer<T, List<T>> setChildren, Comparator<T> comparator) {
        this.dataOriginal = data;
        this.getId = getId;
        this.getParentId = getParentId;
        this.setChildren = setChildren;
        this.comparator = comparator;
        analyze();
    }

    /**
     * 获取所有根节点
     *
     * @return 根节点集合
     */
    public List<?> getRoots() {
        // The element type depends on the mode: TreeData<T> when no setChildren was given, T
        // otherwise.
        return this.isDefResult ? resultDef : resultCustom;
    }

    /**
     * 获取id与子节点的映射
     *
     * @return id与子节点的映射
     */
    public Map<Object, ?> getChildrenMapping() {
        // Keys are every non-empty id and parent id seen, including parent ids that match no
        // element; each value lists that key's children.
        return this.isDefResult ? childrenMappingDef : childrenMappingCustom;
    }

    /**
     * 对数据进行解析
     *
     * @return 当前对象
     */
    private TreeDataUtil<T> analyze() {
        // For null or empty data, isDefResult stays false, so getRoots returns the empty custom
        // list and getChildrenMapping returns null.
        if (CollectionUtils.isEmpty(dataOriginal)) {
            return this;
        }
        this.isDefResult = setChildren == null;
        if (this.isDefResult) {
            analyzeForDef();
        } else {
            analyzeForCustom();
        }
        return this;
    }

    /**
     * 默认解析方法
     */
    private void analyzeForDef() {
        // Sized so the set and map hold one entry per element without rehashing at the default
        // 0.75 load factor; 10 elements give ceil(13.33) = 14.
        int originalSize = (int) Math.ceil(dataOriginal.size() / 0.75);
        Set<Object> allIds = new HashSet<>(originalSize);
        this.childrenMappingDef = new HashMap<>(originalSize);
        List<TreeData<T>> resultTemp = new ArrayList<>();

        TreeData<T> tempData;
        Object tempId, tempPId;
        for (T t : dataOriginal) {
            tempId = getId.apply(t);
            tempPId = getParentId.apply(t);

            // An element with an empty id (null, empty string, empty collection and the like, as
            // ObjectUtils judges) gets a private empty list and so can never gain children.
            if (ObjectUtils.isEmpty(tempId)) {
                tempData = new TreeData<>(tempId, tempPId, t, new ArrayList<>(0));
            } else {
                // computeIfAbsent returns any list a child already created under this id, so
                // children listed before their parent still attach; elements with a duplicate id
                // share one children list.
                tempData = new TreeData<>(tempId, tempPId, t, childrenMappingDef.computeIfAbsent(tempId, k -> new ArrayList<>(16)));
                allIds.add(tempId);
            }

            resultTemp.add(tempData);
            if (!ObjectUtils.isEmpty(tempPId)) {
                // A parent id that matches no element still gets a map entry, but its children
                // become roots below.
                childrenMappingDef.computeIfAbsent(tempPId, k -> new ArrayList<>(16)).add(tempData);
            }
        }

        // If no element has a non-empty id, there are no roots at all, even though elements exist.
        if (CollectionUtils.isEmpty(allIds)) {
            resultDef = new ArrayList<>(0);
            return;
        }
        this.resultDef = new ArrayList<>(originalSize);
        for (TreeData<T> d : resultTemp) {
            tempPId = getParentId.apply(d.getData());
            // An element is a root when its parent id is empty or names no element. With ids 1, 2,
            // 3 and parent ids null, 1, 9, the roots are 1 and 3, and node 1 holds 2.
            if (!ObjectUtils.isEmpty(tempPId) && allIds.contains(tempPId)) {
                continue;
            }
            resultDef.add(d);
        }
        if (comparator != null) {
            // Sorting the map values also sorts each node's children, since they are the same list
            // objects.
            childrenMappingDef.values().forEach(t -> t.sort((o1, o2) -> comparator.compare(o1.getData(), o2.getData())));
            resultDef.sort((o1, o2) -> comparator.compare(o1.getData(), o2.getData()));
        }
    }

    /**
     * 自定义解析方法
     */
    private void analyzeForCustom() {
        int originalSize = (int) Math.ceil(dataOriginal.size() / 0.75);
        Set<Object> allIds = new HashSet<>(originalSize);
        this.childrenMappingCustom = new HashMap<>(originalSize);

        Object tempId, tempPId;
        for (T t : dataOriginal) {
            tempId = getId.apply(t);
            tempPId = getParentId.apply(t);

            if (ObjectUtils.isEmpty(tempId)) {
                setChildren.accept(t, new ArrayList<>(0));
            } else {
                // The consumer receives the list before later elements are added to it, so it must
                // keep the reference; a copy taken at this point would miss children that appear
                // later in data.
                setChildren.accept(t, childrenMappingCustom.computeIfAbsent(tempId, k -> new ArrayList<>(0)));
                allIds.add(tempId);
            }
            if (!ObjectUtils.isEmpty(tempPId)) {
                childrenMappingCustom.computeIfAbsent(tempPId, k -> new ArrayList<>(16)).add(t);
            }
        }

        if (CollectionUtils.isEmpty(allIds)) {
            resultCustom = new ArrayList<>(0);
            return;
        }
        this.resultCustom = new ArrayList<>(originalSize);
        for (T d : dataOriginal) {
            tempPId = getParentId.apply(d);
            if (!ObjectUtils.isEmpty(tempPId) && allIds.contains(tempPId)) {
                continue;
            }
            resultCustom.add(d);
        }

        if (comparator != null) {
            childrenMappingCustom.values().forEach(t -> t.sort(comparator));
            resultCustom.sort(comparator);
        }
    }


    /**
     * def  方式，使用此自定义类转化为树
     *
     * @param <T>
     */
    protected static class TreeData<T> {
        private Object id;

        private Object pId;

        private T data;

        /**
         * In default mode this is the same list stored in childrenMappingDef under id, so it is
         * filled and sorted through the map.
         */
        private List<TreeData<T>> children;

        public TreeData(Object id, Object pId, T data, List<TreeData<T>> children) {
            this.id = id;
            this.pId = pId;
            this.data = data;
            this.children = children;
        }

        public TreeData() {
        }

        public Object getId() {
            return id;
        }

        public void setId(Object id) {
            this.id = id;
        }

        public Object getpId() {
            return pId;
        }

        public void setpId(Object pId) {
            this.pId = pId;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        public List<TreeData<T>> getChildren() {
            return children;
        }

        public void setChildren(List<TreeData<T>> children) {
            this.children = children;
        }
    }

    /**
     * 存放所有父节点下所有子节点的映射关系
     */
    Map<Object, List<T>> childrenMappingCustom = null;
    Map<Object, List<TreeData<T>>> childrenMappingDef = null;

    // 存放所有根节点
    private List<T> resultCustom = new ArrayList<>();
    /**
     * Field initializers run before the constructor body, so these lists exist even when analyze
     * returns early.
     */
    private List<TreeData<T>> resultDef = new ArrayList<>();

    /**
     * 是否为默认实现， true 为默认 TreeData实现
     */
    private boolean isDefResult;
}
