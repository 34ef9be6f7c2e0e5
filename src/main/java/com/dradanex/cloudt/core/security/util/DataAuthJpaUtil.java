/*
 * Restricts QueryDSL-built JPA queries to the rows the current user may see, using the security
 * columns of a QBaseModel bound to the caller's entity path. Both public entry points read the
 * current user and the RouteKey request header, then run preCheck. preCheck returns an always-true
 * predicate when the shared static switch is off, no user is logged in, or the user is a system or
 * tenant admin. Otherwise it returns an OR of BU, user and OU id matches plus a creator match. The
 * switch starts false and changes only through setDataPermissionEnable.
 */
package com.dradanex.cloudt.core.security.util;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.datasecurity.dataauth.AuthScope;
import com.dradanex.cloudt.common.base.QBaseModel;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Deprecated(forRemoval = true, since = "3.2.0")
public class DataAuthJpaUtil {

    /**
     * Name of the HTTP request header read by getRequestSysDataRoute; its value is handed to
     * sysDataRoleOperation as the route.
     */
    private static final String ROUTE_KEY = "RouteKey";

    private DataAuthJpaUtil() {
    }

    /**
     * Class-wide switch shared by every caller in the JVM; while it is false, preCheck
     * short-circuits to an always-true predicate, so no query is restricted.
     */
    private static boolean dataPermissionEnable = false;


    /**
     * 数据权限过滤器，无OU管控控制，不限阈值
     *
     * @param query              Q对象
     * @param metadata           数据权限配置信息
     * @param <T>                DTO
     */
    public static <T> void dataAuthJpaFilter(JPAQuery<T> query, PathMetadata metadata) {
        // A null threshold means child BU ids and child user ids are added with no size cap.
        dataAuthFilter(query, metadata, null);
    }

    /**
     * 数据权限过滤器，无OU管控控制，自定义阈值
     *
     * @param query              Q对象
     * @param metadata           数据权限配置信息
     * @param threshold          阈值
     * @param <T>                DTO
     */
    public static <T> void dataAuthJpaFilter(JPAQuery<T> query, PathMetadata metadata, int threshold) {
        // The int is boxed to a non-null Integer, so this overload always applies a cap;
        // buildCodePathPredicate shows how the cap is compared.
        dataAuthFilter(query, metadata, threshold);
    }

    private static <T> void dataAuthFilter(JPAQuery<T> query, PathMetadata metadata, Integer threshold) {

        GeneralUserDetails user = SecurityContextUtil.currentUser();
        QBaseModel qBaseModel = new QBaseModel(metadata);

        //校验
        String route = getRequestSysDataRoute();
        // A non-null result from preCheck is applied as-is and ends the method, so the code-path
        // step below runs only when preCheck returns null.
        Predicate predicate = preCheck(user, qBaseModel, route);
        if(predicate!=null){
            query.where(predicate);
            return;
        }

        // Here the scope is requested with isCodePath true, whereas preCheck passes false.
        AuthScope authScope = sysDataRoleOperation(user, route, true);
        buildCodePathPredicate(query, qBaseModel, user, authScope, threshold);
    }


    public static Predicate dataAuthJpaPredicate(PathMetadata metadata) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        QBaseModel qBaseModel = new QBaseModel(metadata);

        //校验
        String route = getRequestSysDataRoute();
        Predicate predicate = preCheck(user, qBaseModel, route);
        if(predicate!=null){
            return predicate;
        }

