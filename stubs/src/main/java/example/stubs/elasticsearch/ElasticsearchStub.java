package example.stubs.elasticsearch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：Elasticsearch 7.x，应答日志存储（elitesland.log.repository.storage-type=elasticsearch）调用的索引接口：
 * 索引是否存在（HEAD /{index}）、创建索引（PUT /{index}，保留mappings）、创建文档（PUT /{index}/_create/{id}）、
 * 按范围条件删除文档（POST /{index}/_delete_by_query，range的gt/gte/lt/lte），另可读取文档（GET /{index}/_doc/{id}）。
 * <p>
 * Elasticsearch客户端只连接到地址的根路径，替身在程序端口的根路径上应答以stub-es-开头的索引（日志存储的index-prefix设为stub-es-）；
 * 每个应答带有客户端检查的请求头 X-Elastic-Product: Elasticsearch。索引与文档保存在内存中。
 */
@RestController
public class ElasticsearchStub {

    private static final String INDEX = "/{index:stub-es-[a-z0-9_.\\-]+}";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, Object> mappings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> documents = new ConcurrentHashMap<>();

    @RequestMapping(value = INDEX, method = RequestMethod.HEAD)
    public ResponseEntity<String> exists(@PathVariable String index) {
        return answer(mappings.containsKey(index) ? HttpStatus.OK : HttpStatus.NOT_FOUND, null);
    }

    @PutMapping(INDEX)
    public ResponseEntity<String> createIndex(@PathVariable String index, @RequestBody(required = false) Map<String, Object> body) {
        if (mappings.containsKey(index)) {
            return error(HttpStatus.BAD_REQUEST, "resource_already_exists_exception", "index [" + index + "] already exists");
        }
        mappings.put(index, body == null || body.get("mappings") == null ? Map.of() : body.get("mappings"));
        documents.putIfAbsent(index, new ConcurrentHashMap<>());
        return answer(HttpStatus.OK, Map.of("acknowledged", true, "shards_acknowledged", true, "index", index));
    }

    @PutMapping(INDEX + "/_create/{id}")
    public ResponseEntity<String> createDocument(@PathVariable String index, @PathVariable String id, @RequestBody Map<String, Object> document) {
        mappings.putIfAbsent(index, Map.of());
        Map<String, Map<String, Object>> docs = documents.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        if (docs.putIfAbsent(id, document) != null) {
            return error(HttpStatus.CONFLICT, "version_conflict_engine_exception", "[" + id + "]: version conflict, document already exists");
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("_index", index);
        resp.put("_type", "_doc");
        resp.put("_id", id);
        resp.put("_version", 1);
        resp.put("result", "created");
        resp.put("_shards", Map.of("total", 1, "successful", 1, "failed", 0));
        resp.put("_seq_no", docs.size() - 1);
        resp.put("_primary_term", 1);
        return answer(HttpStatus.CREATED, resp);
    }

    @GetMapping(INDEX + "/_doc/{id}")
    public ResponseEntity<String> getDocument(@PathVariable String index, @PathVariable String id) {
        Map<String, Object> document = documents.getOrDefault(index, Map.of()).get(id);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("_index", index);
        resp.put("_type", "_doc");
        resp.put("_id", id);
        resp.put("found", document != null);
        if (document != null) {
            resp.put("_source", document);
        }
        return answer(document == null ? HttpStatus.NOT_FOUND : HttpStatus.OK, resp);
    }

    @PostMapping(INDEX + "/_delete_by_query")
    @SuppressWarnings("unchecked")
    public ResponseEntity<String> deleteByQuery(@PathVariable String index, @RequestBody Map<String, Object> body) {
        Map<String, Object> query = (Map<String, Object>) body.getOrDefault("query", Map.of());
        Map<String, Object> range = (Map<String, Object>) query.get("range");
        if (range == null || range.size() != 1) {
            return error(HttpStatus.BAD_REQUEST, "parsing_exception", "替身只支持单个字段的range条件：" + query.keySet());
        }
        Map.Entry<String, Object> field = range.entrySet().iterator().next();
        Map<String, Object> bounds = (Map<String, Object>) field.getValue();
        Map<String, Map<String, Object>> docs = documents.getOrDefault(index, Map.of());
        int total = docs.size();
        docs.values().removeIf(doc -> inRange(doc.get(field.getKey()), bounds));
        int deleted = total - docs.size();
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("took", 1);
        resp.put("timed_out", false);
        resp.put("total", deleted);
        resp.put("deleted", deleted);
        resp.put("batches", deleted == 0 ? 0 : 1);
        resp.put("version_conflicts", 0);
        resp.put("noops", 0);
        resp.put("retries", Map.of("bulk", 0, "search", 0));
        resp.put("throttled_millis", 0);
        resp.put("requests_per_second", -1.0);
        resp.put("throttled_until_millis", 0);
        resp.put("failures", List.of());
        return answer(HttpStatus.OK, resp);
    }

    /**
     * @return 已创建的索引及其mappings
     */
    public Map<String, Object> getMappings() {
        return mappings;
    }

    /**
     * @param index 索引
     * @return 索引中的文档（文档id - 文档）
     */
    public Map<String, Map<String, Object>> getDocuments(String index) {
        return documents.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
    }

    private static boolean inRange(Object value, Map<String, Object> bounds) {
        if (value == null) {
            return false;
        }
        for (Map.Entry<String, Object> bound : bounds.entrySet()) {
            int cmp = compare(value, bound.getValue());
            boolean ok = switch (bound.getKey()) {
                case "gt" -> cmp > 0;
                case "gte" -> cmp >= 0;
                case "lt" -> cmp < 0;
                case "lte" -> cmp <= 0;
                default -> true;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object value, Object bound) {
        if (value instanceof Number && bound instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) bound).doubleValue());
        }
        return String.valueOf(value).compareTo(String.valueOf(bound));
    }

    private ResponseEntity<String> error(HttpStatus status, String type, String reason) {
        Map<String, Object> cause = Map.of("type", type, "reason", reason);
        return answer(status, Map.of("error", Map.of("root_cause", List.of(cause), "type", type, "reason", reason),
                "status", status.value()));
    }

    private ResponseEntity<String> answer(HttpStatus status, Object body) {
        try {
            return ResponseEntity.status(status)
                    .header("X-Elastic-Product", "Elasticsearch")
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body == null ? null : objectMapper.writeValueAsString(body));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
