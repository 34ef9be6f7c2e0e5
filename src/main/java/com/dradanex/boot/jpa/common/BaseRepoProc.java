/*
 * Provides a generic repository base for one entity type, built on Querydsl queries over the
 * injected JPAQueryFactory and EntityManager, with Blaze-Persistence used for counting and paging.
 * Subclasses pass their Querydsl root in the constructor; every query, bulk update and delete then
 * targets that root, and the id and deleteFlag columns are reached by name through getIdPath and
 * getDeleteFlagPath. Writes go through persist or merge (with periodic flush and clear for
 * collections) or through a separate Hibernate stateless session. Reads, value lookups, existence
 * checks and counts all funnel into a few predicate-based methods, fed by fieldEq and fieldIn or
 * by the nested PredicateBuilder. The four collaborators are set by Spring setter injection, so no
 * method works until injection has run.
 */
package com.dradanex.boot.jpa.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;

import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.PagedList;
import com.blazebit.persistence.querydsl.BlazeJPAQuery;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.jpa.CloudtJpaProperties;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.provider.IdFactory;
import com.dradanex.cloudt.common.base.PagingVO;
import com.dradanex.cloudt.context.util.CollectionUtil;
import com.querydsl.core.JoinExpression;
import com.querydsl.core.JoinType;
import com.querydsl.core.QueryMetadata;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.ComparableExpression;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.TemporalExpression;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.internal.SessionImpl;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * repository处理类，提供通用处理
 *
 * @param <T> 实体类型
 */
@SuppressWarnings("DuplicatedCode")
public abstract class BaseRepoProc<T extends Serializable> {
    /**
     * Logger obtained from the project's JPA repository logger category; used here only for
     * batch-save progress and the unsupported includeDeleted warning.
     */
    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(BaseRepoProc.class);

    /**
     * Entry point for every Querydsl select, update and delete in this class; set by
     * setJpaQueryFactory and null until Spring injects it.
     */
    protected JPAQueryFactory jpaQueryFactory;
    /**
     * Used for persist, merge, flush and clear, for unwrapping the Hibernate session, and as the
     * persistence context for every BlazeJPAQuery built for counting and paging.
     */
    protected EntityManager entityManager;
    /**
     * Needed only by the BlazeJPAQuery instances created in count(JPAQuery) and the queryByPage
     * variants.
     */
    protected CriteriaBuilderFactory criteriaBuilderFactory;
    /**
     * Supplies the clear-cache threshold that the collection save compares against its running
     * record counter.
     */
    protected CloudtJpaProperties cloudtJpaProperties;
    // 查询实体
    private final EntityPathBase<T> qModel;
    // 路径构建器
    private PathBuilder<?> pathBuilder;

    /**
     * The root given here is fixed for the life of the object and is the FROM target of every
     * query; the id and deleteFlag paths are derived from it, so the entity must have properties
     * with exactly those names.
     */
    protected BaseRepoProc(@NotNull EntityPathBase<T> qModel) {
        this.qModel = qModel;
    }

    /**
     * 生成ID
     *
     * @return ID
     */
    public long generateId() {
        // Delegates straight to IdFactory; save does not call this, so an id is only present on an
        // entity if the caller assigns one.
        return IdFactory.generateLong();
    }

    /**
     * 保存
     *
     * @param data 要保存的实体类
     * @return 已保存对象
     */
    @Transactional(rollbackFor = Exception.class)
    public T save(@NotNull T data) {
        // A null id selects persist, which makes the passed instance managed and returns it; any
        // non-null id goes to merge, whose result is a managed instance that, by JPA rules, may
        // differ from the argument, so callers must use the returned object.
        if (getId(data) == null) {
            entityManager.persist(data);
            return data;
        } else {
            return entityManager.merge(data);
        }
    }

    /**
     * 保存后立即刷新一级缓存
     *
     * @param data 要保存的实体类
     * @return 已保存对象
     */
    @Transactional(rollbackFor = Exception.class)
    public T saveAndFlush(@NotNull T data) {
        // The inner save is a self-call, so it runs inside this method's transaction rather than
        // through a separate proxy boundary.
        T res = save(data);
        // Flushing pushes the pending insert or update to the database now, so constraint errors
        // surface here instead of at commit.
        entityManager.flush();
        return res;
    }

    /**
     * 批量保存
     *
     * @param dataList 要保存的实体类列表
     * @return 已保存列表对象信息
     */
    @Transactional(rollbackFor = Exception.class)
    public List<T> save(@NotEmpty Collection<T> dataList) {
        // The result list keeps input order and holds what each single save returned, so merged
        // records appear as their managed copies.
        List<T> recordList = new ArrayList<>(dataList.size());
        // Reads Hibernate's configured JDBC batch size; with 1 or less the counter never advances,
        // so no flush happens inside the loop.
        int batchSize = obtainBatchSize();
        int index = 0;
        for (T data : dataList) {
            recordList.add(save(data));
            if (batchSize > 1) {
                index += 1;
                // Flushes every batchSize records; for example with a batch size of 20, flushes
                // happen after records 20, 40, 60 and so on.
                if (index % batchSize == 0) {
                    logger.info("save batch:{}/{}", index, batchSize);
                    entityManager.flush();

                    // Clearing only starts once the counter reaches the configured clear size;
                    // with batch 20 and clear size 100 the first clear happens at record 100 and
                    // then at every later flush. Entities already placed in recordList become
                    // detached after a clear.
                    if (index >= cloudtJpaProperties.getClearCacheSize()) {
                        entityManager.clear();
                    }
                }
            }
        }

        // A final flush writes the remainder that did not fill a whole batch, such as the last 5
        // of 45 records with a batch size of 20.
        entityManager.flush();
        // Uses the same threshold as the loop; when the counter stayed at 0 because batching is
        // off, this clears only if the configured clear size is 0 or less.
        if (index >= cloudtJpaProperties.getClearCacheSize()) {
            entityManager.clear();
        }

        return recordList;
    }

    /**
     * 保存，无缓存
     *
     * @param dataList 要保存的实体类列表
     * @return 已保存列表对象信息
     */
    @Transactional(rollbackFor = Exception.class)
    public List<T> saveStatelessSession(@NotEmpty Collection<T> dataList) {
        // Opens a new stateless session from the same session factory, separate from the
        // EntityManager's session: it has no first-level cache, so nothing accumulates in memory
        // and nothing done here is seen by the caller's persistence context.
        StatelessSession session = entityManager.unwrap(Session.class).getSessionFactory().openStatelessSession();
        // Sets the JDBC batch size for this stateless session only, independent of the global
        // setting read by obtainBatchSize.
        session.setJdbcBatchSize(1000);
        // This transaction belongs to the stateless session and is committed or rolled back here,
        // not by the surrounding Spring transaction.
        Transaction tx = session.beginTransaction();
        try {
            int i = 0;
            for (T t : dataList) {
                // Null id means insert, any other id means a direct update statement; a stateless
                // update does not check that the row exists first.
                if (getId(t) == null) {
                    session.insert(t);
                    setId(t, getId(t));
                } else {
                    session.update(t);
                }
            }
            tx.commit();
        } catch (Exception e) {
            // Any failure rolls back every insert and update made in this session, then rethrows
            // the original exception so the Spring transaction also sees it.
            tx.rollback();
            throw e;
        } finally {
            // The session is closed in every path, commit or failure, so its connection is
            // released.
            session.close();
        }

        // Returns a new list holding the same instances that were passed in, in input order.
        return new ArrayList<>(dataList);
    }

    /**
     * 删除所有
     *
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long delete() {
        // JPQL bulk delete with no where clause removes every row of the entity table; like every
        // bulk statement here it bypasses the persistence context, so already managed entities are
        // not updated or removed from memory.
        return jpaQueryFactory.delete(qModel).execute();
    }

    /**
     * 根据ID进行物理删除
     *
     * @param id ID
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long delete(long id) {
        // Physical delete by primary key; returns 0 when no row has the id.
        return delete(getIdPath().eq(id));
    }

    /**
     * 根据ID列表删除，物理删除
     *
     * @param ids ID列表
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long delete(@NotEmpty Collection<Long> ids) {
        // The id list becomes an IN clause; the returned count reflects only ids that matched
        // rows.
        return delete(getIdPath().in(ids));
    }

    /**
     * 根据 {@link Predicate} 条件进行物理删除
     *
     * @param predicate 条件
     * @return 成功条数
     */
    protected long delete(Predicate predicate) {
        // Shared by every physical delete variant; it carries no @Transactional, so callers must
        // already be in a transaction for the bulk execute to run.
        return jpaQueryFactory.delete(qModel)
                .where(predicate)
                .execute();
    }

    /**
     * 根据字段值进行物理删除
     *
     * @param path  字段路径
     * @param value 字段值
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 成功条数
     */
    protected <P, Q extends Path<P>> long deleteByValue(@NotNull Q path, P value) {
        // A null value turns into an IS NULL condition through fieldEq, so this deletes rows where
        // the field is null.
        return delete(fieldEq(path, value));
    }

    /**
     * 根据字段值列表进行物理删除
     *
     * @param path   字段路径
     * @param values 字段值列表
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 成功条数
     */
    protected <P, Q extends Path<P>> long deleteByValue(@NotNull Q path, @NotEmpty Collection<P> values) {
        // The path must be a Querydsl SimpleExpression or fieldIn's cast fails.
        return delete(fieldIn(path, values));
    }

    /**
     * 进行逻辑删除
     *
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long updateDeleteFlag() {
        // Marks every row as deleted by setting deleteFlag to 1, without any where clause.
        return jpaQueryFactory.update(qModel)
                .set(getDeleteFlagPath(), 1)
                .execute();
    }

    /**
     * 根据ID进行逻辑删除
     *
     * @param id ID
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long updateDeleteFlag(long id) {
        // Soft delete of one id using the default flag value 1.
        return updateDeleteFlag(getIdPath().eq(id));
    }

    /**
     * 根据指定条件进行逻辑删除
     *
     * @param predicate 条件
     * @return 成功条数
     */
    protected long updateDeleteFlag(Predicate predicate) {
        // Routes to the two-argument form with value 1, which marks rows as deleted.
        return updateDeleteFlag(predicate, 1);
    }

    /**
     * 根据指定条件进行逻辑删除，并指定删除标志值
     *
     * @param predicate 条件
     * @param value     逻辑删除值
     * @return 成功条数
     */
    protected long updateDeleteFlag(Predicate predicate, int value) {
        // Central soft-delete update; removeDeleteFlag calls it with 0 to undo a deletion, so the
        // same statement both sets and clears the flag.
        return jpaQueryFactory.update(qModel)
                .set(getDeleteFlagPath(), value)
                .where(predicate)
                .execute();
    }

