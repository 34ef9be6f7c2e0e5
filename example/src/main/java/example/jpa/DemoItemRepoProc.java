package example.jpa;

import com.dradanex.boot.jpa.common.BaseRepoProc;
import com.dradanex.cloudt.common.base.PagingVO;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 示例实体的数据访问
 */
@Repository
public class DemoItemRepoProc extends BaseRepoProc<DemoItem> {

    private static final QDemoItem QDO = QDemoItem.demoItem;

    public DemoItemRepoProc() {
        super(QDO);
    }

    /**
     * 分页查询，分类、名称为空时不作为条件
     */
    public PagingVO<DemoItem> page(String category, String name, int page, int size) {
        return super.queryByPage(PredicateBuilder.builder()
                .andEq(QDO.category, category)
                .andEq(QDO.name, name)
                .build(), ofPage(page, size), QDO.name.asc());
    }

    public List<DemoItem> listByCategory(String category) {
        return super.getListByValue(QDO.category, category, QDO.name.asc());
    }

    /**
     * JSON属性的取值（方言注册的JSON_EXTRACT_TEXT）
     */
    public List<String> namesByAttr(String category, String key, String value) {
        return entityManager.createQuery("select i.name from DemoItem i where i.category = :category "
                        + "and JSON_EXTRACT_TEXT(i.attrs, :key) = :value order by i.name", String.class)
                .setParameter("category", category).setParameter("key", key).setParameter("value", value)
                .getResultList();
    }

    @Transactional(rollbackFor = Exception.class)
    public long rename(long id, String name) {
        return jpaQueryFactory.update(QDO).set(QDO.name, name).where(QDO.id.eq(id)).execute();
    }
}
