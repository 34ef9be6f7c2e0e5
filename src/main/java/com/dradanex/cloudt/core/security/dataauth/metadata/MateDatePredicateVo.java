/*
 * Holds a QueryDSL predicate together with a list of business data constraint objects. Lombok
 * generates the accessors, equals, hashCode, toString and a builder used to construct it.
 */
package com.dradanex.cloudt.core.security.dataauth.metadata;

import com.dradanex.cloudt.system.vo.SysBizDataConstraintVO;
import com.querydsl.core.types.Predicate;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
@Builder
public class MateDatePredicateVo implements Serializable {
    private static final long serialVersionUID = 9026111218058372650L;

    private Predicate jpaPredicate;

    private List<SysBizDataConstraintVO> sysBizDataConstraintVOS;


}
