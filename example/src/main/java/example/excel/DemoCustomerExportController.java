package example.excel;

import com.dradanex.boot.excel.common.ExportExcelService;
import com.dradanex.cloudt.common.base.PagingVO;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例：把客户（按客户前缀查询）及其订单（明细行）直接导出到响应，导出列、明细列及文件名由请求指定
 */
@RestController
public class DemoCustomerExportController {

    private final ExportExcelService<DemoOrderExport.Query, Customer, DemoOrderExport.Row> exportExcelService;
    private final JdbcTemplate jdbcTemplate;

    public DemoCustomerExportController(ExportExcelService<DemoOrderExport.Query, Customer, DemoOrderExport.Row> exportExcelService,
                                        JdbcTemplate jdbcTemplate) {
        this.exportExcelService = exportExcelService;
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostMapping("/demo/excel/customers/export")
    public void export(@RequestBody DemoOrderExport.Query query, HttpServletResponse response) {
        exportExcelService.exportSync(query, response, this::queryCustomers, this::queryOrders);
    }

    private PagingVO<Customer> queryCustomers(DemoOrderExport.Query query) {
        String customer = (query.getCustomer() == null ? "" : query.getCustomer()) + "%";
        Long total = jdbcTemplate.queryForObject("select count(distinct customer) from demo_order where customer like ?", Long.class, customer);
        List<Customer> customers = jdbcTemplate.query("select customer, count(*) from demo_order where customer like ? group by customer order by customer limit ? offset ?",
                (rs, i) -> new Customer(rs.getString(1), rs.getLong(2)),
                customer, query.getSize(), (long) (query.getCurrent() - 1) * query.getSize());
        return PagingVO.<Customer>builder().total(total == null ? 0 : total).records(customers).build();
    }

    private List<DemoOrderExport.Row> queryOrders(Customer customer) {
        return jdbcTemplate.query("select id, customer, create_time from demo_order where customer = ? order by id",
                (rs, i) -> new DemoOrderExport.Row(rs.getLong(1), rs.getString(2), rs.getTimestamp(3).toLocalDateTime()),
                customer.getCustomer());
    }

    /**
     * 客户及订单数
     */
    public static class Customer implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String customer;
        private final Long orderCount;

        public Customer(String customer, Long orderCount) {
            this.customer = customer;
            this.orderCount = orderCount;
        }

        public String getCustomer() {
            return customer;
        }

        public Long getOrderCount() {
            return orderCount;
        }
    }
}
