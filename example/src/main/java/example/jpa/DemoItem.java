package example.jpa;

import com.dradanex.boot.jpa.common.PartitionField;
import com.dradanex.boot.model.entity.BaseModel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.ColumnTransformer;

/**
 * 示例实体（BaseModel）：名称、分类、JSON属性、按月分区字段
 */
@Entity
@Table(name = "demo_item")
@SuppressWarnings("deprecation")
public class DemoItem extends BaseModel {

    private static final long serialVersionUID = 1L;

    @Column
    private String name;

    @Column
    private String category;

    /**
     * JSON属性（jsonb），JPQL中以JSON_EXTRACT_TEXT取值
     */
    @Column
    @ColumnTransformer(write = "?::jsonb")
    private String attrs;

    /**
     * 新增时按年月（yyyyMM）填写
     */
    @Column
    @PartitionField(PartitionField.PartitionType.YEAR_MONTH)
    private String partitionMonth;

    public String getName() {
        return name;
    }

    public DemoItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public DemoItem setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getAttrs() {
        return attrs;
    }

    public DemoItem setAttrs(String attrs) {
        this.attrs = attrs;
        return this;
    }

    public String getPartitionMonth() {
        return partitionMonth;
    }

    public void setPartitionMonth(String partitionMonth) {
        this.partitionMonth = partitionMonth;
    }
}
