package example.datasecurity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

/**
 * 示例：MyBatis-Plus实体（主键由IdFactory生成，Map字段存为JSON，delete_flag逻辑删除，审计字段自动填充）
 */
@Data
@TableName("dp_note")
public class DpNote {

    private Long id;

    private String title;

    private String region;

    private Long ownerId;

    private Map<String, Object> attrs;

    private Long tenantId;

    private Long createUserId;

    private String creator;

    private LocalDateTime createTime;

    private Long modifyUserId;

    private String updater;

    private LocalDateTime modifyTime;

    private Integer deleteFlag = 0;
}
