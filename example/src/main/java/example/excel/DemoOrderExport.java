package example.excel;

import com.dradanex.boot.excel.common.DataExport;
import com.dradanex.boot.excel.common.param.AbstractExportQueryParam;
import com.dradanex.cloudt.common.base.PagingVO;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 示例：按模板 demo_order_export 导出订单（按客户前缀查询，每次查询2条）
 */
@Component
public class DemoOrderExport implements DataExport<DemoOrderExport.Row, DemoOrderExport.Query> {

    private final JdbcTemplate jdbcTemplate;

    public DemoOrderExport(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public String getTmplCode() {
        return "demo_order_export";
    }

    @Override
    public PagingVO<Row> executeExport(Query query) {
        String customer = (query.getCustomer() == null ? "" : query.getCustomer()) + "%";
        Long total = jdbcTemplate.queryForObject("select count(*) from demo_order where customer like ?", Long.class, customer);
        List<Row> rows = jdbcTemplate.query("select id, customer, create_time from demo_order where customer like ? order by id limit ? offset ?",
                (rs, i) -> new Row(rs.getLong(1), rs.getString(2), rs.getTimestamp(3).toLocalDateTime()),
                customer, query.getSize(), (long) (query.getCurrent() - 1) * query.getSize());
        return PagingVO.<Row>builder().total(total == null ? 0 : total).records(rows).build();
    }

    @Override
    public Integer pageSize() {
        return 2;
    }

    /**
     * 查询参数
     */
    public static class Query extends AbstractExportQueryParam {
        private static final long serialVersionUID = 1L;

        /**
         * 客户前缀
         */
        private String customer;

        public String getCustomer() {
            return customer;
        }

        public void setCustomer(String customer) {
            this.customer = customer;
        }
    }

    /**
     * 导出的订单
     */
    public static class Row implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Long id;
        private final String customer;
        private final LocalDateTime createTime;

        public Row(Long id, String customer, LocalDateTime createTime) {
            this.id = id;
            this.customer = customer;
            this.createTime = createTime;
        }

        public Long getId() {
            return id;
        }

        public String getCustomer() {
            return customer;
        }

        public LocalDateTime getCreateTime() {
            return createTime;
        }
    }
}