    /**
     * 根据ID进行逻辑删除，并指定值
     *
     * @param id    ID
     * @param value 删除值
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long updateDeleteFlag(long id, int value) {
        // Lets callers write a flag value other than 1 for a single id.
        return updateDeleteFlag(getIdPath().eq(id), value);
    }

    /**
     * 根据ID列表进行逻辑删除
     *
     * @param ids ID列表
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long updateDeleteFlag(@NotEmpty Collection<Long> ids) {
        // Soft delete for all listed ids with value 1.
        return updateDeleteFlag(getIdPath().in(ids));
    }

    /**
     * 根据ID列表进行逻辑删除，并指定相应值
     *
     * @param ids   ID列表
     * @param value 删除值
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long updateDeleteFlag(@NotEmpty Collection<Long> ids, int value) {
        // Soft delete for all listed ids with the given flag value.
        return updateDeleteFlag(getIdPath().in(ids), value);
    }

    /**
     * 根据条件进行逻辑删除
     *
     * @param predicate 条件
     * @return 成功条数
     */
    protected long updateDeleteFlagByValue(Predicate predicate) {
        // Builds the same update as updateDeleteFlag(predicate) directly rather than delegating,
        // with the flag fixed at 1.
        return jpaQueryFactory.update(qModel)
                .set(getDeleteFlagPath(), 1)
                .where(predicate)
                .execute();
    }

    /**
     * 根据字段值进行逻辑删除
     *
     * @param path  字段路径
     * @param value 字段值
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 成功条数
     */
    protected <P, Q extends Path<P>> long updateDeleteFlagByValue(@NotNull Q path, P value) {
        // A null value means rows whose field is null get flagged.
        return updateDeleteFlagByValue(fieldEq(path, value));
    }

    /**
     * 根据字段值列表进行逻辑删除
     *
     * @param path   字段路径
     * @param values 字段值列表
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 成功条数
     */
    protected <P, Q extends Path<P>> long updateDeleteFlagByValue(@NotNull Q path, @NotEmpty Collection<P> values) {
        // Flags every row whose field matches any value in the collection.
        return updateDeleteFlagByValue(fieldIn(path, values));
    }

    /**
     * 移除逻辑删除标识
     *
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long removeDeleteFlag() {
        // Restores every row by writing 0 to deleteFlag, the value that allForUnDeleted and
        // allIdForUnDeleted treat as not deleted.
        return jpaQueryFactory.update(qModel)
                .set(getDeleteFlagPath(), 0)
                .execute();
    }

    /**
     * 根据ID移除逻辑删除标识
     *
     * @param id ID
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long removeDeleteFlag(long id) {
        // Restores one id by writing 0.
        return removeDeleteFlag(getIdPath().eq(id));
    }

    /**
     * 根据ID列表移除逻辑删除标识
     *
     * @param ids ID列表
     * @return 成功条数
     */
    @Transactional(rollbackFor = Exception.class)
    public long removeDeleteFlag(@NotEmpty Collection<Long> ids) {
        // Restores all listed ids by writing 0.
        return removeDeleteFlag(getIdPath().in(ids));
    }

    /**
     * 根据条件移除逻辑删除标识
     *
     * @param predicate 条件
     * @return 成功条数
     */
    protected long removeDeleteFlag(Predicate predicate) {
        // Reuses the soft-delete update with value 0, so restoring and deleting share one code
        // path.
        return updateDeleteFlag(predicate, 0);
    }

    /**
     * 根据字段值移除逻辑删除标识
     *
     * @param path  字段路径
     * @param value 字段值
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 成功条数
     */
    protected <P, Q extends Path<P>> long removeDeleteFlagByValue(@NotNull Q path, P value) {
        // A null value restores rows whose field is null.
        return removeDeleteFlag(fieldEq(path, value));
    }

    /**
     * 根据字段值列表移除逻辑删除标识
     *
     * @param path   字段路径
     * @param values 字段值列表
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 成功条数
     */
    protected <P, Q extends Path<P>> long removeDeleteFlagByValue(@NotNull Q path, @NotEmpty Collection<P> values) {
        // Restores every row whose field matches any value in the collection.
        return removeDeleteFlag(fieldIn(path, values));
    }

    /**
     * 根据ID获取记录
     *
     * @param id ID
     * @return 记录
     */
    public T get(long id) {
        // Looks up by id without checking deleteFlag, so soft-deleted rows are also returned; null
        // when no row matches.
        return jpaQueryFactory.select(qModel)
                .from(qModel)
                .where(getIdPath().eq(id))
                .limit(1)
                .fetchOne();
    }

    /**
     * 根据ID，以指定类型获取记录
     *
     * @param qBean 指定类型
     * @param id    ID
     * @param <E>   返回实体类
     * @return 记录
     */
    public <E> E get(@NotNull QBean<E> qBean, long id) {
        // Projects the row into the QBean's type instead of loading the entity; like get(long) it
        // ignores the delete flag.
        return jpaQueryFactory.select(qBean)
                .from(qModel)
                .where(getIdPath().eq(id))
                .limit(1)
                .fetchOne();
    }

    /**
     * 根据ID获取可null结果
     *
     * @param id ID
     * @return 包装后的记录
     */
    public Optional<T> getOptional(long id) {
        // Wraps get(long), so an empty Optional means no row has the id.
        return Optional.ofNullable(get(id));
    }

    /**
     * 根据ID，以指定类型获取可null的结果
     *
     * @param qBean 指定类型
     * @param id    ID
     * @param <E>   返回实体类
     * @return 包装后的记录
     */
    public <E> Optional<E> getOptional(@NotNull QBean<E> qBean, long id) {
        // Wraps the projected lookup; empty when no row has the id.
        return Optional.ofNullable(get(qBean, id));
    }

    /**
     * 根据ID列表获取列表记录
     *
     * @param ids ID列表
     * @return 记录列表
     */
    public List<T> get(@NotEmpty Collection<Long> ids) {
        // Returns only rows that exist, in database order, so the result may be shorter than the
        // id list.
        return getList(getIdPath().in(ids));
    }

    /**
     * 根据ID列表，以指定类型获取列表记录
     *
     * @param qBean 指定类型
     * @param ids   ID列表
     * @param <E>   返回类型
     * @return 指定类型记录列表
     */
    public <E> List<E> get(@NotNull QBean<E> qBean, @NotEmpty Collection<Long> ids) {
        // Projected form of the id-list lookup; missing ids are simply absent.
        return getList(qBean, getIdPath().in(ids));
    }

    /**
     * 根据ID列表获取列表记录
     *
     * @param ids ID列表
     * @return 记录列表
     */
    public List<T> get(@NotEmpty Long[] ids) {
        // Array form of the id-list lookup, building the same IN clause.
        return getList(getIdPath().in(ids));
    }

    /**
     * 根据ID列表，以指定类型获取列表记录
     *
     * @param qBean 指定类型
     * @param ids   ID列表
     * @param <E>   返回类型
     * @return 指定类型记录列表
     */
    public <E> List<E> get(@NotNull QBean<E> qBean, @NotEmpty Long[] ids) {
        // Projected array form of the id-list lookup.
        return getList(qBean, getIdPath().in(ids));
    }

    /**
     * 根据字段值获取单笔记录（不排除已删除）
     *
     * @param path  字段路径
     * @param value 字段值
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 记录
     */
    protected <P, Q extends Path<P>> T getOneByValue(@NotNull Q path, P value) {
        // Returns null when nothing matches; if several rows match, limit 1 picks one with no
        // defined order.
        return getOneOptionalByValue(path, value).orElse(null);
    }

    /**
     * 根据字段值，以指定类型获取单笔记录（不排除已删除）
     *
     * @param qBean 指定类型
     * @param path  字段路径
     * @param value 字段值
     * @param <E>   返回类型
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 返回类型记录
     */
    protected <E, P, Q extends Path<P>> E getOneByValue(@NotNull QBean<E> qBean, @NotNull Q path, P value) {
        // Projected form; returns null when nothing matches.
        return getOneOptionalByValue(qBean, path, value).orElse(null);
    }

    /**
     * 根据条件获取单笔记录
     *
     * @param predicate 条件
     * @return 记录
     */
    protected T getOne(Predicate predicate) {
        // Unwraps getOneOptional to null when no row matches.
        return getOneOptional(predicate).orElse(null);
    }

    /**
     * 根据条件，以指定类型获取单笔记录
     *
     * @param qBean     指定类型
     * @param predicate 条件
     * @param <E>       返回类型
     * @return 返回类型记录
     */
    protected <E> E getOne(@NotNull QBean<E> qBean, Predicate predicate) {
        // Unwraps the projected getOneOptional to null when no row matches.
        return getOneOptional(qBean, predicate).orElse(null);
    }

    /**
     * 根据字段值获取可null的结果
     *
     * @param path  字段路径
     * @param value 字段值
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 记录
     */
    protected <P, Q extends Path<P>> Optional<T> getOneOptionalByValue(@NotNull Q path, P value) {
        // fieldEq maps a null value to IS NULL, so a null argument looks for rows whose field is
        // null.
        return getOneOptional(fieldEq(path, value));
    }

    /**
     * 根据字段值，以指定类型获取可null的单笔记录
     *
     * @param qBean 指定类型
     * @param path  字段路径
     * @param value 字段值
     * @param <E>   返回类型
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return 返回类型记录
     */
    protected <E, P, Q extends Path<P>> Optional<E> getOneOptionalByValue(@NotNull QBean<E> qBean, @NotNull Q path, P value) {
        // Projected form built on the same fieldEq condition.
        return getOneOptional(qBean, fieldEq(path, value));
    }

    /**
     * 根据条件获取可null的单笔记录
     *
     * @param predicate 条件
     * @return 包装后的记录
     */
    protected Optional<T> getOneOptional(Predicate predicate) {
        // limit 1 keeps fetchOne from failing when the predicate matches several rows; without
        // ordering, which row comes back is up to the database.
        return Optional.ofNullable(jpaQueryFactory.select(qModel)
                .from(qModel)
                .where(predicate)
                .limit(1)
                .fetchOne());
    }

    /**
     * 根据条件，以指定类型获取可null的单笔记录
     *
     * @param qBean     指定类型
     * @param predicate 条件
     * @return 包装后的记录
     */
    protected <E> Optional<E> getOneOptional(@NotNull QBean<E> qBean, Predicate predicate) {
        // Same single-row rule as the entity form, projected into the QBean's type.
        return Optional.ofNullable(jpaQueryFactory.select(qBean)
                .from(qModel)
                .where(predicate)
                .limit(1)
                .fetchOne());
    }

    /**
     * 根据条件获取记录列表
     *
     * @param predicate 条件
     * @param orders    排序列表
     * @return 记录列表
     */
    protected List<T> getList(Predicate predicate, OrderSpecifier<?>... orders) {
        // A null predicate applies no filter, which is how all() fetches the whole table; orders
        // may be empty, leaving row order to the database.
        return jpaQueryFactory.selectFrom(qModel)
                .where(predicate)
                .orderBy(orders)
                .fetch();
    }

