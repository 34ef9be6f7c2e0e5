/*
 * Pairs a built QueryDSL predicate with the data-permission constraint records it came from;
 * Lombok supplies accessors, a builder, and an all-args constructor visible only inside this
 * package.
 */
package com.dradanex.boot.datasecurity.dataauth.metadata;

import com.dradanex.cloudt.system.vo.SysBizDataConstraintVO;
import com.querydsl.core.types.Predicate;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 数据权限处理jpa公有类
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
class MateDatePredicateVo implements Serializable {
    private static final long serialVersionUID = 9026111218058372650L;
    /**
     * jpa表达式
     */
    private Predicate jpaPredicate;
    /**
     * 数据权限列表
     */
    private List<SysBizDataConstraintVO> sysBizDataConstraintVOS;
}
