package example.datasecurity;

import com.dradanex.boot.data.common.DataSecurity;
import com.dradanex.boot.mybatis.common.BaseCloudtMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 示例Mapper
 */
@Mapper
public interface DpNoteMapper extends BaseCloudtMapper<DpNote> {

    /**
     * 按当前用户的数据权限查询
     *
     * @param titlePrefix 标题前缀
     * @return 有权限的记录
     */
    @DataSecurity(entityClass = DpNote.class)
    @Select("select * from dp_note where title like concat(#{titlePrefix}, '%') order by id")
    List<DpNote> listPermitted(String titlePrefix);

    /**
     * 修改标题（自写SQL，逻辑删除的记录不修改）
     */
    @Update("update dp_note set title = #{title} where id = #{id}")
    int rename(@Param("id") Long id, @Param("title") String title);

    /**
     * 修改文档标题（没有MyBatis-Plus实体的表）
     */
    @Update("update dp_document set title = #{title} where id = #{id}")
    int renameDocument(@Param("id") Long id, @Param("title") String title);
}