        return null;
    }

    /**
     * 数据权限预校验
     *
     * @param user User信息
     * @return 过滤条件
     */
    private static Predicate preCheck(GeneralUserDetails user, QBaseModel qBaseModel, String route) {
        //系统级开关
        if(!dataPermissionEnable){
            // 1=1 is a constant-true SQL template, so adding it to a where clause leaves the
            // result set unchanged.
            return Expressions.booleanTemplate("1=1");
        }

        // 未登录
        if (user == null || user.getUser() == null) {
            // A missing user, or a details object with no wrapped user, is treated as
            // unrestricted; this check also guards the getUser().getId() call in
            // buildIdInPredicate.
            return Expressions.booleanTemplate("1=1");
        }


        // 超管
        boolean isAdmin = user.isSystemAdmin() || user.isTenantAdmin();
        if (isAdmin) {
            return Expressions.booleanTemplate("1=1");
        }

        // The non-code-path scope feeds buildIdInPredicate, which reads only the direct BU, user
        // and OU id sets.
        AuthScope authScope = sysDataRoleOperation(user, route, false);

        return buildIdInPredicate(qBaseModel, user, authScope);
    }


    /**
     * 构建查询路径相关条件
     *
     * @param query         Query
     * @param qBaseModel    qBaseModel
     * @param user          User信息
     * @param authScope     权限范围信息
     * @param threshold     阈值配置
     * @param <T>           T
     */
    private static <T> void buildCodePathPredicate(JPAQuery<T> query, QBaseModel qBaseModel, GeneralUserDetails user, AuthScope authScope, Integer threshold){
        List<Predicate> predicates = new ArrayList<>();
        Set<Long> buIds = new HashSet<>();
        Set<Long> empIds = new HashSet<>();


        // BU ids are merged into a set, so an id present in both the direct and the customized
        // list counts once.
        if(CollectionUtils.isNotEmpty(authScope.getBuIds())){
            buIds.addAll(authScope.getBuIds());
        }
        if(CollectionUtils.isNotEmpty(authScope.getCustomizedBuIds())){
            buIds.addAll(authScope.getCustomizedBuIds());
        }
        //子BU ids未超过阈值时才加入
        if(CollectionUtils.isNotEmpty(authScope.getChildBuIds())
                && CollectionUtils.isNotEmpty(authScope.getBuCodePath())) {
            // The cap adds the merged direct size to the raw child list size. For example, 3
            // merged ids, 5 children and a threshold of 6 give 8 > 6, so all children are dropped,
            // while a threshold of 8 or null adds them. Children are also skipped unless the BU
            // code path is non-empty.
            if((threshold==null || buIds.size() + authScope.getChildBuIds().size() <= threshold)) {
                buIds.addAll(authScope.getChildBuIds());
            }
        }
        if(CollectionUtils.isNotEmpty(buIds)){
            predicates.add(qBaseModel.secBuId.in(buIds));
        }


        if(CollectionUtils.isNotEmpty(authScope.getEmpIds())){
            empIds.addAll(authScope.getEmpIds());
        }
        if(CollectionUtils.isNotEmpty(authScope.getCustomizedEmpIds())){
            empIds.addAll(authScope.getCustomizedEmpIds());
        }
        //子User ids未超过阈值时才加入
        if(CollectionUtils.isNotEmpty(authScope.getChildEmpIds())
                && CollectionUtils.isNotEmpty(authScope.getEmpCodePath())) {
            // Same cap as for BUs but applied to user ids on its own, so one set can take its
            // children while the other does not.
            if(threshold==null || empIds.size() + authScope.getChildEmpIds().size() <= threshold) {
                empIds.addAll(authScope.getChildEmpIds());
            }
        }
        if(CollectionUtils.isNotEmpty(empIds)){
            predicates.add(qBaseModel.secUserId.in(empIds));
        }


        if(CollectionUtils.isNotEmpty(authScope.getOuIds())){
            // OU ids have no children and no threshold; the direct set is used whenever it is
            // non-empty.
            predicates.add(qBaseModel.secOuId.in(authScope.getOuIds()));
        }

        if (CollectionUtils.isNotEmpty(predicates)) {
            // The creator match is added only when some scope predicate exists, so an empty scope
            // adds no where clause at all rather than limiting the user to their own rows.
            predicates.add(qBaseModel.createUserId.eq(user.getUser().getId()));
            // anyOf joins with OR: a row passes if its BU, user or OU id is in scope or if the
            // current user created it.
            query.where(ExpressionUtils.anyOf(predicates));
        }

    }

    /**
     * 构建查询BU/人/组织ID相关条件
     *
     * @param qBaseModel    qBaseModel
     * @param user          User信息
     * @param authScope     权限范围信息
     * @return 构建的Predicate
     */
    private static Predicate buildIdInPredicate(QBaseModel qBaseModel, GeneralUserDetails user, AuthScope authScope){

        // Only the direct id sets are read here; the customized and child ids in the scope do not
        // affect this predicate.
        Set<Long> buIds = authScope.getBuIds();

        Set<Long> userIds = authScope.getEmpIds();

        Set<Long> ouIds = authScope.getOuIds();

        List<Predicate> predicates = new ArrayList<>();

        if(CollectionUtils.isNotEmpty(buIds)){
            predicates.add(qBaseModel.secBuId.in(buIds));
        }
        if(CollectionUtils.isNotEmpty(userIds)){
            predicates.add(qBaseModel.secUserId.in(userIds));
        }
        if(CollectionUtils.isNotEmpty(ouIds)){
            predicates.add(qBaseModel.secOuId.in(ouIds));
        }

        if (CollectionUtils.isNotEmpty(predicates)) {
            predicates.add(qBaseModel.createUserId.eq(user.getUser().getId()));
            return ExpressionUtils.anyOf(predicates);
        }

        // With no id in scope at all, the result is the constant-true predicate, so the row set is
        // not narrowed.
        return Expressions.booleanTemplate("1=1");
    }

    // 返回空的权限范围
    private static AuthScope sysDataRoleOperation(GeneralUserDetails user, String route, boolean isCodePath) {
        // Returns a new AuthScope on every call; user, route and isCodePath do not affect the
        // result.
        return new AuthScope();
    }

    /**
     * 从请求头读取数据权限路由
     *
     * @return 路由值，无请求上下文时为null
     */
    private static String getRequestSysDataRoute() {
        // RequestContextHolder is thread-bound, so on a thread with no bound request there are no
        // attributes and the route is null.
        if(RequestContextHolder.getRequestAttributes() == null){
            return null;
        }
        // The cast requires the bound attributes to be servlet-based; getHeader yields null when
        // the header is absent.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        return request.getHeader(ROUTE_KEY);
    }

    /**
     * 设置数据权限开关
     *
     * @param dataPermissionEnable 数据权限开关
     */
    public static void setDataPermissionEnable(boolean dataPermissionEnable) {
        // Changes the static switch for every later call from any thread, not only the caller's.
        DataAuthJpaUtil.dataPermissionEnable = dataPermissionEnable;
    }
}
