package example.excel;

import com.dradanex.boot.excel.common.ExportExcelService;

import example.service.DemoOrderService;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例：把客户（按客户前缀查询）及其订单（明细行）直接导出到响应，导出列、明细列及文件名由请求指定
 */
@RestController
public class DemoCustomerExportController {

    private final ExportExcelService<DemoOrderExport.Query, Customer, DemoOrderExport.Row> exportExcelService;
    private final DemoOrderService demoOrderService;

    public DemoCustomerExportController(ExportExcelService<DemoOrderExport.Query, Customer, DemoOrderExport.Row> exportExcelService,
                                        DemoOrderService demoOrderService) {
        this.exportExcelService = exportExcelService;
        this.demoOrderService = demoOrderService;
    }

    @PostMapping("/demo/excel/customers/export")
    public void export(@RequestBody DemoOrderExport.Query query, HttpServletResponse response) {
        exportExcelService.exportSync(query, response, demoOrderService::pageCustomers, demoOrderService::listOrders);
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
