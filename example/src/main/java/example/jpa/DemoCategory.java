package example.jpa;

import com.dradanex.boot.model.entity.BaseTreeModel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 示例树形实体（BaseTreeModel，左右值树）
 */
@Entity
@Table(name = "demo_category")
public class DemoCategory extends BaseTreeModel {

    private static final long serialVersionUID = 1L;

    @Column
    private String name;

    public String getName() {
        return name;
    }

    public DemoCategory setName(String name) {
        this.name = name;
        return this;
    }
}
