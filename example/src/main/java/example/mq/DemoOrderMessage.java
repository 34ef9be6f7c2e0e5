package example.mq;

import com.dradanex.boot.mq.common.BaseMessage;

/**
 * 示例：订单已创建的消息，订单号为业务键
 */
public class DemoOrderMessage extends BaseMessage {
    private static final long serialVersionUID = 1L;

    private String orderNo;
    private long amount;

    public DemoOrderMessage() {
    }

    public DemoOrderMessage(String orderNo, long amount) {
        this.orderNo = orderNo;
        this.amount = amount;
    }

    @Override
    public String getBusinessKey() {
        return orderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
