package example.excel;

import com.dradanex.boot.excel.common.DataImport;

import example.service.DemoOrderService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 示例：按模板 demo_order_import 导入订单（列：客户、数量），校验后保存有效的行
 */
@Component
public class DemoOrderImport implements DataImport<DemoOrderImport.Row> {

    private final DemoOrderService demoOrderService;

    public DemoOrderImport(DemoOrderService demoOrderService) {
        this.demoOrderService = demoOrderService;
    }

    @Override
    public String getTmplCode() {
        return "demo_order_import";
    }

    @Override
    public List<String> executeImport(List<Row> dataList, int rowIndexStart) {
        List<String> errors = new ArrayList<>(dataList.size());
        List<String> customers = new ArrayList<>();
        for (Row row : dataList) {
            String error = !StringUtils.hasText(row.getCustomer()) ? "客户不能为空"
                    : row.getQuantity() == null || row.getQuantity() <= 0 ? "数量须大于0" : null;
            errors.add(error);
            if (error == null) {
                customers.add(row.getCustomer());
            }
        }
        demoOrderService.saveOrders(customers);
        return errors;
    }

    @Override
    public Integer stepSize() {
        return 2;
    }

    /**
     * 导入的行
     */
    public static class Row implements Serializable {
        private static final long serialVersionUID = 1L;

        private String customer;
        private Integer quantity;

        public String getCustomer() {
            return customer;
        }

        public void setCustomer(String customer) {
            this.customer = customer;
        }

        public Integer getQuantity() {
            return quantity;
        }

        public void setQuantity(Integer quantity) {
            this.quantity = quantity;
        }
    }
}
