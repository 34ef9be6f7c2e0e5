package example.jpa;

import com.dradanex.boot.jpa.common.BaseTreeRepoProc;

import org.springframework.stereotype.Repository;

/**
 * 示例树形实体的数据访问
 */
@Repository
public class DemoCategoryRepoProc extends BaseTreeRepoProc<DemoCategory> {

    public DemoCategoryRepoProc() {
        super(QDemoCategory.demoCategory);
    }
}
