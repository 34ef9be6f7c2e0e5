package example.web;

import com.dradanex.boot.web.formatter.BigDecimalFormat;
import com.dradanex.boot.web.formatter.BigDecimalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * 示例订单
 */
public class DemoOrder {

    public Long id;

    public LocalDateTime createTime;

    public LocalDate orderDate;

    public Date payTime;

    @BigDecimalFormat(bdType = BigDecimalType.AMOUNT)
    public BigDecimal amount;

    @BigDecimalFormat(scale = 1, roundingMode = RoundingMode.DOWN)
    public BigDecimal rate;
}