    /**
     * 根据条件，以指定类型获取记录列表
     *
     * @param targetBean 指定类型
     * @param predicate  条件
     * @param orders     排序列表
     * @param <E>        指定类型
     * @return 记录列表
     */
    protected <E> List<E> getList(QBean<E> targetBean, Predicate predicate, OrderSpecifier<?>... orders) {
        // Projected list with the same null-predicate behaviour as the entity form.
        return jpaQueryFactory.select(targetBean)
                .from(qModel)
                .where(predicate)
                .orderBy(orders)
                .fetch();
    }

    /**
     * 根据字段值获取记录列表
     *
     * @param path   字段
     * @param value  字段值
     * @param orders 排序列表
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 记录列表
     */
    protected <P, Q extends Path<P>> List<T> getListByValue(@NotNull Q path, P value, OrderSpecifier<?>... orders) {
        // Filters by one field value, with null mapped to IS NULL.
        return jpaQueryFactory.selectFrom(qModel)
                .where(fieldEq(path, value))
                .orderBy(orders)
                .fetch();
    }

    /**
     * 根据字段值列表获取记录列表
     *
     * @param path   字段
     * @param value  字段值
     * @param orders 排序列表
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 记录列表
     */
    protected <P, Q extends Path<P>> List<T> getListByValue(@NotNull Q path, @NotEmpty Collection<P> value, OrderSpecifier<?>... orders) {
        // Filters by membership in the given collection.
        return jpaQueryFactory.selectFrom(qModel)
                .where(fieldIn(path, value))
                .orderBy(orders)
                .fetch();
    }

    /**
     * 根据字段值，以指定类型获取记录列表
     *
     * @param targetBean 指定类型
     * @param path       字段
     * @param value      字段值
     * @param orders     排序列表
     * @param <E>        返回值类型
     * @param <P>        值类型
     * @param <Q>        {@link Path} 类型
     * @return 记录列表
     */
    protected <E, P, Q extends Path<P>> List<E> getListByValue(QBean<E> targetBean, @NotNull Q path, P value, OrderSpecifier<?>... orders) {
        // Projected list filtered by one field value.
        return jpaQueryFactory.select(targetBean)
                .from(qModel)
                .where(fieldEq(path, value))
                .orderBy(orders)
                .fetch();
    }

    /**
     * 根据字段值，以指定类型获取记录列表
     *
     * @param targetBean 指定类型
     * @param path       字段
     * @param value      字段值
     * @param orders     排序列表
     * @param <E>        返回值类型
     * @param <P>        值类型
     * @param <Q>        {@link Path} 类型
     * @return 记录列表
     */
    protected <E, P, Q extends Path<P>> List<E> getListByValue(QBean<E> targetBean, @NotNull Q path, @NotEmpty Collection<P> value, OrderSpecifier<?>... orders) {
        // Projected list filtered by membership in the collection.
        return jpaQueryFactory.select(targetBean)
                .from(qModel)
                .where(fieldIn(path, value))
                .orderBy(orders)
                .fetch();
    }

    /**
     * 根据条件，分组获取记录列表
     *
     * @param pathes     选择字段
     * @param predicate  条件
     * @param keyMapper  分组键获取
     * @param dataMapper 分组值获取
     * @param <E>        分组键类型
     * @param <U>        分组值类型
     * @return 分组记录
     */
    protected <E extends Serializable, U extends Serializable> Map<E, List<U>> getListForGroup(@NotEmpty Expression<?>[] pathes,
                                                                                               Predicate predicate,
                                                                                               @NotNull Function<Tuple, E> keyMapper,
                                                                                               @NotNull Function<Tuple, U> dataMapper) {
        // Loads the selected columns as tuples and groups them in memory: rows with the same key
        // land in one list in fetch order. Collectors.groupingBy rejects a null key, so keyMapper
        // must never return null.
        return jpaQueryFactory.select(pathes)
                .from(qModel)
                .where(predicate)
                .fetch()
                .stream()
                .collect(Collectors.groupingBy(keyMapper, Collectors.mapping(dataMapper, Collectors.toList())));
    }

    /**
     * 根据条件，分组获取记录列表
     *
     * @param jpaQuery   查询体
     * @param keyMapper  分组键获取
     * @param dataMapper 分组值获取
     * @param <E>        分组键类型
     * @param <U>        分组值类型
     * @return 分组记录
     */
    protected <E extends Serializable, U extends Serializable> Map<E, List<U>> getListForGroup(@NotNull JPAQuery<Tuple> jpaQuery,
                                                                                               @NotNull Function<Tuple, E> keyMapper,
                                                                                               @NotNull Function<Tuple, U> dataMapper) {
        // Same in-memory grouping for a query the caller built, so joins and extra conditions are
        // possible; the query is executed here.
        return jpaQuery.fetch()
                .stream()
                .collect(Collectors.groupingBy(keyMapper, Collectors.mapping(dataMapper, Collectors.toList())));
    }

    /**
     * 根据ID判断记录是否存在
     *
     * @param id ID
     * @return 是否存在
     */
    public boolean exists(long id) {
        // Selects only the id column with limit 1, so no entity is loaded; true when some row,
        // deleted or not, has the id.
        return jpaQueryFactory.select(getIdPath())
                .from(qModel)
                .where(getIdPath().eq(id))
                .limit(1)
                .fetchOne() != null;
    }

    /**
     * 根据ID列表判断是否存在，返回存在的列表
     *
     * @param ids ID列表
     * @return 存在的id列表
     */
    public List<Long> exists(Collection<Long> ids) {
        // Returns the subset of ids that exist; for input [1, 2, 3] where only 1 and 3 exist the
        // result holds 1 and 3, in database order.
        return jpaQueryFactory.select(getIdPath())
                .from(qModel)
                .where(getIdPath().in(ids))
                .fetch();
    }

    /**
     * 获取所有的记录
     *
     * @return 全部记录
     */
    public List<T> all() {
        // A null predicate means no where clause, so this returns every row including soft-deleted
        // ones.
        return getList(null);
    }

    /**
     * 获取所有的记录列表
     *
     * @param targetBean 指定类型
     * @param <E>        指定类型
     * @return 指定类型的所有记录
     */
    public <E> List<E> all(QBean<E> targetBean) {
        // Same as all() but projected into the QBean's type.
        return getList(targetBean, null);
    }

    /**
     * 获取所有的未删除记录列表
     *
     * @return 未删除记录列表
     */
    public List<T> allForUnDeleted() {
        // Treats only deleteFlag equal to 0 as not deleted, so any other value, including one
        // written through updateDeleteFlag with a custom value, is excluded.
        return jpaQueryFactory.select(qModel)
                .from(qModel)
                .where(getDeleteFlagPath().eq(0))
                .fetch();
    }

    /**
     * 获取所有的记录ID列表，包括已删除
     *
     * @return 记录的ID列表
     */
    public List<Long> allId() {
        // Selects only the id column, with no flag filter.
        return jpaQueryFactory.select(getIdPath())
                .from(qModel)
                .fetch();
    }

    /**
     * 获取所有的未删除记录ID列表
     *
     * @return 未删除记录的ID列表
     */
    public List<Long> allIdForUnDeleted() {
        // Same not-deleted rule as allForUnDeleted, projecting ids only.
        return jpaQueryFactory.select(getIdPath())
                .from(qModel)
                .where(getDeleteFlagPath().eq(0))
                .fetch();
    }

    /**
     * 获取记录中指定字段的值
     *
     * @param path 指定字段
     * @param <P>  值类型
     * @param <Q>  {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> P getValue(@NotNull Q path) {
        // With no predicate this returns the field from whichever row the database gives first.
        return getValue(path, null);
    }

    /**
     * 获取指定ID记录中指定字段的值
     *
     * @param path 指定字段
     * @param id   ID
     * @param <P>  值类型
     * @param <Q>  {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> P getValue(@NotNull Q path, long id) {
        // Reads one field of the row with the given id; null if the row is missing or the field is
        // null, the two cases being indistinguishable.
        return getValue(path, getIdPath().eq(id));
    }

    /**
     * 根据条件获取指定记录字段的值
     *
     * @param path      指定字段
     * @param predicate 条件
     * @param orders    排序
     * @param <P>       值类型
     * @param <Q>       {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> P getValue(@NotNull Q path, Predicate predicate, OrderSpecifier<?>... orders) {
        // Unwraps getValueOptional to null.
        return getValueOptional(path, predicate, orders).orElse(null);
    }

    /**
     * 获取指定ID记录中指定字段的可null值
     *
     * @param path 指定字段
     * @param id   ID
     * @param <P>  值类型
     * @param <Q>  {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> Optional<P> getValueOptional(@NotNull Q path, long id) {
        // Reads one field of the row with the given id, wrapped in an Optional.
        return getValueOptional(path, getIdPath().eq(id));
    }

    /**
     * 根据条件获取指定字段的可null值
     *
     * @param path      指定字段
     * @param predicate 条件
     * @param orders    排序
     * @param <P>       值类型
     * @param <Q>       {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> Optional<P> getValueOptional(@NotNull Q path, Predicate predicate, OrderSpecifier<?>... orders) {
        // Central single-value lookup: orders choose which row wins before limit 1, for example
        // ordering by a timestamp descending returns the newest value.
        return Optional.ofNullable(jpaQueryFactory.select(path)
                .from(qModel)
                .where(predicate)
                .orderBy(orders)
                .limit(1)
                .fetchOne());
    }

    /**
     * 获取指定ID列表的记录字段值
     *
     * @param path   指定字段
     * @param ids    ID列表
     * @param orders 排序
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> List<P> getValueList(@NotNull Q path, @NotEmpty Collection<Long> ids, OrderSpecifier<?>... orders) {
        // Reads the field for each listed id; rows are not tied back to their ids, see
        // getValueListMap for that.
        return getValueList(path, getIdPath().in(ids), orders);
    }

    /**
     * 获取所有记录的字段指定值
     *
     * @param path   指定字段
     * @param orders 排序
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 记录中的指定值
     */
    protected <P, Q extends Path<P>> List<P> getValueList(@NotNull Q path, OrderSpecifier<?>... orders) {
        // Reads the field from every row of the table, including soft-deleted ones.
        return jpaQueryFactory.select(path)
                .from(qModel)
                .orderBy(orders)
                .fetch();
    }

