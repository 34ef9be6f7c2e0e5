/*
 * Keeps entities in nested-set trees: each row carries lft/rgt bounds, a parent id (pId, -1 for a
 * root), a rootId naming its tree and a depth. The public methods add, move, remove and rebuild
 * nodes, and build Querydsl predicates for ancestor and descendant queries. A move is done in four
 * steps: load the subtree, detach the node, re-add it at the target, then re-attach the
 * descendants one by one. Every structural change shifts lft/rgt with bulk update queries scoped
 * to one rootId and also sets the same values on the in-memory entity. All column paths are built
 * lazily by name from qModel and shared through pathCache.
 */
package com.dradanex.boot.jpa.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.blazebit.persistence.querydsl.BlazeJPAQuery;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.model.bo.TreeNodeBO;
import com.dradanex.boot.model.entity.BaseTreeModel;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.jpa.JPAExpressions;
import com.querydsl.jpa.JPQLQuery;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAUpdateClause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 基础树Repo类
 */
@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public abstract class BaseTreeRepoProc<T extends BaseTreeModel> extends BaseRepoProc<T> {

    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(BaseTreeRepoProc.class);

    // Query root for the tree entity. Every path getter resolves its columns against it, so it
    // must describe the same entity as the one passed to the base class.
    protected final EntityPathBase<T> qModel;

    public BaseTreeRepoProc(@NotNull EntityPathBase<T> qModel) {
        super(qModel);
        this.qModel = qModel;
    }

    //region 维护相关
    /**
     * <p>
     * 1. 新增
     * <p>
     * 2. 根据指定位置, 移动节点
     *
     * @param node     移动或新增的节点
     * @param parentId 父节点ID
     * @param sortNo   节点顺序号
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveTreeNode(@NotNull T node, Long parentId, Integer sortNo) {
        // A null parent means "root level"; -1 is the parent marker used throughout for roots.
        parentId = ObjectUtil.defaultIfNull(parentId, -1L);
        // Turns the sort position into the id of the sibling that should end up directly to the
        // node's left, or null when no sibling comes before it.
        Long leftNodeId = findLeftNodeId(parentId, sortNo);
        saveTreeNode(node, parentId, leftNodeId);
    }

    /**
     * <p>
     * 1. 新增
     * <p>
     * 2. 根据指定位置, 移动节点
     *
     * @param node       移动或新增的节点
     * @param parentId   父节点ID
     * @param leftNodeId 左节点ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveTreeNode(@NotNull T node, Long parentId, Long leftNodeId) {
        // Tree columns are written with update queries keyed by id, so the row must already exist.
        Assert.notNull(node.getId(), "请先保存节点信息");
        parentId = ObjectUtil.defaultIfNull(parentId, -1L);

        // 新增
        if (node.getLft() == null) {
            addNode(node, parentId, leftNodeId);
            return;
        }

        // An already placed node given no parent is returned unchanged; this path never turns an
        // existing node into a root.
        if (parentId == -1) {
            return;
        }

        // 忽略相同位置的移动操作
        if (leftNodeId != null && node.getLft().longValue() == leftNodeId.longValue()) {
            return;
        }

        // 忽略相同位置的移动操作
        if (leftNodeId == null && parentId.longValue() == node.getPId().longValue()) {
            return;
        }

        // 修改
        moveNode(node, parentId, leftNodeId);
    }

    /**
     * <p>
     * 根据指定位置, 移动节点
     *
     * @param node       移动的节点
     * @param parentId   父节点ID
     * @param leftNodeId 左节点ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void moveNode(@NotNull T node, @NotNull Long parentId, Long leftNodeId) {
        TreeNodeBO parentNode = null;
        TreeNodeBO leftNode = null;

        // A given left sibling must exist. Without one, the parent's current last child becomes
        // the left sibling, so the node is appended at the end.
        if (leftNodeId != null) {
            leftNode = getNodeInfo(leftNodeId);
            Assert.notNull(leftNode, "左节点不存在");
        } else if (parentId != -1) {
            // If the last child found is the node itself, moveNodeByLeftNode detects that the ids
            // match and stops.
            leftNode = getLastChildNode(parentId);
            if (leftNode == null) {
                parentNode = getNodeInfo(parentId);
                Assert.notNull(parentNode, "父节点不存在");
            }
        }

        // Both nodes null here means parentId was -1, and the private overload makes the node a
        // root of its own tree.
        moveNode(node, parentNode, leftNode);
    }

    /**
     * <p>
     * 是否存在子节点
     *
     * @param node 节点信息
     * @return 存在子节点则返回true, 否则false
     */
    public boolean existsChildNode(@NotNull T node) {
        if (node.getLft() == null) {
            return false;
        }
        // A leaf always has rgt = lft + 1. For example, (3,4) gives 1 and is a leaf, while (3,8)
        // encloses two more nodes.
        return node.getRgt() - node.getLft() > 1;
    }

    /**
     * <p>
     * 判断节点是否是指定父节点的子节点
     *
     * @param nodeId 要查询的节点ID
     * @param parentId 父节点ID
     * @return 若指定节点是目标父节点的子节点, 则返回true, 否则false
     */
    public boolean isChildNode(@NotNull Long nodeId, @NotNull Long parentId) {
        // Rejecting equal ids here also keeps Set.of below from throwing on a duplicate element.
        if (nodeId == null || parentId == null || Objects.equals(nodeId, parentId)) {
            return false;
        }
        final Map<Long, TreeNodeBO> nodeInfoMap = getNodeInfo(Set.of(nodeId, parentId));

        final TreeNodeBO node = nodeInfoMap.get(nodeId);
        if (node == null || node.getLft() == null) {
            return false;
        }

        final TreeNodeBO parentNode = nodeInfoMap.get(parentId);
        if (parentNode == null || parentNode.getLft() == null) {
            return false;
        }
        if (!Objects.equals(node.getRootId(), parentNode.getRootId())) {
            return false;
        }

        // Strict containment within the same tree matches descendants at any depth, not only
        // direct children.
        return node.getLft() > parentNode.getLft() && node.getRgt() < parentNode.getRgt();
    }

    /**
     * <p>
     * 判断节点是否是指定父节点的子节点或兄弟节点
     *
     * @param nodeId 要查询的节点ID
     * @param parentId 父节点ID
     * @return 若指定节点是目标父节点的子节点或兄弟节点, 则返回true, 否则false
     */
    public boolean isChildOrBrotherNode(@NotNull Long nodeId, @NotNull Long parentId) {
        if (nodeId == null || parentId == null || Objects.equals(nodeId, parentId)) {
            return false;
        }
        // Fetches both nodes in one query. An id with no row is simply absent from the map.
        final Map<Long, TreeNodeBO> nodeInfoMap = getNodeInfo(Set.of(nodeId, parentId));

        final TreeNodeBO node = nodeInfoMap.get(nodeId);
        if (node == null || node.getLft() == null) {
            throw new IllegalArgumentException("当前节点非树节点");
        }

        final TreeNodeBO parentNode = nodeInfoMap.get(parentId);
        if (parentNode == null || parentNode.getLft() == null) {
            throw new IllegalArgumentException("父节点非树节点");
        }
        if (!Objects.equals(node.getRootId(), parentNode.getRootId())) {
            return false;
        }

        // Nodes with equal parent ids are siblings. Two roots also pass this check only if they
        // share a rootId.
        if (Objects.equals(node.getPid(), parentNode.getPid())) {
            return true;
        }

        return node.getLft() > parentNode.getLft() && node.getRgt() < parentNode.getRgt();
    }

    /**
     * <p>
     * 同{@link #isChildNode(Long, Long)}
     *
     * @param nodeId 要查询的节点ID
     * @param parentId 父节点ID
     * @return 若指定节点是目标父节点的子节点, 则返回true, 否则false
     */
    public boolean isParentNode(@NotNull Long nodeId, @NotNull Long parentId) {
        // Delegates with the same argument order, so it has exactly the meaning and results of
        // isChildNode.
        return isChildNode(nodeId, parentId);
    }

    /**
     * <p>
     * 同{@link #isChildOrBrotherNode(Long, Long)}
     *
     * @param nodeId 要查询的节点ID
     * @param parentId 父节点ID
     * @return 若指定节点是目标父节点的子节点或兄弟节点, 则返回true, 否则false
     */
    public boolean isParentOrBrotherNode(@NotNull Long nodeId, @NotNull Long parentId) {
        return isChildOrBrotherNode(nodeId, parentId);
    }

    /**
     * <p>
     * 查找插入位置左侧节点
     *
     * @param parentId 父节点ID
     * @param sortNo   顺序号
     * @return 返回插入位置左节点
     */
    public Long findLeftNodeId(Long parentId, Integer sortNo) {
        parentId = ObjectUtil.defaultIfNull(parentId, -1L);
        // Restricts the search to direct children of the parent and, when sortNo is given, to
        // those ordered before it. A null sortNo keeps every child, so the last child is returned.
        final Predicate predicate = PredicateBuilder.builder()
                .andEq(true, getPidPath(), parentId)
                .and(sortNo != null, () -> getSortNoPath().lt(sortNo))
                .build();

        // Taking the highest lft picks the rightmost qualifying sibling. For example, siblings
        // with sortNo 1, 2, 3 at lft 2, 4, 6 and sortNo=3 leave lft 2 and 4, so the sibling with
        // sortNo 2 is returned. Querydsl's fetchOne returns null when no row matches.
        return jpaQueryFactory.select(getIdPath())
                .from(qModel)
                .where(predicate)
                .orderBy(getLftPath().desc())
                .limit(1)
                .fetchOne();
    }

    /**
     * <p>
     * 根据父节点查找最大sortNo
     *
     * @param parentId 父节点ID
     * @return 返回最大顺序号
     */
    public Integer findMaxSortNo(Long parentId) {
        parentId = ObjectUtil.defaultIfNull(parentId, -1L);
        // A max over direct children, scoped only by pId, so it covers roots when parentId is -1.
        final Integer value = jpaQueryFactory.select(getSortNoPath().max())
                .from(qModel)
                .where(getPidPath().eq(parentId))
                .fetchOne();
        // A parent with no children yields a null max, reported as 0.
        return ObjectUtil.defaultIfNull(value, 0);
    }

    /**
     * <p>
     * 移除树节点信息
     *
     * @param node 待移除的节点
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeTreeNode(@NotNull T node) {
        if (node.getLft() == null) {
            return;
        }

        final NumberPath<Integer> pathLeft = getLftPath();
        final NumberPath<Integer> pathRight = getRgtPath();
        final NumberPath<Long> pathRoot = getRootPath();
        // Width counts the node and all its descendants. For example, A(2,7) with children (3,4)
        // and (5,6) gives 6.
        final int width = node.getRgt() - node.getLft() + 1;

        // 清空子节点的树信息
        jpaQueryFactory.update(qModel)
                .setNull(pathLeft)
                .setNull(pathRight)
                .setNull(getPidPath())
                .setNull(pathRoot)
                .setNull(getDepthPath())
                .where(pathLeft.gt(node.getLft())
                        .and(pathRight.lt(node.getRgt()))
                        .and(pathRoot.eq(node.getRootId())))
                .execute();

        // 左节点减去子树宽度
        jpaQueryFactory.update(qModel)
                .set(pathLeft, pathLeft.subtract(width))
                .where(pathLeft.gt(node.getLft())
                        .and(pathRoot.eq(node.getRootId())))
                .execute();

        // 右节点减去子树宽度
        jpaQueryFactory.update(qModel)
                .set(pathRight, pathRight.subtract(width))
                .where(pathRight.gt(node.getRgt())
                        .and(pathRoot.eq(node.getRootId())))
                .execute();

        // The three updates run in order. Descendants are cleared first, so their null lft/rgt no
        // longer match the shift conditions. Nodes to the right then have lft reduced, and nodes
        // with rgt beyond the node (right siblings and ancestors) have rgt reduced. For example,
        // removing A(2,7) from root(1,10) with D(8,9) leaves D(2,3) and root(1,4).
        node.setLft(null);
        node.setRgt(null);
        node.setPId(null);
        node.setRootId(null);
        node.setDepth(null);

        // Only the node itself is saved through the entity. Its descendants keep their rows but
        // drop out of every tree.
        super.save(node);
    }

    /**
     * <p>
     * 找出树状结构数据
     *
     * @param pId        若为空, 则查询所有树, 否则查询当前树
     * @param nodePredicate 若除当前节点以外节点不满足上述条件，则不添加
     * @param nodeMapper    将节点信息转成目标类型
     * @return 返回值
     */
    public <R> List<R> getTree(Long pId, Predicate predicate, java.util.function.Predicate<T> nodePredicate, Function<T, R> nodeMapper) {
        Predicate condition = null;
        if (pId != null) {
            TreeNodeBO nodeInfo = getNodeInfo(pId);
            Assert.notNull(nodeInfo, "节点[" + pId + "]不存在");
            // With pId given, the result is limited to that node's subtree, including the node
            // itself, within its own tree.
            condition = getRootPath().eq(nodeInfo.getRootId())
                    .and(getLftPath().goe(nodeInfo.getLft()))
                    .and(getRgtPath().loe(nodeInfo.getRgt()));
        }
        if (predicate != null) {
            condition = andPredicate(condition, predicate);
        }

        List<T> treeNodeList = jpaQueryFactory
                .select(qModel)
                .from(qModel)
                .where(condition)
                .fetch();

        // An empty result is returned as it is, without going through the mapper.
        if (treeNodeList.isEmpty()) {
            return (List<R>) treeNodeList;
        }

        // Nodes failing nodePredicate are dropped together with their whole subtrees.
        treeNodeList = filterTreeNode(treeNodeList, nodePredicate);

        // Without a mapper the entities themselves are returned, so the caller's R must be T.
        if (nodeMapper == null) {
            return (List<R>) treeNodeList;
        }

        return treeNodeList.stream().map(nodeMapper).collect(Collectors.toList());
    }

    /**
     * <p>
     * 重构树, 根据pid重新生成树信息
     *
     * @param rootId 要重构的树的根节点，重构所有树指定为null
     * @param getParentId  获取父节点ID，若无父节点返回null
     */
    @Transactional(rollbackFor = Exception.class)
    public void rebuildTree(Long rootId, @NotNull Function<T, Long> getParentId) {
        logger.info("重构树：{}", rootId);

        // 1. 清空树信息
        clearAllNodeInfo(rootId);

        // 2. 查询所有数据
        final List<T> dataList = jpaQueryFactory.selectFrom(qModel)
                .where(rootId == null ? null : getRootPath().eq(rootId))
                .fetch();
        // With no rows the rebuild stops right after the clear step, leaving the fetched rows
        // without pid, lft and rgt.
        if (dataList.isEmpty()) {
            return;
        }

        // 3. 按照父ID分组
        final Map<Long, List<T>> dataMaps = dataList.stream()
                .collect(Collectors.groupingBy(t -> {
                    final Long pId = getParentId.apply(t);
                    return ObjectUtil.defaultIfNull(pId, -1L);
                }));

        // 4. 更新父节点
        final List<T> roots = dataMaps.getOrDefault(-1L, Collections.emptyList());
        // Roots are the nodes whose supplied parent id is null. A rebuild without any root fails
        // here and the transaction rolls back.
        Assert.notEmpty(roots, "未查询到根节点数据");
        // Starts at depth 1 with parent -1. A null rootId lets each root take its own id as
        // rootId, and the lft argument is reset per root inside rebuildChildren.
        rebuildChildren(roots, -1L, null,1, 1, dataMaps);
    }
    //endregion

    //region 工具相关
    public List<Long> getIdByPid(long pid) {
        // Direct children only, found through pId rather than the lft/rgt bounds.
        return jpaQueryFactory.select(getIdPath()).from(qModel).where(getPidPath().eq(pid)).fetch();
    }

    public List<Long> getChildrenIdByPid(long pid) {
        // Descendants at every depth, excluding the node itself. A node that is missing or outside
        // any tree yields an empty list.
        final TreeNodeBO nodeInfo = getNodeInfo(pid);
        if (nodeInfo == null || nodeInfo.getLft() == null) {
            return Collections.emptyList();
        }
        return jpaQueryFactory.select(getIdPath()).from(qModel)
                .where(
                        getLftPath().gt(nodeInfo.getLft())
                                .and(getRgtPath().lt(nodeInfo.getRgt()))
                                .and(getRootPath().eq(nodeInfo.getRootId()))
                )
                .fetch();
    }
    //endregion

    //region 查询相关
    /**
     * <p>
     * 根据ID生成指定数据上层的所有数据的Predicate
     *
     * @param id ID
     * @return 返回筛选器
     */
    protected BooleanExpression predicateForParents(@NotNull Long id) {
        final TreeNodeBO nodeInfo = getNodeInfo(id);
        Assert.notNull(nodeInfo, "节点[" + id + "]不存在");
        // Uses non-strict bounds, so the result covers the node itself and all of its ancestors up
        // to the root.
        return getRootPath().eq(nodeInfo.getRootId())
                .and(getLftPath().loe(nodeInfo.getLft()))
                .and(getRgtPath().goe(nodeInfo.getRgt()));
    }

    /**
     * <p>
     * 根据ID生成指定数据下层的所有数据的Predicate
     *
     * @param id ID
     * @return 返回筛选器
     */
    protected BooleanExpression predicateForChildren(@NotNull Long id) {
        final TreeNodeBO nodeInfo = getNodeInfo(id);
        Assert.notNull(nodeInfo, "节点[" + id + "]不存在");
        // Covers the node itself and its whole subtree. Unlike getChildrenIdByPid, the node itself
        // is included.
        return getRootPath().eq(nodeInfo.getRootId())
                .and(getLftPath().goe(nodeInfo.getLft()))
                .and(getRgtPath().loe(nodeInfo.getRgt()));
    }

    /**
     * <p>
     * 是否存在子节点
     *
     * @param lft 左值
     * @param rgt 右值
     * @return 返回是否有子节点
     */
    protected boolean hasChildren(Integer lft, Integer rgt) {
        // Null bounds mean the node is not in any tree, so it has no children.
        if (lft == null || rgt == null) {
            return false;
        }
        return rgt - lft > 1;
    }

    /**
     * <p>
     * 返回满足条件的父节点数据与子节点数据的映射关系
     *
     * @param parentModel   父QModel
     * @param parentPredicate 父节点条件
     * @param predicate     子节点条件
     * @return 返回映射关系
     */
    protected Map<Long, Long> filterParentId(@NotNull EntityPathBase<T> parentModel, Predicate parentPredicate, Predicate predicate) {
        // Correlated subquery over the second alias parentModel: among the ancestors of the outer
        // row that match parentPredicate, including the row itself, it keeps the deepest one,
        // which has the highest lft. parentModel must be a different alias from qModel, or the
        // bounds would compare a row with itself.
        final JPQLQuery<Long> selectParentId = JPAExpressions
                .select(Expressions.numberPath(Long.class, parentModel, PROPERTY_ID))
                .from(parentModel).where(Expressions.numberPath(Long.class, parentModel, PROPERTY_ROOT).eq(getRootPath())
                        .and(Expressions.numberPath(Long.class, parentModel, PROPERTY_LFT).loe(getLftPath()))
                        .and(Expressions.numberPath(Long.class, parentModel, PROPERTY_RGT).goe(getRgtPath()))
                        .and(parentPredicate)
                )
                .orderBy(Expressions.numberPath(Long.class, parentModel, PROPERTY_LFT).desc())
                .limit(1);
        // Each result tuple is the outer row's id plus the id the subquery picked for it.
        final JPAQuery<Tuple> jpaQuery = jpaQueryFactory.select(getIdPath(), selectParentId)
                .from(qModel)
                .where(predicate);
        // The query metadata is handed to a Blaze-Persistence query, so the limited subquery can
        // be rendered; plain JPQL has no limit syntax for subqueries.
        final BlazeJPAQuery<Tuple> blazeJpaQuery = new BlazeJPAQuery<>(entityManager, jpaQuery.getMetadata(), criteriaBuilderFactory);
        // Rows with no matching ancestor map to -1, and a duplicate id keeps its first entry.
        return blazeJpaQuery.fetch().stream().collect(Collectors.toMap(t -> t.get(0, Long.class),
                t -> ObjectUtil.defaultIfNull(t.get(1, Long.class), -1L),
                (t1, t2) -> t1));
    }
    //endregion

    //region 内部使用
    private List<T> filterTreeNode(List<T> nodeList, java.util.function.Predicate<T> nodePredicate) {
        final List<T> filterNodes = new ArrayList<>(nodeList.size());
        // Repeats until a round excludes nothing. A node failing the predicate is excluded in one
        // round, and nodes inside it are excluded in later rounds. For example, with A(1,6),
        // B(2,5) and C(3,4), where B fails: round one drops B, round two drops C, round three
        // drops nothing, leaving A.
        while (true) {
            final List<T> candidateNodes = new ArrayList<>(nodeList.size());
            final List<T> excludeNodes = new ArrayList<>(nodeList.size());
            for (T t : nodeList) {
                boolean subNode = false;
                for (T filterNode : filterNodes) {
                    // Containment is checked only against nodes already excluded in earlier
                    // rounds, by tree and strict bounds.
                    if (filterNode.getRootId().longValue() == t.getRootId().longValue()
                            && t.getLft() > filterNode.getLft()
                            && t.getRgt() < filterNode.getRgt()) {
                        subNode = true;
                        break;
                    }
                }
                if (subNode) {
                    excludeNodes.add(t);
                    continue;
                }
                // The predicate is tested again on every surviving node in each round.
                if (nodePredicate != null && !nodePredicate.test(t)) {
                    excludeNodes.add(t);
                    continue;
                }
                candidateNodes.add(t);
            }
            nodeList = candidateNodes;
            if (excludeNodes.isEmpty()) {
                break;
            }
            filterNodes.addAll(excludeNodes);
        }
        return nodeList;
    }

    /**
     * <p>
     * 根据指定位置, 移动节点
     *
     * @param node       移动的节点
     * @param parentNode 父节点
     * @param leftNode   左节点
     */
    private void moveNode(@NotNull T node, TreeNodeBO parentNode, TreeNodeBO leftNode) {
        // Dispatch order: a left sibling wins, then an empty parent, and neither means the node
        // becomes a root.
        if (leftNode != null) {
            moveNodeByLeftNode(node, leftNode);
        } else if (parentNode != null) {
            moveNodeByParentNode(node, parentNode);
        } else {
            moveNodeByRoot(node);
        }
    }

    /**
     * 移动当前节点到指定左节点的右侧
     * <p>
     * 此方法针对已保存的节点, 已修改节点数据并保存需要调用此方法进行位置移动,
     * 不然可能会影响正常的更新, 且不保证更新到数据库
     * </p>
     *
     * @param node     要移动的节点
     * @param leftNode 左节点
     */
    private void moveNodeByLeftNode(@NotNull T node, @NotNull TreeNodeBO leftNode) {
        // Placing a node to the right of itself would make it look up its own row after removal,
        // so the move is refused.
        if (node.getId().longValue() == leftNode.getId().longValue()) {
            logger.warn("树节点移动失败，要移动的节点与左节点相同");
            return;
        }
        // 忽略相同位置的移动操作
        if (node.getPId().longValue() == leftNode.getPid() && node.getLft() - leftNode.getRgt() == 1) {
            // The node is already the next sibling after leftNode, since its lft is leftNode's rgt
            // + 1.
            return;
        }
        // Descendants must be loaded before removeTreeNode clears their tree columns in the
        // database.
        final List<T> descendants = findDescendants(node);
        removeTreeNode(node);
        // Ids are passed instead of the BO, because removal has shifted the stored bounds and
        // addNode reads them again.
        addNode(node, leftNode.getPid(), leftNode.getId());
        addDescendants(descendants);
    }

    /**
     * 移动当前节点为指定父节点的最右子节点
     * <p>
     * 此方法针对已保存的节点, 已修改节点数据并保存需要调用此方法进行位置移动,
     * 不然可能会影响正常的更新, 且不保证更新到数据库
     * </p>
     *
     * @param node       要移动的节点
     * @param parentNode 父节点
     */
    private void moveNodeByParentNode(@NotNull T node, @NotNull TreeNodeBO parentNode) {
        // 已在指定父节点下
        if (node.getPId().longValue() == parentNode.getId().longValue()) {
            logger.warn("已在指定子节点下，无需移动");
            return;
        }

        // The same sequence as moveNodeByLeftNode, with a null left sibling, so the node is
        // appended as the parent's last child.
        final List<T> descendants = findDescendants(node);
        removeTreeNode(node);
        addNode(node, parentNode.getId(), null);
        addDescendants(descendants);
    }

    /**
     * 移动到根节点
     *
     * @param node 移动的节点
     */
    private void moveNodeByRoot(@NotNull T node) {
        // The node starts a tree of its own, and addChildNode then gives each re-attached
        // descendant that node's id as rootId.
        final List<T> descendants = findDescendants(node);
        removeTreeNode(node);
        addRootNode(node);
        addDescendants(descendants);
    }

    /**
     * 获取节点的所有子孙节点, 按左值升序
     *
     * @param node 节点
     * @return 子孙节点
     */
    private List<T> findDescendants(@NotNull T node) {
        // Leaves skip the query. The result is sorted by ascending lft, which puts every parent
        // ahead of its children.
        if (!existsChildNode(node)) {
            return Collections.emptyList();
        }
        return jpaQueryFactory.selectFrom(qModel)
                .where(getRootPath().eq(node.getRootId())
                        .and(getLftPath().gt(node.getLft()))
                        .and(getRgtPath().lt(node.getRgt())))
                .orderBy(getLftPath().asc())
                .fetch();
    }

    /**
     * 按原父子关系依次重新挂载子孙节点
     *
     * @param descendants 按左值升序的子孙节点
     */
    private void addDescendants(List<T> descendants) {
        // Relies on the ascending lft order. Each descendant's parent has already been re-added,
        // so addNode finds it with non-null bounds and appends the descendant as its last child,
        // keeping sibling order.
        for (T descendant : descendants) {
            addNode(descendant, descendant.getPId(), null);
        }
    }

    /**
     * 新增为根节点
     *
     * @param node 新增的节点
     */
    private void addRootNode(@NotNull T node) {
        // 新增根节点
        node.setLft(1);
        node.setRgt(2);
        node.setPId(-1L);
        // A root is its own rootId and spans (1,2) until children are added.
        node.setRootId(node.getId());
        node.setDepth(1);

        // The same values are written to the row with an update query, so the database and the
        // entity agree.
        jpaQueryFactory.update(qModel)
                .set(getLftPath(), node.getLft())
                .set(getRgtPath(), node.getRgt())
                .set(getPidPath(), -1L)
                .set(getRootPath(), node.getRootId())
                .set(getDepthPath(), node.getDepth())
                .where(getIdPath().eq(node.getId()))
                .execute();
    }

    /**
     * <p>
     * 新增当前节点为指定父节点下的子节点
     * <p>
     * 此方法针对已保存的节点, 已修改节点数据并保存需要调用此方法进行位置移动,
     * 不然可能会影响正常的更新, 且不保证更新到数据库
     * </p>
     *
     * @param node       要新增的节点
     * @param parentId   父节点ID
     * @param leftNodeId 左节点, 为null则插入为最右子节点, 此处应为直接子节点ID
     */
    private void addNode(@NotNull T node, @NotNull Long parentId, Long leftNodeId) {
        // -1 as parent sends the node to addRootNode.
        if (parentId == -1) {
            addRootNode(node);
            return;
        }

        TreeNodeBO parentNode = null;
        TreeNodeBO leftNode = null;

        // Set.of throws if parentId and leftNodeId are equal.
        final Set<Long> tempIds = leftNodeId == null ? Set.of(parentId) : Set.of(parentId, leftNodeId);
        final Map<Long, TreeNodeBO> nodes = getNodeInfo(tempIds);

        parentNode = nodes.get(parentId);
        Assert.notNull(parentNode, "父节点不存在");
        Assert.notNull(parentNode.getLft(), "父节点未初始化");

        // When the parent has no children, a given left node is ignored.
        if ((parentNode.getRgt() - parentNode.getLft() > 1) && (leftNodeId != null)) {
            // 父节点存在子节点且指定了左节点时, 获取左节点
            leftNode = nodes.get(leftNodeId);
            Assert.notNull(leftNode, "左节点不存在");
        }

        // 插入子节点
        addChildNode(node, parentNode, leftNode);
    }

    /**
     * <p>
     * 当前节点插入指定父节点下左节点的右侧
     *
     * @param node       要移动的节点
     * @param parentNode 父节点, 不能为null
     * @param leftNode   左节点, 为null则插入为最右子节点
     */
    private void addChildNode(@NotNull T node, @NotNull TreeNodeBO parentNode, TreeNodeBO leftNode) {
        // The last child is read from the database again, so siblings added after parentNode was
        // read are still counted.
        if (parentNode.getRgt() - parentNode.getLft() > 1 && leftNode == null) {
            // 父节点已存在子节点, 且未获取到左节点, 则通过父节点获取子节点数据(存在并发情况)
            leftNode = getLastChildNode(parentNode.getId());
            Assert.notNull(leftNode, "获取左节点失败");
        }
        // When the shifts run, the inserted node has null lft/rgt, both when new and after
        // removal, so it is never shifted itself.
        int lft, rgt;
        final NumberPath<Long> pathRoot = getRootPath();
        final NumberPath<Integer> pathLft = getLftPath();
        final NumberPath<Integer> pathRgt = getRgtPath();

        if (leftNode == null) {
            // 无子节点
            lft = parentNode.getRgt();

            // 新增的节点在当前节点的左边, 需要将原有当前节点右侧的数据都向右移2位
            jpaQueryFactory.update(qModel)
                    .set(pathLft, pathLft.add(2))
                    .where(pathRoot.eq(parentNode.getRootId()).and(pathLft.gt(lft)))
                    .execute();

            // No children: the node takes the parent's old rgt. For example, parent (4,5) gives
            // lft=5, and rgt >= 5 grows the parent to (4,7) along with its ancestors; the new node
            // is (5,6).
            jpaQueryFactory.update(qModel)
                    .set(pathRgt, pathRgt.add(2))
                    .where(pathRoot.eq(parentNode.getRootId()).and(pathRgt.goe(lft)))
                    .execute();
        } else {
            // 有子节点
            lft = leftNode.getRgt() + 1;

            // 新增的节点在当前节点的左边, 需要将原有当前节点右侧的数据都向右移2位
            jpaQueryFactory.update(qModel)
                    .set(pathLft, pathLft.add(2))
                    .where(pathRoot.eq(parentNode.getRootId()).and(pathLft.goe(lft)))
                    .execute();

            // After a left sibling: for example, parent (1,6) with children (2,3) and (4,5) and
            // left sibling (2,3) gives lft=4. The sibling becomes (6,7), the parent becomes (1,8),
            // and the new node is (4,5).
            jpaQueryFactory.update(qModel)
                    .set(pathRgt, pathRgt.add(2))
                    .where(pathRoot.eq(parentNode.getRootId()).and(pathRgt.goe(lft)))
                    .execute();
        }

        rgt = lft + 1;

        node.setLft(lft);
        node.setRgt(rgt);
        node.setRootId(parentNode.getRootId());
        node.setPId(parentNode.getId());
        // parentNode was read before the shifts, but only its rootId, id and depth are used here,
        // and the shifts leave those unchanged.
        node.setDepth(parentNode.getDepth() + 1);

        jpaQueryFactory.update(qModel)
                .set(pathLft, node.getLft())
                .set(pathRgt, node.getRgt())
                .set(pathRoot, node.getRootId())
                .set(getPidPath(), parentNode.getId())
                .set(getDepthPath(), node.getDepth())
                .where(getIdPath().eq(node.getId()))
                .execute();
    }

    /**
     * 开始时lft为initLft = 0, 则设置子lft为initLft + 1 = 1,
     * 获取当前节点子树, 其中子树的根lft为initLft + 1，返回子树的右侧
     * 设置的lft值, 则返回值为 initLft + 1，
     * 此时设置rgt为 2 + initLft
     * 返回 2 + initLft
     */
    private int rebuildChildren(List<T> nodes, long pid, Long rootId, int depth, int lft, Map<Long, List<T>> nodesMap) {
        if (CollUtil.isEmpty(nodes)) {
            return lft;
        }

        for (T node : nodes) {
            // 第一次删除lft数据，保证每棵树从0开始计算
            if (pid == -1L) {
                // Each root restarts the counter, so every tree is numbered from 1 independently.
                lft = 0;
            }

            // Values are set on the loaded entities only; no update query in this method writes
            // them.
            node.setPId(pid);
            node.setRootId(rootId == null ? node.getId() : rootId);
            node.setDepth(depth);

            // 设置lft,并查找子节点
            lft += 1;
            node.setLft(lft);
            // The recursion returns the last number it used, so the node's rgt is that number + 1.
            // For example, a root with one leaf child: the root gets lft 1, the child gets (2,3),
            // and the root gets rgt 4.
            lft = rebuildChildren(nodesMap.getOrDefault(node.getId(), Collections.emptyList()), node.getId(), node.getRootId(), depth + 1, lft, nodesMap);

            // 设置右，并处理其他
            lft += 1;
            node.setRgt(lft);
        }

        // Returns the last number used, which becomes the parent's rgt - 1 one level up.
        return lft;
    }

    private void clearAllNodeInfo(Long rootId) {
        // rootId and depth are left as they are, so rebuildTree can still select the tree's rows
        // by rootId after the clear.
        JPAUpdateClause jpaUpdate = jpaQueryFactory.update(qModel)
                .setNull(getPidPath())
                .setNull(getLftPath())
                .setNull(getRgtPath());
        // Without a rootId, the update has no filter and clears every row.
        if (rootId != null) {
            jpaUpdate.where(getRootPath().eq(rootId));
        }
        long updated = jpaUpdate.execute();

        logger.info("clear node info: {}, {}", rootId, updated);
    }

    /**
     * <p>
     * 根据ID获取完整树节点信息
     *
     * @param id 节点ID
     * @return 返回树节点信息, ID不存在则返回null
     */
    private TreeNodeBO getNodeInfo(Long id) {
        // -1 is the parent marker for roots, so no query is run for it.
        if (id == -1) {
            return null;
        }
        return jpaQueryFactory
                .select(qBeanOfTreeNodeBO()).from(qModel)
                .where(getIdPath().eq(id))
                .limit(1)
                .fetchOne();
    }

    /**
     * <p>
     * 根据ID集合获取完整树节点信息
     *
     * @param ids ID集合
     * @return 返回树节点信息集合
     */
    private Map<Long, TreeNodeBO> getNodeInfo(Set<Long> ids) {
        // Ids not found are absent from the map. Duplicate ids keep the first row.
        return jpaQueryFactory
                .select(qBeanOfTreeNodeBO()).from(qModel)
                .where(getIdPath().in(ids))
                .fetch().stream().collect(Collectors.toMap(TreeNodeBO::getId, t -> t, (t1, t2) -> t1));
    }

    /**
     * <p>
     * 获取指定ID的最右侧直接子节点
     *
     * @param pId 节点ID
     * @return 返回指定ID的最右侧直接子节点, 无子节点则返回null
     */
    private TreeNodeBO getLastChildNode(Long pId) {
        if (pId == -1) {
            return null;
        }
        // Ordering by rgt descending among direct children yields the rightmost one.
        return jpaQueryFactory
                .select(qBeanOfTreeNodeBO()).from(qModel)
                .where(getPidPath().eq(pId))
                .orderBy(getRgtPath().desc())
                .limit(1)
                .fetchOne();
    }

    /**
     * <p>
     * 获取指定ID的最左侧直接子节点
     *
     * @param pId 节点ID
     * @return 返回指定ID的最左侧直接子节点, 无子节点则返回null
     */
    private TreeNodeBO getFirstChildNode(Long pId) {
        if (pId == -1) {
            return null;
        }
        return jpaQueryFactory
                .select(qBeanOfTreeNodeBO()).from(qModel)
                .where(getPidPath().eq(pId))
                .orderBy(getLftPath().asc())
                .limit(1)
                .fetchOne();
    }

    /**
     * <p>
     * 树节点数据绑定
     *
     * @return 返回QBean
     */
    private QBean<TreeNodeBO> qBeanOfTreeNodeBO() {
        // The pId column is aliased as "pid" so it binds to the bean's pid property.
        return Projections.bean(TreeNodeBO.class, getIdPath(), getPidPath().as("pid"), getRootPath(), getLftPath(), getRgtPath(), getDepthPath());
    }

    private NumberPath<Integer> getLftPath() {
        // Paths are created once per property name and reused. The cast matches the type each
        // getter creates for its key.
        return (NumberPath<Integer>) pathCache.computeIfAbsent(PROPERTY_LFT, p -> Expressions.numberPath(Integer.class, qModel, p));
    }

    private NumberPath<Integer> getRgtPath() {
        return (NumberPath<Integer>) pathCache.computeIfAbsent(PROPERTY_RGT, p -> Expressions.numberPath(Integer.class, qModel, p));
    }

    private NumberPath<Long> getRootPath() {
        return (NumberPath<Long>) pathCache.computeIfAbsent(PROPERTY_ROOT, p -> Expressions.numberPath(Long.class, qModel, p));
    }

    private NumberPath<Integer> getDepthPath() {
        return (NumberPath<Integer>) pathCache.computeIfAbsent(PROPERTY_DEPTH, p -> Expressions.numberPath(Integer.class, qModel, p));
    }

    private NumberPath<Long> getPidPath() {
        return (NumberPath<Long>) pathCache.computeIfAbsent(PROPERTY_PID, p -> Expressions.numberPath(Long.class, qModel, p));
    }

    private NumberPath<Integer> getSortNoPath() {
        return (NumberPath<Integer>) pathCache.computeIfAbsent(PROPERTY_SORT_NO, p -> Expressions.numberPath(Integer.class, qModel, p));
    }

    // Shared by all path getters. A ConcurrentHashMap allows them to be called from concurrent
    // threads without extra locking.
    private Map<String, Path<?>> pathCache = new ConcurrentHashMap<>(16);

    // These names must match the entity's field names, because the paths are built from them as
    // strings.
    private static final String PROPERTY_ID = "id";
    private static final String PROPERTY_LFT = "lft";
    private static final String PROPERTY_RGT = "rgt";
    private static final String PROPERTY_ROOT = "rootId";
    private static final String PROPERTY_DEPTH = "depth";
    // The entity field is pId, while the projected BO property is pid; see qBeanOfTreeNodeBO.
    private static final String PROPERTY_PID = "pId";
    private static final String PROPERTY_SORT_NO = "sortNo";
    //endregion
}
