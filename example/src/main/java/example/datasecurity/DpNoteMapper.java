package example.datasecurity;

import com.dradanex.boot.data.common.DataSecurity;
import com.dradanex.boot.mybatis.common.BaseCloudtMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * 示例Mapper
 */
@Mapper
public interface DpNoteMapper extends BaseCloudtMapper<DpNote> {

    /**
     * 按当前用户的数据权限查询
     *
     * @return 有权限的记录
     */
    @DataSecurity(entityClass = DpNote.class)
    @Select("select * from dp_note order by id")
    List<DpNote> listPermitted();
}
