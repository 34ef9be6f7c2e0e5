package example.datasecurity;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.dradanex.boot.mybatis.common.BaseCloudtServiceImpl;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 示例Service：查询条件上追加数据权限
 */
@Service
public class DpNoteService extends BaseCloudtServiceImpl<DpNoteMapper, DpNote> {

    public List<DpNote> listPermitted() {
        QueryWrapper<DpNote> wrapper = new QueryWrapper<DpNote>().orderByAsc("id");
        fillDataPermission(wrapper);
        return list(wrapper);
    }
}