    /**
     * 获取指定ID列表的记录字段Map, ID <--> 字段值
     *
     * @param path   指定字段
     * @param ids    ID列表
     * @param orders 排序
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return 记录中的指定值Map
     */
    protected <P, Q extends Path<P>> Map<Long, P> getValueListMap(@NotNull Q path,
                                                                  @NotEmpty Collection<Long> ids,
                                                                  OrderSpecifier<?>... orders) {
        // The same id path instance is used for the select and for the map key lookup, so
        // tuple.get matches the selected column.
        NumberPath<Long> idPath = getIdPath();
        List<Tuple> dataList = jpaQueryFactory.select(idPath, path)
                .from(qModel)
                .where(idPath.in(ids))
                .orderBy(orders)
                .fetch();

        // Returns an immutable empty map when nothing matched.
        if (dataList.isEmpty()) {
            return Collections.emptyMap();
        }

        // Rows whose field is null are dropped, so the map has no entry for them; if the same id
        // appeared twice the first row wins. Example: rows (1, "a"), (2, null), (3, "c") give
        // {1="a", 3="c"}.
        return dataList.stream().filter(t -> t.get(path) != null)
                .collect(Collectors.toMap(t -> t.get(idPath), t -> t.get(path), (t1, t2) -> t1));
    }

    /**
     * Reads the target field from the first row whose filter field equals the value, with null
     * mapped to IS NULL.
     */
    protected <P, Q extends Path<P>, X, Y extends Path<X>> P getValueByValue(@NotNull Q path, @NotNull Y fieldPath, X fieldValue) {
        // getValue applies limit 1, so only one row's value is returned.
        return getValue(path, fieldEq(fieldPath, fieldValue));
    }

    /**
     * Collects the target field from every row whose filter field equals the value.
     */
    protected <P, Q extends Path<P>, X, Y extends Path<X>> List<P> getValueListByValue(@NotNull Q path, @NotNull Y fieldPath, X fieldValue, OrderSpecifier<?>... orders) {
        return getValueList(path, fieldEq(fieldPath, fieldValue), orders);
    }

    /**
     * Collects the target field from every row whose filter field is in the collection.
     */
    protected <P, Q extends Path<P>, X, Y extends Path<X>> List<P> getValueListByValue(@NotNull Q path,
                                                                                      @NotNull Y fieldPath,
                                                                                      @NotEmpty Collection<X> fieldValues,
                                                                                      OrderSpecifier<?>... orders) {
        return getValueList(path, fieldIn(fieldPath, fieldValues), orders);
    }

    /**
     * Predicate-based field list that most value-list helpers funnel into.
     */
    protected <P, Q extends Path<P>> List<P> getValueList(@NotNull Q path, Predicate predicate, OrderSpecifier<?>... orders) {
        return jpaQueryFactory.select(path)
                .from(qModel)
                .where(predicate)
                .orderBy(orders)
                .fetch();
    }

    /**
     * Returns the first matching id under the given orders, or null.
     */
    protected Long getIdByPredicate(Predicate predicate, OrderSpecifier<?>... orders) {
        return getValue(getIdPath(), predicate, orders);
    }

    /**
     * Returns one id whose field equals the value, or null.
     */
    protected <P, Q extends Path<P>> Long getIdByValue(@NotNull Q path, P value) {
        return getIdByPredicate(fieldEq(path, value));
    }

    /**
     * Optional form of the single id lookup by field value.
     */
    protected <P, Q extends Path<P>> Optional<Long> getIdOptionalByValue(@NotNull Q path, P value) {
        return getValueOptional(getIdPath(), fieldEq(path, value));
    }

    /**
     * Returns all ids whose field equals the value, ordered as requested.
     */
    protected <P, Q extends Path<P>> List<Long> getIdsByValue(@NotNull Q path, P value, OrderSpecifier<?>... orders) {
        return getIds(fieldEq(path, value), orders);
    }

    /**
     * Returns all ids whose field is in the collection.
     */
    protected <P, Q extends Path<P>> List<Long> getIdsByValue(@NotNull Q path, @NotEmpty Collection<P> value, OrderSpecifier<?>... orders) {
        return getIds(fieldIn(path, value), orders);
    }

    /**
     * Projects only ids for the predicate; the two type parameters are not used by the body.
     */
    protected <P, Q extends Path<P>> List<Long> getIds(Predicate predicate, OrderSpecifier<?>... orders) {
        return getValueList(getIdPath(), predicate, orders);
    }

    /**
     * Bulk update of one column for all matching rows; like the delete statements it bypasses the
     * persistence context and needs an active transaction.
     */
    protected <P, Q extends Path<P>> long updateValue(@NotNull Q path, P value, Predicate predicate) {
        return jpaQueryFactory.update(qModel)
                .set(path, value)
                .where(predicate)
                .execute();
    }

    /**
     * Updates one column on the row with the given id.
     */
    protected <P, Q extends Path<P>> long updateValue(@NotNull Q path, P value, long id) {
        return updateValue(path, value, getIdPath().eq(id));
    }

    /**
     * Updates the target column on rows whose filter field equals the given value.
     */
    protected <P, Q extends Path<P>, X, Y extends Path<X>> long updateValueByValue(@NotNull Q path, P value, @NotNull Y fieldPath, X fieldValue) {
        return updateValue(path, value, fieldEq(fieldPath, fieldValue));
    }

    /**
     * Updates the target column on rows whose filter field is in the collection.
     */
    protected <P, Q extends Path<P>, X, Y extends Path<X>> long updateValueByValue(@NotNull Q path, P value, @NotNull Y fieldPath, @NotEmpty Collection<X> fieldValue) {
        return updateValue(path, value, fieldIn(fieldPath, fieldValue));
    }

    /**
     * Passing null as the excluded id compares against every row.
     */
    protected <Q, P extends Path<Q>> boolean exists(@NotNull P path, @NotNull Q value) {
        return exists(path, value, null);
    }

    /**
     * 判断字段值是否存在
     *
     * @param path           字段路径
     * @param value          字段值
     * @param includeDeleted 对已删除的是否包含
     * @param <Q>            值类型
     * @param <P>            {@link Path} 类型
     * @return 是否存在
     */
    protected <Q, P extends Path<Q>> boolean exists(@NotNull P path, @NotNull Q value, boolean includeDeleted) {
        // Delegates with no excluded id.
        return exists(path, value, null, includeDeleted);
    }

    /**
     * Typical use is a uniqueness check while editing: the record's own id is excluded, so its
     * current value does not count as a clash.
     */
    protected <Q, P extends Path<Q>> boolean exists(@NotNull P path, @NotNull Q value, Long excludeId) {
        return exists(path, value, excludeId, true);
    }

    /**
     * 判断字段值是否存在
     *
     * @param path           字段路径
     * @param value          字段值
     * @param excludeId      排除的ID
     * @param includeDeleted 对已删除的是否包含
     * @param <Q>            值类型
     * @param <P>            {@link Path} 类型
     * @return 是否存在
     */
    protected <Q, P extends Path<Q>> boolean exists(@NotNull P path, @NotNull Q value, Long excludeId, boolean includeDeleted) {
        // Example: value "A" with excludeId 5 becomes the condition field = 'A' and id <> 5.
        BooleanExpression condition = fieldEq(path, value);
        if (excludeId != null) {
            condition = condition.and(getIdPath().ne(excludeId));
        }

        // This flag only produces a warning log; the query below is built the same way for both
        // values.
        if (!includeDeleted) {
            logger.warn("暂不支持排除掉已删除的");
        }

        // Selects a constant instead of the entity with limit 1, so only row presence is tested
        // and nothing is loaded.
        return jpaQueryFactory.select(Expressions.numberPath(Integer.class, "1"))
                .from(qModel)
                .where(condition)
                .limit(1)
                .fetchOne() != null;
    }

    /**
     * Returns those of the given values that are present in the column, one entry per matching
     * row, so a value held by several rows repeats.
     */
    protected <P, Q extends SimpleExpression<P>> List<P> exists(@NotNull Q path, @NotEmpty Collection<P> value) {
        return jpaQueryFactory.select(path)
                .from(qModel)
                .where(path.in(value))
                .fetch();
    }

    /**
     * Same constant select and limit 1 as the field-based check, for any caller-built predicate.
     */
    protected boolean exists(Predicate condition) {
        return jpaQueryFactory.select(Expressions.numberPath(Integer.class, "1"))
                .from(qModel)
                .where(condition)
                .limit(1)
                .fetchOne() != null;
    }

    /**
     * defaultIfNull turns a null count result into 0; a null condition counts the whole table.
     */
    protected long count(Predicate condition) {
        return ObjectUtil.defaultIfNull(jpaQueryFactory.select(qModel.count())
                .from(qModel)
                .where(condition)
                .fetchOne(), 0L);
    }

    /**
     * 获取指定字段的count
     *
     * @param path  指定字段
     * @param value 指定值
     * @param <Q>   指定字段类型
     * @param <P>   指定值类型
     * @return 数量
     */
    protected <Q, P extends Path<Q>> long count(@NotNull P path, @NotNull Q value) {
        // Counts rows whose field equals the value.
        return ObjectUtil.defaultIfNull(jpaQueryFactory.select(qModel.count())
                .from(qModel)
                .where(fieldEq(path, value))
                .fetchOne(), 0L);
    }

    /**
     * 获取指定字段的count
     *
     * @param path  指定字段
     * @param value 指定值列表
     * @param <Q>   指定字段类型
     * @param <P>   指定值类型
     * @return 数量
     */
    protected <Q, P extends Path<Q>> long count(@NotNull P path, @NotEmpty Collection<Q> value) {
        // Counts rows whose field is in the collection.
        return ObjectUtil.defaultIfNull(jpaQueryFactory.select(qModel.count())
                .from(qModel)
                .where(fieldIn(path, value))
                .fetchOne(), 0L);
    }

    /**
     * 采用Blaze-Persistence机制，获取count
     *
     * @param jpaQuery 查询
     * @return count
     */
    protected long count(@NotNull JPAQuery<T> jpaQuery) {
        // Builds a Blaze-Persistence query over the same query metadata, so the count reflects the
        // caller's joins and conditions.
        BlazeJPAQuery<T> query = new BlazeJPAQuery<>(entityManager, jpaQuery.getMetadata(), criteriaBuilderFactory);
        return query.fetchCount();
    }

    /**
     * 获取分页数据
     *
     * @param jpaQuery    查询
     * @param pageRequest 分页
     * @return 分页对象
     */
    protected PagingVO<T> queryByPageWrap(@NotNull JPAQuery<T> jpaQuery, @NotNull PageRequest pageRequest) {
        // Counting happens before sort, offset and limit are applied, so the total covers all
        // matches, not one page.
        long count = jpaQuery.fetchCount();
        if (count == 0) {
            // Zero matches skip the data query entirely.
            return PagingVO.empty();
        }

        Sort sort = pageRequest.getSort();
        if (!sort.isUnsorted()) {
            // Each Sort property name is resolved through convertFieldExpression, so it must name
            // a property of the root entity; no id tiebreaker is added here.
            @SuppressWarnings("unchecked") OrderSpecifier<?>[] orders =
                    sort.stream()
                            .map(o -> new OrderSpecifier(o.isAscending() ? Order.ASC : Order.DESC, convertFieldExpression(o.getProperty())))
                            .toArray(OrderSpecifier<?>[]::new);
            jpaQuery.orderBy(orders);
        }
        // Offset comes from page number times page size; PageRequest.of(2, 10) gives offset 20 and
        // limit 10.
        jpaQuery.offset(pageRequest.getOffset())
                .limit(pageRequest.getPageSize());

        return PagingVO.<T>builder().total(count).records(jpaQuery.fetch()).build();
    }

