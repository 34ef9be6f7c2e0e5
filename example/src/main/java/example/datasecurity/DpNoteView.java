package example.datasecurity;

import cn.zhxu.bs.bean.SearchBean;

import lombok.Data;

/**
 * 示例：Bean Searcher 检索实体（labels为jsonb列）
 */
@Data
@SearchBean(tables = "dp_note")
public class DpNoteView {

    private Long id;

    private String title;

    private String region;

    private Long ownerId;

    private Long tenantId;

    private String labels;
}
