/*
 * Carries an import template's settings between layers and fills in its title and field-name rows
 * from the raw attributes grid when those lists are not set directly. Lombok generates the other
 * accessors; the two getters below replace the generated ones.
 */
package com.dradanex.cloudt.system.dto;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 功能描述：导入模板传输DTO
 *
 */
@Data
public class SysTmplDTO implements Serializable {

	private static final long serialVersionUID = 3883760492384773258L;

	/**模板ID**/
	private Long id;
	/**模板名称**/
	private String name;
	/**模板编码**/
	private String code;
	/**模板文件编码**/
	private String fileCode;
	/**是否导出**/
	private Boolean export;
	/**标题行数**/
	private Integer headRow;
	/**字段类型行数**/
	private Integer fieldTypeRow;
	/**是否启用**/
	private Boolean enabled;
	/**数据条数限制**/
	private Integer dataLimitPer;
    /**异步导入阈值条数**/
    private Integer asyncThreshold;
	/**并发数**/
	private Integer concurrentLimit;
	/**模板字段信息**/
	private List<List<String>> attributes;
	/**
	 * 操作类型
	 */
	private List<String> attributeTitles;
	/**
	 * 字段信息
	 */
	private List<String> attributeFields;

	/**
	 * 导出页签限制
	 */
	private Integer exportSheetLimit;

	/**
	 * 导出限制策略
	 */
	private String exportSheetStrategy;

	/**
	 * 需要导出的页签NO列表
	 */
	private List<Integer> sheetNoList;
	/**
	 * 获取操作类型字段描述行
	 * @return 字段行
	 */
	public List<String> getAttributeTitles(){
		// A non-empty explicit list wins; otherwise the first row of attributes is used, and with
		// neither the explicit value (possibly null) is returned.
		if (CollUtil.isEmpty(attributeTitles) && attributes != null && !attributes.isEmpty()) {
			return attributes.get(0);
		}else{
			return attributeTitles;
		}
	}

	/**
	 * 获取字段英文名称
	 * @return 字段行
	 */
	public List<String> getAttributeFields(){
		// fieldTypeRow is 1-based and defaults to 2, so the second attributes row holds field
		// names.
		Integer rowIndex = ObjectUtil.defaultIfNull(fieldTypeRow,2);
		// The size check guards the lookup: fieldTypeRow 3 with two rows falls back to
		// attributeFields.
		if (CollUtil.isEmpty(attributeFields) && attributes != null && attributes.size() >= rowIndex) {
			return attributes.get(rowIndex-1);	// attributes中下标为0的元素，为标题的 表头
		}else{
			return attributeFields;
		}
	}

}