    protected <U extends Serializable> PagingVO<U> queryByPage(@NotNull JPAQuery<U> jpaQuery, @NotNull PageRequest pageRequest) {
        return queryByPage(jpaQuery, pageRequest, null);
    }

    /**
     * 分页查询<br>
     * 可以包装count时使用 {@link com.blazebit.persistence.PagedList} 分页，否则先count再查询
     *
     * @param jpaQuery     查询对象
     * @param pageRequest  分页请求
     * @param defaultOrder 默认排序
     * @param <U>          返回类型
     * @return 分页对象
     */
    protected <U extends Serializable> PagingVO<U> queryByPage(@NotNull JPAQuery<U> jpaQuery, @NotNull PageRequest pageRequest, OrderSpecifier<?> defaultOrder) {
        // This first Blaze query is used to inspect the metadata and, in the fallback path, only
        // for counting.
        BlazeJPAQuery<U> blazeJpaQuery = new BlazeJPAQuery<>(entityManager, jpaQuery.getMetadata(), criteriaBuilderFactory);
        QueryMetadata metadata = blazeJpaQuery.getMetadata();
        // An id tiebreaker is only appended when the query has no GROUP BY, since grouped rows
        // need not carry a single id.
        boolean supportIdOrder = CollectionUtil.isEmpty(metadata.getGroupBy());

        // When the count can be wrapped, Blaze-Persistence fetches the page and the total together
        // through PagedList.
        if (canUseCountWrapper(metadata, true)) {
            // A second Blaze query is built from the original metadata for the page fetch, so it
            // starts without the first one's state.
            PagedList<U> pagedList = new BlazeJPAQuery<U>(entityManager, jpaQuery.getMetadata(), criteriaBuilderFactory)
                    .orderBy(obtainOrders(pageRequest, defaultOrder, supportIdOrder))
                    .fetchPage((int) pageRequest.getOffset(), pageRequest.getPageSize());
            return PagingVO.<U>builder().total(pagedList.getTotalSize()).records(pagedList).build();
        }

        // Fallback path for queries with joins or GROUP BY: count first, then fetch the page with
        // the plain Querydsl query.
        long count = blazeJpaQuery.fetchCount();
        if (count == 0) {
            // An empty result returns a freshly built PagingVO rather than PagingVO.empty().
            return PagingVO.<U>builder().build();
        }

        // Ordering, offset and limit are added to the caller's query object itself, so it should
        // not be reused for another page afterwards.
        List<U> recordList = jpaQuery.orderBy(obtainOrders(pageRequest, defaultOrder, supportIdOrder))
                .offset(pageRequest.getOffset())
                .limit(pageRequest.getPageSize())
                .fetch();
        return PagingVO.<U>builder().total(count).records(recordList).build();
    }

    /**
     * 查询分页数据，并对查询出的字段进行处理
     *
     * @param jpaQuery    查询对象
     * @param pageRequest 分页请求
     * @param defaultOrder 默认排序
     * @param dataMapper  数据映射
     * @param <U>         返回类型
     * @return 分页对象
     */
    protected <U extends Serializable> PagingVO<U> queryByPage(@NotNull JPAQuery<Tuple> jpaQuery,
                                                               @NotNull PageRequest pageRequest,
                                                               OrderSpecifier<?> defaultOrder,
                                                               @NotNull Function<Tuple, U> dataMapper) {
        // Same two-path paging as the typed form, for tuple queries whose rows are converted by
        // dataMapper.
        BlazeJPAQuery<Tuple> blazeJpaQuery = new BlazeJPAQuery<>(entityManager, jpaQuery.getMetadata(), criteriaBuilderFactory);
        QueryMetadata metadata = blazeJpaQuery.getMetadata();
        boolean supportIdOrder = CollectionUtil.isEmpty(metadata.getGroupBy());

        if (canUseCountWrapper(metadata, true)) {
            // Blaze fetches the tuple page and the total together; the mapping to U happens
            // afterwards in memory.
            PagedList<Tuple> pagedList = new BlazeJPAQuery<Tuple>(entityManager, jpaQuery.getMetadata(), criteriaBuilderFactory)
                    .orderBy(obtainOrders(pageRequest, defaultOrder, supportIdOrder))
                    .fetchPage((int) pageRequest.getOffset(), pageRequest.getPageSize());
            // dataMapper runs once per tuple of the page, in page order.
            return PagingVO.<U>builder().total(pagedList.getTotalSize())
                    .records(pagedList.stream().map(dataMapper).collect(Collectors.toList()))
                    .build();
        }

        // Fallback count when the count cannot be wrapped.
        long count = blazeJpaQuery.fetchCount();
        if (count == 0) {
            return PagingVO.<U>builder().build();
        }

        // Fetches the tuple page with the caller's query, then maps each row; ordering and limits
        // are added to that query object.
        List<U> recordList = jpaQuery
                .orderBy(obtainOrders(pageRequest, defaultOrder, supportIdOrder))
                .offset(pageRequest.getOffset())
                .limit(pageRequest.getPageSize())
                .fetch()
                .stream()
                .map(dataMapper)
                .collect(Collectors.toList());
        return PagingVO.<U>builder().total(count).records(recordList).build();
    }

    /**
     * Entity paging with no default order, so an unsorted request is ordered by id descending
     * only.
     */
    protected PagingVO<T> queryByPage(Predicate condition, @NotNull PageRequest pageRequest) {
        return queryByPage(condition, pageRequest, null);
    }

    protected PagingVO<T> queryByPage(Predicate condition, @NotNull PageRequest pageRequest, OrderSpecifier<?> defaultOrder) {
        // Builds a plain entity query for the condition and hands it to the shared paging logic.
        JPAQuery<T> jpaQuery = jpaQueryFactory.selectFrom(qModel)
                .where(condition);
        return queryByPage(jpaQuery, pageRequest, defaultOrder);
    }

    /**
     * Projected paging with no default order.
     */
    protected <E extends Serializable> PagingVO<E> queryByPage(QBean<E> targetBean, Predicate condition, @NotNull PageRequest pageRequest) {
        return queryByPage(targetBean, condition, pageRequest, null);
    }

    protected <E extends Serializable> PagingVO<E> queryByPage(QBean<E> targetBean, Predicate condition, @NotNull PageRequest pageRequest, OrderSpecifier<?> defaultOrder) {
        // Builds a projected query so paging returns the QBean's type instead of entities.
        JPAQuery<E> jpaQuery = jpaQueryFactory.select(targetBean)
                .from(qModel)
                .where(condition);
        return queryByPage(jpaQuery, pageRequest, defaultOrder);
    }

    /**
     * Unsorted requests get id descending, and sorted requests get id descending appended.
     */
    protected OrderSpecifier<?>[] obtainOrders(@NotNull PageRequest pageRequest) {
        return obtainOrders(pageRequest, null, true);
    }

    /**
     * Keeps the id tiebreaker and adds the default order for unsorted requests.
     */
    protected OrderSpecifier<?>[] obtainOrders(@NotNull PageRequest pageRequest, OrderSpecifier<?> defaultOrder) {
        return obtainOrders(pageRequest, defaultOrder, true);
    }

    /**
     * Produces the ORDER BY list for paging; the default order is used only when the request
     * carries no sort.
     */
    protected OrderSpecifier<?>[] obtainOrders(@NotNull PageRequest pageRequest, OrderSpecifier<?> defaultOrder, boolean appendId) {
        Sort sort = pageRequest.getSort();

        defaultOrder = normalizeDefaultOrder(defaultOrder);
        if (sort.isUnsorted()) {
            if (appendId) {
                // Unsorted with id appended: a null default gives [id DESC], otherwise [default,
                // id DESC].
                return defaultOrder == null
                        ? new OrderSpecifier[]{new OrderSpecifier(Order.DESC, getIdPath())}
                        : new OrderSpecifier[]{defaultOrder, new OrderSpecifier(Order.DESC, getIdPath())};
            } else {
                // Without the id tiebreaker an unsorted request may yield an empty array, leaving
                // row order to the database.
                return defaultOrder == null ? new OrderSpecifier[]{} : new OrderSpecifier[]{defaultOrder};
            }
        }

        if (appendId) {
            // The id tiebreaker goes last: a request sorted by name ascending becomes [name ASC,
            // id DESC], so rows with equal names keep a stable order across pages.
            sort = sort.and(Sort.by(Sort.Direction.DESC, "id"));
        }

        // Each Sort property name is turned into a path on the root entity by
        // convertFieldExpression.
        @SuppressWarnings("unchecked") OrderSpecifier<?>[] orders =
                sort.stream()
                        .map(o -> new OrderSpecifier(o.isAscending() ? Order.ASC : Order.DESC, convertFieldExpression(o.getProperty())))
                        .toArray(OrderSpecifier<?>[]::new);

        return orders;
    }

    /**
     * Defaults to no sort.
     */
    protected PageRequest ofPage(Integer page, Integer pageSize) {
        return ofPage(page, pageSize, Sort.unsorted());
    }

    protected PageRequest ofPage(Integer page, Integer pageSize, Sort sort) {
        // A null or negative page becomes page 0, the first page.
        if (page == null || page < 0) {
            page = 0;
        }
        // A null, zero or negative size becomes 10; for example ofPage(-1, 0) yields page 0 with
        // size 10.
        if (pageSize == null || pageSize <= 0) {
            pageSize = 10;
        }
        // A null sort is replaced because PageRequest.of requires a non-null Sort.
        if (sort == null) {
            sort = Sort.unsorted();
        }
        return PageRequest.of(page, pageSize, sort);
    }

    /**
     * Builds a PageRequest from Querydsl orders instead of a Spring Sort, with the same page and
     * size defaults.
     */
    protected PageRequest ofPage(Integer page, Integer pageSize, OrderSpecifier<?>[] orderSpecifiers) {
        if (page == null || page < 0) {
            page = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 10;
        }

        Sort sort = null;
        // A null or empty array produces an unsorted request.
        if (ArrayUtil.isEmpty(orderSpecifiers)) {
            sort = Sort.unsorted();
        } else {
            List<Sort.Order> orders = Arrays.stream(orderSpecifiers)
                    .map(t -> {
                        // Only DESC is checked; every other order becomes ascending. The property
                        // name is the order target's toString.
                        if (t.getOrder() == Order.DESC) {
                            return Sort.Order.desc(t.getTarget().toString());
                        } else {
                            return Sort.Order.asc(t.getTarget().toString());
                        }
                    })
                    .collect(Collectors.toList());

            // Spring Sort keeps the array's order of precedence.
            sort = Sort.by(orders);
        }

        return PageRequest.of(page, pageSize, sort);
    }

