package com.dradanex.boot.excel.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.read.listener.ReadListener;
import com.dradanex.boot.excel.common.param.ImportDataModel;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * 数据读取者<br>
 * 优先用属性定义的名称绑定属性<br>
 * 然后用表头行的内容绑定属性<br>
 * 属性值为区分大小写<br>
 * 当配置了动态映射时，则将按索引映射进行数据转换<br>
 * 属性名中的点号视为嵌套对象<br>
 *
 */
public class DataReadListener implements ReadListener<Map<Integer, Object>> {

    private static final ObjectMapper objectMapper = ObjectMapperFactory.instance();
    /**
     * 属性所在表头行的索引<br>
     * 从1开始
     */
    private Integer attributeRowIndex;
    /**
     * 动态映射属性<br>
     * 按列索引顺序排列的属性名<br>
     * 索引从0开始，即第一个属性索引为0
     */
    private List<String> attributeList;
    private Class<?> dataType;
    /**
     * 读取缓冲数据条数<br>
     * 当要读取的文件数据量较大时进行分步消费<br>
     * 小于等于0为不分步
     */
    private Integer dataSize = 10000;
    private Consumer<ImportDataModel> dataConsumer;
    private Predicate<AnalysisContext> predicateReadRow = t -> true;
    /**
     * 映射表
     */
    private Map<Integer, String> attributeMap;
    private Integer dataIndex;
    private List<Object> dataList;
    /**
     * 是否读取完成
     */
    private boolean finish = false;
    private Integer headIndex;

    public DataReadListener() {
        init();
    }

    public DataReadListener(Integer attributeRowIndex) {
        this.attributeRowIndex = attributeRowIndex;
        init();
    }

    public DataReadListener(List<String> attributeList) {
        this.attributeList = attributeList;
        init();
    }

    private void init() {
        generateAttributeMap();
        dataList = new ArrayList<>(dataSize == null ? 256 : dataSize);
        dataIndex = 1;
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        throw exception;
    }

    /**
     * 生成属性映射表<br>
     */
    private void generateAttributeMap() {
        if (CollUtil.isNotEmpty(attributeList)) {
            //使用定义的属性名
            attributeMap = new HashMap<>(attributeList.size());
            int attrIndex = 0;
            for (String attr : attributeList) {
                attributeMap.put(attrIndex++, attr);
            }
        } else if (attributeRowIndex != null && attributeRowIndex < 1) {
            //通过读取表头属性
            throw new BusinessException("\u8bf7\u8bbe\u7f6e\u6709\u6548\u7684\u5c5e\u6027\u53c2\u6570");
        }
        headIndex = 1;
    }

    @Override
    public void invokeHead(Map<Integer, CellData> headMap, AnalysisContext context) {
        if (!predicateReadRow.test(context)) {
            return;
        }
        if (attributeMap == null && attributeRowIndex != null && attributeRowIndex.intValue() == headIndex && MapUtil.isNotEmpty(headMap)) {
            attributeMap = new HashMap<>(headMap.size());
            headMap.forEach((k, v) -> attributeMap.put(k, v.getStringValue()));
        }

        headIndex++;
    }

    @Override
    public void invoke(Map<Integer, Object> data, AnalysisContext context) {
        if (!predicateReadRow.test(context)) {
            return;
        }

        Map<Object, Object> dataConvert = new HashMap<>(data.size());
        data.forEach((k, v) -> {
            if (v == null || "".equals(v.toString().trim())) {
                return;
            }

            Object attr = attributeMap == null ? k : attributeMap.get(k);
            if (attr == null) {
                return;
            }
            dataConvert.put(attr, v);
        });

        if (dataConvert.isEmpty()) {
            return;
        }

        if (dataType != null && attributeMap != null) {
            //转换属性为bean对象
            Map<String, Object> normalizedData = this.normalizeData(dataConvert);
            try {
                dataList.add(objectMapper.convertValue(normalizedData, dataType));
            } catch (IllegalArgumentException e) {
                throw new BusinessException("\u8f6c\u6362\u6570\u636e\u81f3bean\u5931\u8d25", e);
            }
        } else {
            //将属性作为数据内容
            dataList.add(dataConvert);
        }

        if (dataConsumer != null && dataSize != null && dataSize.intValue() == dataIndex) {
            dataConsumer.accept(new ImportDataModel(false, dataList));
            //重新生成数据集
            dataList.clear();
            //重置数据索引
            dataIndex = 0;
        }

        dataIndex++;
    }

    /**
     * 标准化数据<br>
     * 处理点号作为嵌套对象符号
     *
     * @param source 源数据
     * @return 返回置换后的数据
     */
    private Map<String, Object> normalizeData(Map<Object, Object> source) {
        Map<String, Object> target = new HashMap<>(source.size());

        String key = null;
        String extensionKey = null;
        int dotIndex;
        Object extension = null;
        for (Map.Entry<Object, Object> d : source.entrySet()) {
            key = d.getKey().toString();
            if ((dotIndex = key.indexOf(".")) > 0) {
                extensionKey = key.substring(0, dotIndex);
                extension = target.computeIfAbsent(extensionKey, k -> new HashMap<>(16));
                //已有非Map值时按普通属性处理
                if (extension instanceof Map) {
                    ((Map) extension).put(key.substring(dotIndex + 1), d.getValue());
                    continue;
                }
            }
            target.put(key, d.getValue());
        }
        return target;
    }

    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
        //do nothing
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        if (dataConsumer != null) {
            dataConsumer.accept(new ImportDataModel(true, dataList));
        }
        this.finish = true;
    }

    @Override
    public boolean hasNext(AnalysisContext context) {
        return true;
    }

    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }

    public void setDataConsumer(Consumer<ImportDataModel> dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    public void setPredicateReadRow(Predicate<AnalysisContext> predicateReadRow) {
        this.predicateReadRow = predicateReadRow;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    /**
     * 读取是否完成
     *
     * @return 完成返回true
     */
    public boolean isFinish() {
        return finish;
    }
}
