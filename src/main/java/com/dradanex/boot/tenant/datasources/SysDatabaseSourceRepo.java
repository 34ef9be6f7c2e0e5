package com.dradanex.boot.tenant.datasources;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;

/**
 * <p>
 * 数据源表(SysDatabaseSource)表数据库数据访问层
 * </p>
 */
public interface SysDatabaseSourceRepo extends JpaRepository<SysDatabaseSourceDO, Long>, QuerydslPredicateExecutor<SysDatabaseSourceDO> {

}