    /**
     * A null new predicate returns the old one unchanged; otherwise both are ANDed, and allOf
     * skips a null old predicate, so the result is then just the new one.
     */
    protected Predicate andPredicate(Predicate oldPredicate, Predicate newPredicate) {
        if (newPredicate == null) {
            return oldPredicate;
        }

        return ExpressionUtils.allOf(oldPredicate, newPredicate);
    }

    /**
     * Builds a key-to-value map from two columns: rows where either column is null are dropped,
     * and for duplicate keys the first fetched row wins.
     */
    protected <P, Q> Map<P, Q> queryMap(@NotNull Path<P> keyPath, @NotNull Path<Q> valuePath, Predicate... predicate) {
        return jpaQueryFactory.select(keyPath, valuePath)
                .from(qModel)
                .where(predicate)
                .fetch()
                .stream()
                .filter(t -> t.get(keyPath) != null && t.get(valuePath) != null)
                .collect(Collectors.toMap(t -> t.get(keyPath), t -> t.get(valuePath), (t1, t2) -> t1));
    }

    /**
     * Sets the timeout as a query hint, in milliseconds, passed as a string; the same query object
     * is returned for chaining.
     */
    protected <P> JPAQuery<P> timeout(JPAQuery<P> jpaQuery, int milliseconds) {
        jpaQuery.setHint("jakarta.persistence.query.timeout", "" + milliseconds);
        return jpaQuery;
    }

    protected NumberPath<Long> getIdPath() {
        // Resolves a property literally named id on the root; every id-based method depends on it
        // being a Long number path.
        return Expressions.numberPath(Long.class, qModel, "id");
    }

    protected NumberPath<Integer> getDeleteFlagPath() {
        // Resolves a property literally named deleteFlag as an Integer path; soft delete writes 1
        // or a given value, restore writes 0.
        return Expressions.numberPath(Integer.class, qModel, "deleteFlag");
    }

    /**
     * Entities extending BaseModel are read directly; other types go through reflection on a getId
     * method.
     */
    protected Long getId(T data) {
        Assert.notNull(data, "数据为空");
        if (data instanceof BaseModel) {
            return ((BaseModel) data).getId();
        } else {
            try {
                // Any reflection failure, including a getId result that is not a Long, is caught
                // and falls through to the exception below.
                Method method = ReflectionUtils.findMethod(data.getClass(), "getId");
                if (method != null) {
                    // A null id is returned as is, which save reads as a new record.
                    return (Long) method.invoke(data);
                }
            } catch (Exception ignore) {
            }
        }

        // Reached only when no usable getId method exists or calling it failed.
        throw new IllegalStateException("获取ID失败，不支持的对象类型");
    }

    /**
     * Mirrors getId: BaseModel setter first, then reflection on setId(Long).
     */
    protected void setId(T data, Long id) {
        Assert.notNull(data, "数据为空");
        if (data instanceof BaseModel) {
            ((BaseModel) data).setId(id);
            return;
        } else {
            try {
                // The lookup requires a parameter of exactly Long, so a setter taking a primitive
                // long is not found.
                Method method = ReflectionUtils.findMethod(data.getClass(), "setId", Long.class);
                if (method != null) {
                    method.invoke(data, id);
                    return;
                }
            } catch (Exception ignore) {
            }
        }

        // Reached when no setId(Long) exists or invoking it threw.
        throw new IllegalStateException("设置ID失败，不支持的对象类型");
    }

    /**
     * 是否可以包装count
     *
     * @param queryMetadata 查询元数据
     * @param usePaging     是否分页
     * @return 是否可以包装count
     */
    private boolean canUseCountWrapper(QueryMetadata queryMetadata, boolean usePaging) {
        // Having的条件
        if (queryMetadata.getHaving() != null) {
            // A HAVING clause makes the query wrappable.
            return true;
        }

        // 检查Group Select相关，只对DISTINCT处理
        if (!queryMetadata.getGroupBy().isEmpty() && queryMetadata.isDistinct()) {
            // A grouped query only qualifies here when it is also DISTINCT.
            return true;
        }

        // 检查Join
        // 1. 是否存在Join
        // 2. 没有Join且没有group时可以包装
        if (!hasJoin(queryMetadata) && queryMetadata.getGroupBy().isEmpty()) {
            // A plain query with only the root in FROM and no GROUP BY qualifies; for example a
            // query with a left join and no GROUP BY or HAVING fails every check and uses the
            // count-then-fetch path.
            return true;
        }

        // All other shapes use the separate count and fetch.
        return false;
    }

    private boolean hasJoin(QueryMetadata metadata) {
        // Querydsl records the root FROM itself as a join entry of type DEFAULT.
        List<JoinExpression> joins = metadata.getJoins();
        if (joins.isEmpty()) {
            return false;
        } else if (joins.size() == 1) {
            // One entry counts as a join only if it is not the plain FROM root.
            return joins.get(0).getType() != JoinType.DEFAULT;
        } else {
            // Two or more entries mean the query has at least one real join.
            return true;
        }
    }

    /**
     * Returns the argument unchanged, null included.
     */
    private OrderSpecifier<?> normalizeDefaultOrder(OrderSpecifier<?> defaultOrder) {
        if (defaultOrder == null) {
            return null;
        }

        return defaultOrder;
    }

    /**
     * 判断字段相等
     *
     * @param path  字段路径
     * @param value 指定值
     * @param <P>   值类型
     * @param <Q>   {@link Path} 类型
     * @return {@link BooleanExpression}
     */
    private <P, Q extends Path<P>> BooleanExpression fieldEq(@NotNull Q path, P value) {
        // The cast requires a Querydsl SimpleExpression; a Path of another kind fails with
        // ClassCastException.
        SimpleExpression<P> p = (SimpleExpression<P>) path;
        if (value == null) {
            // A null value becomes IS NULL, since an equality with null would match no row.
            return p.isNull();
        } else {
            return p.eq(value);
        }
    }

    /**
     * 判断字段的值列表
     *
     * @param path   字段路径
     * @param values 值列表
     * @param <P>    值类型
     * @param <Q>    {@link Path} 类型
     * @return {@link BooleanExpression}
     */
    private <P, Q extends Path<P>> BooleanExpression fieldIn(@NotNull Q path, Collection<P> values) {
        // Same cast rule as fieldEq; the collection is passed as is to the IN clause.
        SimpleExpression<P> p = (SimpleExpression<P>) path;
        return p.in(values);
    }

    /**
     * 转换字符为字段
     *
     * @param field 字段名
     * @return {@link Expression}
     */
    private Expression<?> convertFieldExpression(String field) {
        // The PathBuilder is created on first use from the root's class and metadata, then reused
        // for later sort conversions.
        if (pathBuilder == null) {
            pathBuilder = new PathBuilder<>(qModel.getClass(), qModel.getMetadata());
        }
        // Builds a path for the property name without checking that the property exists, so an
        // unknown name surfaces only when the query runs.
        return pathBuilder.get(field);
    }

    /**
     * 获取批处理大小
     *
     * @return 批处理大小
     */
    private int obtainBatchSize() {
        // Casts the EntityManager delegate to Hibernate's SessionImpl, so this only works when
        // Hibernate is the JPA provider.
        return ((SessionImpl) entityManager.getDelegate()).getSessionFactory().getSessionFactoryOptions().getJdbcBatchSize();
    }

    /**
     * Predicate构建器
     */
    public static class PredicateBuilder {
        /**
         * Conditions collected in call order; build ANDs them and buildOr ORs them.
         */
        private final List<Predicate> conditions = new ArrayList<>();

        /**
         * Private so instances come only from builder().
         */
        private PredicateBuilder() {
        }

        /**
         * 初始化构建器
         *
         * @return PredicateBuilder
         */
        public static PredicateBuilder builder() {
            // Each call returns a new, empty builder; a builder is a mutable accumulator and
            // chained methods all return the same instance.
            return new PredicateBuilder();
        }

        /**
         * 添加一个 {@link Predicate} 条件
         *
         * @param predicate 增加的 {@link Predicate}，为null时忽略
         * @return PredicateBuilder
         */
        public PredicateBuilder and(Predicate predicate) {
            // A null predicate is ignored, so optional filters can be passed without checks.
            if (predicate != null) {
                conditions.add(predicate);
            }
            return this;
        }

        /**
         * 添加一个 {@link Predicate} 条件
         *
         * @param condition 判断条件
         * @param predicate 增加的 {@link Predicate}
         * @return PredicateBuilder
         */
        public PredicateBuilder and(boolean condition, @NotNull Supplier<Predicate> predicate) {
            // The supplier is only invoked when the condition is true, so building an expensive or
            // null-sensitive predicate is skipped otherwise.
            if (condition) {
                Predicate predicateResult = predicate.get();
                if (predicateResult != null) {
                    conditions.add(predicateResult);
                }
            }
            return this;
        }

        // -------- Statement --------
        public <T> PredicateBuilder andEq(@NotNull SimpleExpression<T> expression, T value) {
            // Blank strings count as absent: "" or "  " add nothing, while "a" adds field = 'a'.
            if (value instanceof String) {
                if (StringUtils.hasText((String) value)) {
                    conditions.add(expression.eq(value));
                }
                return this;
            } else if (value != null) {
                conditions.add(expression.eq(value));
                return this;
            }
            return this;
        }

        public <T> PredicateBuilder andEq(boolean condition, @NotNull SimpleExpression<T> expression, T value) {
            if (condition) {
                // Unlike the single-value form, a true condition with a null value adds IS NULL
                // instead of skipping.
                conditions.add(value == null ? expression.isNull() : expression.eq(value));
            }
            return this;
        }

        public <T> PredicateBuilder andEq(@NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> subQuery) {
            // Always active; the target overload skips only a null subquery.
            return andEq(true, expression, subQuery);
        }

        public <T> PredicateBuilder andEq(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> subQuery) {
            // A null subquery adds no condition even when the flag is true.
            if (condition && subQuery != null) {
                conditions.add(expression.eq(subQuery));
            }
            return this;
        }

        public <T> PredicateBuilder andEq(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull Supplier<SubQueryExpression<T>> subQuery) {
            if (condition) {
                // The supplier runs only when the condition holds, so the subquery is not built
                // otherwise.
                return this.andEq(true, expression, subQuery.get());
            }
            return this;
        }

        public <T> PredicateBuilder andNe(@NotNull SimpleExpression<T> expression, T value) {
            // Blank strings are skipped the same way as in andEq.
            if (value instanceof String) {
                if (StringUtils.hasText((String) value)) {
                    conditions.add(expression.ne(value));
                }
                return this;
            } else if (value != null) {
                conditions.add(expression.ne(value));
                return this;
            }
            return this;
        }

