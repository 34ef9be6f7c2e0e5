package example.datasecurity;

import cn.zhxu.bs.MapSearcher;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.dpr.beansearcher.BeanSearcherPermissionRuleService;
import com.dradanex.boot.filter.UdcFilter;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.dradanex.cloudt.system.dto.SysUdcDTO;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例：应用按数据权限查询（JPA、Bean Searcher、MyBatis-Plus）、清除不可读字段、过滤UDC值
 */
@RestController
@RequestMapping("/api/dp")
public class DataSecurityDemoController {

    private final EntityManager entityManager;
    private final MapSearcher mapSearcher;
    private final BeanSearcherPermissionRuleService beanSearcherPermissionRuleService;
    private final DpNoteMapper noteMapper;
    private final DpNoteService noteService;
    private final ObjectProvider<UdcFilter> udcFilters;

    public DataSecurityDemoController(EntityManager entityManager, MapSearcher mapSearcher,
                                      BeanSearcherPermissionRuleService beanSearcherPermissionRuleService,
                                      DpNoteMapper noteMapper, DpNoteService noteService, ObjectProvider<UdcFilter> udcFilters) {
        this.entityManager = entityManager;
        this.mapSearcher = mapSearcher;
        this.beanSearcherPermissionRuleService = beanSearcherPermissionRuleService;
        this.noteMapper = noteMapper;
        this.noteService = noteService;
        this.udcFilters = udcFilters;
    }

    /**
     * 当前用户匹配的数据权限
     */
    @GetMapping("/permission")
    public SysDprRoleApiRowColumnRuleDTO permission() {
        return DataSecurityUtil.getDataPermission();
    }

    /**
     * JPA：按数据权限查询，并清除不可读字段
     */
    @GetMapping("/documents")
    @Transactional(readOnly = true)
    public List<DpDocument> documents() {
        List<DpDocument> documents = queryDocuments();
        DataSecurityUtil.eraseByFieldPermission(documents);
        return documents;
    }

    /**
     * JPA：按区域查询（带路径参数的接口规则）
     */
    @GetMapping("/documents/region/{region}")
    @Transactional(readOnly = true)
    public List<DpDocument> documentsOfRegion(@PathVariable String region) {
        return queryDocuments().stream().filter(t -> region.equals(t.getRegion())).toList();
    }

    /**
     * JPA：按指定的业务对象、业务操作的数据权限查询
     */
    @GetMapping("/documents/business")
    @Transactional(readOnly = true)
    public List<DpDocument> documentsOfBusiness(@RequestParam String object, @RequestParam(required = false) String operation) {
        return DataSecurityUtil.executeByTargetBusiness(object, operation, this::queryDocuments);
    }

    /**
     * Bean Searcher：租户及数据权限
     */
    @GetMapping("/notes/search")
    public List<Map<String, Object>> searchNotes() {
        MapBuilder builder = beanSearcherPermissionRuleService.tenantAuthSearcherHandleEngine(DpNoteView.class, new HashMap<>());
        return mapSearcher.searchList(DpNoteView.class, builder.orderBy(DpNoteView::getId).asc().build());
    }

    /**
     * MyBatis-Plus：标注了数据权限的Mapper方法
     */
    @GetMapping("/notes")
    public List<DpNote> notes() {
        return noteMapper.listPermitted("");
    }

    /**
     * MyBatis-Plus：查询条件上追加数据权限
     */
    @GetMapping("/notes/wrapper")
    public List<DpNote> notesByWrapper() {
        return noteService.listPermitted();
    }

    /**
     * 按数据权限过滤UDC值
     */
    @PostMapping("/udc")
    public List<SysUdcDTO> udc(@RequestBody List<SysUdcDTO> udcList, HttpServletRequest request) {
        request.setAttribute("cloudt-udc-filter-support", true);
        udcFilters.forEach(filter -> filter.doFilter(udcList));
        return udcList;
    }

    private List<DpDocument> queryDocuments() {
        PathBuilder<DpDocument> document = new PathBuilder<>(DpDocument.class, "dpDocument");
        return new JPAQuery<DpDocument>(entityManager).select(document).from(document)
                .where(DataSecurityUtil.predicateForJPA(DpDocument.class))
                .orderBy(document.getNumber("id", Long.class).asc())
                .fetch();
    }
}
