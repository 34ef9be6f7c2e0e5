package example.service;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 示例订单服务，事务由方法名前缀决定（elitesland.transaction）
 */
@Service
public class DemoOrderService {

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
}
