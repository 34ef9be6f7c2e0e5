package example.excel;

import com.dradanex.boot.excel.common.DataExport;
import com.dradanex.boot.excel.common.param.AbstractExportQueryParam;
import com.dradanex.cloudt.common.base.PagingVO;

import example.service.DemoOrderService;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

/**
 * 示例：按模板 demo_order_export 导出订单（按客户前缀查询，每次查询2条）
 */
@Component
public class DemoOrderExport implements DataExport<DemoOrderExport.Row, DemoOrderExport.Query> {

    private final DemoOrderService demoOrderService;

    public DemoOrderExport(DemoOrderService demoOrderService) {
        this.demoOrderService = demoOrderService;
    }

    @Override
    public String getTmplCode() {
        return "demo_order_export";
    }

    @Override
    public PagingVO<Row> executeExport(Query query) {
        return demoOrderService.pageOrders(query);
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
