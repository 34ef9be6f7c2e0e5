package example.service;

import com.dradanex.cloudt.common.base.PagingVO;

import example.excel.DemoCustomerExportController.Customer;
import example.excel.DemoOrderExport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 示例订单服务，事务由方法名前缀决定（elitesland.transaction）
 * <p>
 * SCHEMA隔离时JdbcTemplate只在事务中使用当前租户的schema，而按方法名前缀的只读方法不开启事务，导出的查询因此开启只读事务
 */
@Service
public class DemoOrderService {

    private static final RowMapper<DemoOrderExport.Row> ORDER = (rs, i) -> new DemoOrderExport.Row(rs.getLong(1), rs.getString(2),
            rs.getTimestamp(3).toLocalDateTime());

    private final JdbcTemplate jdbcTemplate;

    public DemoOrderService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void saveOrders(List<String> customers) {
        for (String customer : customers) {
            if (!StringUtils.hasText(customer)) {
                throw new IllegalArgumentException("客户为空");
            }
            jdbcTemplate.update("insert into demo_order(customer) values (?)", customer);
        }
    }

    public int countOrders(String customer) {
        Integer count = jdbcTemplate.queryForObject("select count(*) from demo_order where customer = ?", Integer.class, customer);
        return count == null ? 0 : count;
    }

    /**
     * 按客户前缀分页查询订单
     */
    @Transactional(readOnly = true)
    public PagingVO<DemoOrderExport.Row> pageOrders(DemoOrderExport.Query query) {
        String customer = (query.getCustomer() == null ? "" : query.getCustomer()) + "%";
        Long total = jdbcTemplate.queryForObject("select count(*) from demo_order where customer like ?", Long.class, customer);
        List<DemoOrderExport.Row> rows = jdbcTemplate.query("select id, customer, create_time from demo_order where customer like ? order by id limit ? offset ?",
                ORDER, customer, query.getSize(), (long) (query.getCurrent() - 1) * query.getSize());
        return PagingVO.<DemoOrderExport.Row>builder().total(total == null ? 0 : total).records(rows).build();
    }

    /**
     * 按客户前缀分页查询客户及其订单数
     */
    @Transactional(readOnly = true)
    public PagingVO<Customer> pageCustomers(DemoOrderExport.Query query) {
        String customer = (query.getCustomer() == null ? "" : query.getCustomer()) + "%";
        Long total = jdbcTemplate.queryForObject("select count(distinct customer) from demo_order where customer like ?", Long.class, customer);
        List<Customer> customers = jdbcTemplate.query("select customer, count(*) from demo_order where customer like ? group by customer order by customer limit ? offset ?",
                (rs, i) -> new Customer(rs.getString(1), rs.getLong(2)),
                customer, query.getSize(), (long) (query.getCurrent() - 1) * query.getSize());
        return PagingVO.<Customer>builder().total(total == null ? 0 : total).records(customers).build();
    }

    /**
     * 客户的订单
     */
    @Transactional(readOnly = true)
    public List<DemoOrderExport.Row> listOrders(Customer customer) {
        return jdbcTemplate.query("select id, customer, create_time from demo_order where customer = ? order by id", ORDER, customer.getCustomer());
    }
}