        public <T> PredicateBuilder andNe(boolean condition, @NotNull SimpleExpression<T> expression, T value) {
            if (condition) {
                // A true condition with a null value becomes IS NOT NULL.
                conditions.add(value == null ? expression.isNotNull() : expression.ne(value));
            }
            return this;
        }

        public <T> PredicateBuilder andNe(@NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> subQuery) {
            // Always active, skipping only a null subquery.
            return andNe(true, expression, subQuery);
        }

        public <T> PredicateBuilder andNe(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> subQuery) {
            // A null subquery is ignored.
            if (condition && subQuery != null) {
                conditions.add(expression.ne(subQuery));
            }
            return this;
        }

        public <T> PredicateBuilder andNe(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull Supplier<SubQueryExpression<T>> subQuery) {
            // The supplier is not called when the condition is false.
            if (!condition) {
                return this;
            }
            return andNe(true, expression, subQuery.get());
        }

        public <T extends Comparable<?>> PredicateBuilder andLt(@NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Blank strings add nothing; other values go to the boolean form with condition value
            // != null.
            if (value instanceof String) {
                if (StringUtils.hasText((String) value)) {
                    conditions.add(expression.lt(value));
                }
                return this;
            } else {
                // A null non-string value sets the condition to false, so nothing is added.
                return andLt(value != null, expression, value);
            }
        }

        /**
         * The caller must pass a non-null value whenever the condition is true.
         */
        public <T extends Comparable<?>> PredicateBuilder andLt(boolean condition, @NotNull ComparableExpression<T> expression, @NotNull T value) {
            if (condition) {
                conditions.add(expression.lt(value));
            }
            return this;
        }

        /**
         * Numeric expressions are not ComparableExpression in Querydsl, hence this separate
         * overload; a null value adds nothing.
         */
        public <T extends Number & Comparable<?>> PredicateBuilder andLt(@NotNull NumberExpression<T> expression, @NotNull T value) {
            return andLt(value != null, expression, value);
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andLt(boolean condition, @NotNull NumberExpression<T> expression, @NotNull T value) {
            // Adds field < value.
            if (condition) {
                conditions.add(expression.lt(value));
            }
            return this;
        }

        public <T extends Comparable<?>> PredicateBuilder andLoe(@NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Same blank-string and null handling as andLt, for less-or-equal.
            if (value instanceof String) {
                if (StringUtils.hasText((String) value)) {
                    conditions.add(expression.loe(value));
                }
                return this;
            } else {
                return andLoe(value != null, expression, value);
            }
        }

        public <T extends Comparable<?>> PredicateBuilder andLoe(boolean condition, @NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Adds field <= value.
            if (condition) {
                conditions.add(expression.loe(value));
            }
            return this;
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andLoe(@NotNull NumberExpression<T> expression, @NotNull T value) {
            // Numeric less-or-equal; null adds nothing.
            return andLoe(value != null, expression, value);
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andLoe(boolean condition, @NotNull NumberExpression<T> expression, @NotNull T value) {
            // Adds field <= value for numbers.
            if (condition) {
                conditions.add(expression.loe(value));
            }
            return this;
        }

        public <T extends Comparable<?>> PredicateBuilder andGt(@NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Same blank-string and null handling, for strictly greater.
            if (value instanceof String) {
                if (StringUtils.hasText((String) value)) {
                    conditions.add(expression.gt(value));
                }
                return this;
            } else {
                return andGt(value != null, expression, value);
            }
        }

        public <T extends Comparable<?>> PredicateBuilder andGt(boolean condition, @NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Adds field > value.
            if (condition) {
                conditions.add(expression.gt(value));
            }
            return this;
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andGt(@NotNull NumberExpression<T> expression, @NotNull T value) {
            // Numeric greater-than; null adds nothing.
            return andGt(value != null, expression, value);
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andGt(boolean condition, @NotNull NumberExpression<T> expression, @NotNull T value) {
            // Adds field > value for numbers.
            if (condition) {
                conditions.add(expression.gt(value));
            }
            return this;
        }

        public <T extends Comparable<?>> PredicateBuilder andGoe(@NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Same blank-string and null handling, for greater-or-equal.
            if (value instanceof String) {
                if (StringUtils.hasText((String) value)) {
                    conditions.add(expression.goe(value));
                }
                return this;
            } else {
                return andGoe(value != null, expression, value);
            }
        }

        public <T extends Comparable<?>> PredicateBuilder andGoe(boolean condition, @NotNull ComparableExpression<T> expression, @NotNull T value) {
            // Adds field >= value.
            if (condition) {
                conditions.add(expression.goe(value));
            }
            return this;
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andGoe(@NotNull NumberExpression<T> expression, @NotNull T value) {
            // Numeric greater-or-equal; null adds nothing.
            return andGoe(value != null, expression, value);
        }

        public <T extends Number & Comparable<?>> PredicateBuilder andGoe(boolean condition, @NotNull NumberExpression<T> expression, @NotNull T value) {
            // Adds field >= value for numbers.
            if (condition) {
                conditions.add(expression.goe(value));
            }
            return this;
        }

        public <T extends Comparable<?>> PredicateBuilder andAfter(@NotNull TemporalExpression<T> expression, @NotNull T value) {
            // A null time adds nothing; otherwise the comparison is strictly later.
            return andAfter(value != null, expression, value);
        }

        public <T extends Comparable<?>> PredicateBuilder andAfter(boolean condition, @NotNull TemporalExpression<T> expression, @NotNull T value) {
            if (condition) {
                // after excludes the boundary value itself.
                conditions.add(expression.after(value));
            }
            return this;
        }

        public <T extends Comparable<?>> PredicateBuilder andBefore(@NotNull TemporalExpression<T> expression, @NotNull T value) {
            // A null time adds nothing; otherwise the comparison is strictly earlier.
            return andBefore(value != null, expression, value);
        }

        public <T extends Comparable<?>> PredicateBuilder andBefore(boolean condition, @NotNull TemporalExpression<T> expression, @NotNull T value) {
            if (condition) {
                // before excludes the boundary value itself.
                conditions.add(expression.before(value));
            }
            return this;
        }

        public <T extends Comparable<?>> PredicateBuilder andBetween(@NotNull TemporalExpression<T> expression, T start, T end) {
            // Always active; nulls at either end decide which comparison is used.
            return andBetween(true, expression, start, end);
        }

        public <T extends Comparable<?>> PredicateBuilder andBetween(boolean condition, @NotNull TemporalExpression<T> expression, T start, T end) {
            if (condition) {
                // With both ends set, SQL BETWEEN includes both boundaries.
                if (start != null && end != null) {
                    conditions.add(expression.between(start, end));
                    return this;
                }
                // A one-sided range uses strict comparisons: only a start of 10:00 adds field >
                // 10:00, so a row exactly at 10:00 matches the two-sided form but not this one.
                if (start != null) {
                    conditions.add(expression.after(start));
                }
                // With both ends null, nothing is added.
                if (end != null) {
                    conditions.add(expression.before(end));
                }
            }
            return this;
        }

        public <T> PredicateBuilder andNotNull(boolean condition, @NotNull SimpleExpression<T> expression) {
            if (condition) {
                // Adds IS NOT NULL only when the flag is true.
                conditions.add(expression.isNotNull());
            }
            return this;
        }

        public <T> PredicateBuilder andIsNull(boolean condition, @NotNull SimpleExpression<T> expression) {
            if (condition) {
                // Adds IS NULL only when the flag is true.
                conditions.add(expression.isNull());
            }
            return this;
        }

        public PredicateBuilder andLike(@NotNull StringExpression expression, @NotBlank String value) {
            // Null or blank input adds nothing; otherwise the value goes through
            // normalizeLikeValue.
            return andLike(StringUtils.hasText(value), expression, value);
        }

        public PredicateBuilder andLike(boolean condition, @NotNull StringExpression expression, @NotNull String value) {
            if (condition) {
                // A plain value becomes a contains match, while a value already starting or ending
                // with % is used as given.
                conditions.add(expression.like(normalizeLikeValue(value)));
            }
            return this;
        }

        public PredicateBuilder andLike(@NotNull StringExpression[] expressions, @NotNull String value) {
            return andLike(StringUtils.hasText(value), expressions, value);
        }

        public PredicateBuilder andLike(boolean condition, @NotNull StringExpression[] expressions, @NotNull String value) {
            if (condition) {
                // The keyword is normalized once and shared by every expression.
                String keyword = normalizeLikeValue(value);
                BooleanExpression exp = null;
                // Null entries in the array are skipped; the rest are ORed, so a match in any one
                // field satisfies the condition.
                for (StringExpression expression : expressions) {
                    if (expression != null) {
                        exp = exp == null
                                ? expression.like(keyword)
                                : exp.or(expression.like(keyword));
                    }
                }
                conditions.add(exp);
            }
            return this;
        }

        public PredicateBuilder andLike(@NotNull StringExpression expression, @NotEmpty Collection<String> values) {
            // An empty or null collection adds nothing.
            return andLike(CollUtil.isNotEmpty(values), expression, values);
        }

        public PredicateBuilder andLike(boolean condition, @NotNull StringExpression expression, @NotEmpty Collection<String> values) {
            if (!condition) {
                return this;
            }

            // Blank values are removed and duplicates collapse through the Set, whose iteration
            // order is unspecified.
            Set<String> valList = values == null
                    ? Collections.emptySet()
                    : values.stream()
                    .filter(StringUtils::hasText)
                    .collect(Collectors.toSet());
            // When every value was blank, nothing is added rather than an empty OR.
            if (valList.isEmpty()) {
                return this;
            }
            BooleanExpression exp = null;
            // Each value is normalized and ORed: ["ab", "cd"] gives field LIKE '%ab%' OR field
            // LIKE '%cd%'.
            for (String v : valList) {
                exp = exp == null
                        ? expression.like(normalizeLikeValue(v))
                        : exp.or(expression.like(normalizeLikeValue(v)));
            }
            conditions.add(exp);

            return this;
        }

        public PredicateBuilder andLeftLike(@NotNull StringExpression expression, @NotBlank String value) {
            // Blank input adds nothing.
            return andLeftLike(StringUtils.hasText(value), expression, value);
        }

        public PredicateBuilder andLeftLike(boolean condition, @NotNull StringExpression expression, @NotBlank String value) {
            if (condition) {
                // A leading % matches values ending with the input: "abc" gives LIKE '%abc', which
                // matches "xabc" but not "abcx". No other wrapping is applied.
                conditions.add(expression.like("%" + value));
            }
            return this;
        }

        public PredicateBuilder andLeftLike(@NotNull StringExpression[] expressions, @NotBlank String value) {
            // Blank input adds nothing.
            return andLeftLike(StringUtils.hasText(value), expressions, value);
        }

        public PredicateBuilder andLeftLike(boolean condition, @NotNull StringExpression[] expressions, @NotBlank String value) {
            if (condition) {
                // The suffix pattern is ORed across all non-null expressions.
                String keyword = "%" + value;
                BooleanExpression exp = null;
                for (StringExpression expression : expressions) {
                    if (expression != null) {
                        exp = exp == null
                                ? expression.like(keyword)
                                : exp.or(expression.like(keyword));
                    }
                }
                conditions.add(exp);
            }
            return this;
        }

        public PredicateBuilder andLeftLike(@NotNull StringExpression expression, @NotEmpty Collection<String> values) {
            // An empty collection adds nothing.
            return andLeftLike(CollUtil.isNotEmpty(values), expression, values);
        }

        public PredicateBuilder andLeftLike(boolean condition, @NotNull StringExpression expression, @NotEmpty Collection<String> values) {
            if (!condition) {
                return this;
            }

            // Blank values are dropped and duplicates removed before the ends-with patterns are
            // ORed.
            Set<String> valList = values == null
                    ? Collections.emptySet()
                    : values.stream()
                    .filter(StringUtils::hasText)
                    .collect(Collectors.toSet());
            // When only blanks were given, nothing is added.
            if (valList.isEmpty()) {
                return this;
            }
            BooleanExpression exp = null;
            for (String v : valList) {
                exp = exp == null
                        ? expression.like("%" + v)
                        : exp.or(expression.like("%" + v));
            }
            conditions.add(exp);

            return this;
        }

        public PredicateBuilder andRightLike(@NotNull StringExpression expression, @NotBlank String value) {
            // Blank input adds nothing.
            return andRightLike(StringUtils.hasText(value), expression, value);
        }

        public PredicateBuilder andRightLike(boolean condition, @NotNull StringExpression expression, @NotBlank String value) {
            if (condition) {
                // A trailing % matches values starting with the input: "abc" gives LIKE 'abc%'.
                conditions.add(expression.like(value + "%"));
            }
            return this;
        }

        public PredicateBuilder andRightLike(@NotNull StringExpression[] expressions, @NotBlank String value) {
            // Blank input adds nothing.
            return andRightLike(StringUtils.hasText(value), expressions, value);
        }

        public PredicateBuilder andRightLike(boolean condition, @NotNull StringExpression[] expressions, @NotBlank String value) {
            if (condition) {
                // The prefix pattern is ORed across all non-null expressions.
                String keyword = value + "%";
                BooleanExpression exp = null;
                for (StringExpression expression : expressions) {
                    if (expression != null) {
                        exp = exp == null
                                ? expression.like(keyword)
                                : exp.or(expression.like(keyword));
                    }
                }
                conditions.add(exp);
            }
            return this;
        }

        public PredicateBuilder andRightLike(@NotNull StringExpression expression, @NotEmpty Collection<String> values) {
            // An empty collection adds nothing.
            return andRightLike(CollUtil.isNotEmpty(values), expression, values);
        }

        public PredicateBuilder andRightLike(boolean condition, @NotNull StringExpression expression, @NotEmpty Collection<String> values) {
            if (!condition) {
                return this;
            }

            // Blank values are dropped and duplicates removed before the starts-with patterns are
            // ORed.
            Set<String> valList = values == null
                    ? Collections.emptySet()
                    : values.stream()
                    .filter(StringUtils::hasText)
                    .collect(Collectors.toSet());
            // When only blanks were given, nothing is added.
            if (valList.isEmpty()) {
                return this;
            }
            BooleanExpression exp = null;
            for (String v : valList) {
                exp = exp == null
                        ? expression.like(v + "%")
                        : exp.or(expression.like(v + "%"));
            }
            conditions.add(exp);

            return this;
        }

        public <T> PredicateBuilder andIn(@NotNull SimpleExpression<T> expression, @NotEmpty Collection<T> value) {
            // A null or empty collection adds nothing, so the query is then not filtered on this
            // field at all rather than matching no rows.
            return andIn(CollUtil.isNotEmpty(value), expression, value);
        }

        public <T> PredicateBuilder andIn(@NotNull SimpleExpression<T> expression, @NotEmpty T... value) {
            // Varargs form with the same skip-on-empty rule.
            return andIn(ArrayUtil.isNotEmpty(value), expression, value);
        }

        public <T> PredicateBuilder andIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotEmpty Collection<T> value) {
            if (condition) {
                // Null entries are removed and duplicates collapse: [1, null, 1, 2] becomes the IN
                // list {1, 2}.
                Set<T> valList = value == null
                        ? Collections.emptySet()
                        : value.stream().filter(Objects::nonNull).collect(Collectors.toSet());
                // If only nulls were given, no condition is added.
                if (CollUtil.isEmpty(valList)) {
                    return this;
                }
                conditions.add(expression.in(valList));
            }
            return this;
        }

        public <T> PredicateBuilder andIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotEmpty T... value) {
            if (condition) {
                // Array form of the same null filtering and de-duplication.
                Set<T> valList = ArrayUtil.isNotEmpty(value)
                        ? Arrays.stream(value).filter(Objects::nonNull).collect(Collectors.toSet())
                        : Collections.emptySet();
                if (CollUtil.isEmpty(valList)) {
                    return this;
                }
                conditions.add(expression.in(valList));
            }
            return this;
        }

        public <T> PredicateBuilder andIn(@NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> value) {
            // Always active; only a null subquery is skipped.
            return andIn(true, expression, value);
        }

        public <T> PredicateBuilder andIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> value) {
            // Adds field IN (subquery) when the subquery is present.
            if (condition && value != null) {
                conditions.add(expression.in(value));
            }
            return this;
        }

        public <T> PredicateBuilder andIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull Supplier<SubQueryExpression<T>> value) {
            // The supplier is only called when the condition holds.
            if (!condition) {
                return this;
            }
            return andIn(true, expression, value.get());
        }

        public <T> PredicateBuilder andNotIn(@NotNull SimpleExpression<T> expression, @NotEmpty Collection<T> value) {
            // Empty input adds nothing, so no rows are excluded.
            return andNotIn(CollUtil.isNotEmpty(value), expression, value);
        }

        public <T> PredicateBuilder andNotIn(@NotNull SimpleExpression<T> expression, @NotEmpty T... value) {
            // Varargs form with the same skip-on-empty rule.
            return andNotIn(ArrayUtil.isNotEmpty(value), expression, value);
        }

        public <T> PredicateBuilder andNotIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotEmpty Collection<T> value) {
            if (condition) {
                // Nulls are removed and duplicates collapse before building NOT IN.
                Set<T> valList = value == null
                        ? Collections.emptySet()
                        : value.stream().filter(Objects::nonNull).collect(Collectors.toSet());
                // If only nulls were given, no exclusion is added.
                if (CollUtil.isEmpty(valList)) {
                    return this;
                }
                conditions.add(expression.notIn(valList));
            }
            return this;
        }

        public <T> PredicateBuilder andNotIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotEmpty T... value) {
            if (condition) {
                // Array form of the same null filtering for NOT IN.
                Set<T> valList = value == null
                        ? Collections.emptySet()
                        : Arrays.stream(value).filter(Objects::nonNull).collect(Collectors.toSet());
                if (CollUtil.isEmpty(valList)) {
                    return this;
                }
                conditions.add(expression.notIn(valList));
            }
            return this;
        }

        public <T> PredicateBuilder andNotIn(@NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> value) {
            // Always active; only a null subquery is skipped.
            return andNotIn(true, expression, value);
        }

        public <T> PredicateBuilder andNotIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull SubQueryExpression<T> value) {
            // Adds field NOT IN (subquery) when the subquery is present.
            if (condition && value != null) {
                conditions.add(expression.notIn(value));
            }
            return this;
        }

        public <T> PredicateBuilder andNotIn(boolean condition, @NotNull SimpleExpression<T> expression, @NotNull Supplier<SubQueryExpression<T>> value) {
            // The supplier is only called when the condition holds.
            if (!condition) {
                return this;
            }
            return andNotIn(true, expression, value.get());
        }

        // -------- Tools --------
        public PredicateBuilder andOnNotBlank(String field, @NotNull Supplier<Predicate> predicate) {
            // Uses the field only as a switch: the supplier runs only when the string is not
            // blank, so it can safely use that string.
            if (CharSequenceUtil.isNotBlank(field)) {
                conditions.add(predicate.get());
            }
            return this;
        }

        public PredicateBuilder andOnNotNull(Object field, @NotNull Supplier<Predicate> predicate) {
            // The supplier runs only for a non-null field.
            if (field != null) {
                conditions.add(predicate.get());
            }
            return this;
        }

        public PredicateBuilder andOnTrue(Boolean field, @NotNull Supplier<Predicate> predicate) {
            // Runs the supplier only for Boolean.TRUE; null and false both skip it.
            if (field != null && field) {
                conditions.add(predicate.get());
            }
            return this;
        }

        public PredicateBuilder andOnFalse(Boolean field, @NotNull Supplier<Predicate> predicate) {
            // Runs the supplier only for Boolean.FALSE; null is not treated as false.
            if (field != null && !field) {
                conditions.add(predicate.get());
            }
            return this;
        }

        // -------- Handle --------
        public Predicate build() {
            // No conditions gives null, which where clauses here treat as no filter.
            if (conditions.isEmpty()) {
                return null;
            }

            // All collected conditions are ANDed in insertion order.
            return ExpressionUtils.allOf(conditions);
        }

        public Predicate buildOr() {
            // Empty gives null, the same as build.
            if (conditions.isEmpty()) {
                return null;
            }

            // Conditions are ORed instead, so any one of them matching is enough.
            return ExpressionUtils.anyOf(conditions);
        }

        private String normalizeLikeValue(String value) {
            // A null value stays null.
            if (value == null) {
                return null;
            }

            // Only a value with no % at either end is wrapped: "abc" becomes "%abc%", while "abc%"
            // or "%abc" pass through unchanged.
            if (!value.startsWith("%") && !value.endsWith("%")) {
                return "%" + value + "%";
            }
            return value;
        }
    }

    /**
     * Setter injection fills the fields declared at the top; subclass constructors run before it,
     * so they cannot use the query factory.
     */
    @Autowired
    public void setJpaQueryFactory(JPAQueryFactory jpaQueryFactory) {
        this.jpaQueryFactory = jpaQueryFactory;
    }

    /**
     * Spring supplies the EntityManager used for persistence calls and for Blaze queries.
     */
    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Injected Blaze-Persistence factory used only in counting and paging.
     */
    @Autowired
    public void setCriteriaBuilderFactory(CriteriaBuilderFactory criteriaBuilderFactory) {
        this.criteriaBuilderFactory = criteriaBuilderFactory;
    }

    /**
     * Injected properties whose clear-cache size governs the batch save.
     */
    @Autowired
    public void setCloudtJpaProperties(CloudtJpaProperties cloudtJpaProperties) {
        this.cloudtJpaProperties = cloudtJpaProperties;
    }
}
