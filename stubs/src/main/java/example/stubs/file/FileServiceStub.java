package example.stubs.file;

import com.dradanex.boot.common.param.FileInfoVO;
import com.dradanex.boot.provider.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 替身：文件服务（{@link FileProvider}）。
 * <p>
 * 收到的文件存放在本地目录（stubs.file-service.dir）中，文件信息保留在本JVM内（同一JVM中的程序实例共用，如同共用一个文件服务）；
 * 文件的下载地址为 stubs.file-service.base-url/{文件编码}（即本控制器的 GET /stub/files/{fileCode}）。
 */
@RestController
@RequestMapping("/stub/files")
public class FileServiceStub implements FileProvider {

    private static final Map<String, FileInfoVO> FILES = new ConcurrentHashMap<>();

    private final Path dir;
    private final String baseUrl;

    public FileServiceStub(@Value("${stubs.file-service.dir}") String dir, @Value("${stubs.file-service.base-url}") String baseUrl) {
        this.dir = Path.of(dir);
        this.baseUrl = baseUrl;
    }

    /**
     * 上传文件（multipart，参数file）
     */
    @PostMapping
    public FileInfoVO upload(@RequestPart("file") MultipartFile file) throws IOException {
        try (InputStream inputStream = file.getInputStream()) {
            return save(inputStream, Objects.requireNonNullElse(file.getOriginalFilename(), "file"));
        }
    }

    @GetMapping("/{fileCode}")
    public HttpEntity<StreamingResponseBody> download(@PathVariable("fileCode") String fileCode) {
        return download(fileCode, null);
    }

    @Override
    public FileInfoVO upload(File file) {
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            return save(inputStream, file.getName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public FileInfoVO get(String fileCode) {
        return FILES.get(fileCode);
    }

    @Override
    public List<FileInfoVO> getList(List<String> fileCodes) {
        return fileCodes.stream().map(FILES::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public HttpEntity<StreamingResponseBody> download(String fileCode, String fileName) {
        FileInfoVO fileInfo = FILES.get(fileCode);
        if (fileInfo == null) {
            return ResponseEntity.notFound().build();
        }
        String name = fileName == null ? fileInfo.getOriginalName() : fileName;
        return ResponseEntity.ok()
                .contentType(MediaTypeFactory.getMediaType(name).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(name, StandardCharsets.UTF_8).build().toString())
                .contentLength(fileInfo.getFileSize())
                .body(outputStream -> Files.copy(dir.resolve(fileCode), outputStream));
    }

    /**
     * @param fileCode 文件编码
     * @return 文件内容，不存在时为null
     */
    public byte[] getBytes(String fileCode) {
        if (fileCode == null || !FILES.containsKey(fileCode)) {
            return null;
        }
        try {
            return Files.readAllBytes(dir.resolve(fileCode));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FileInfoVO save(InputStream inputStream, String originalName) throws IOException {
        Files.createDirectories(dir);
        String fileCode = UUID.randomUUID().toString().replace("-", "");
        long size = Files.copy(inputStream, dir.resolve(fileCode), StandardCopyOption.REPLACE_EXISTING);
        FileInfoVO fileInfo = new FileInfoVO();
        fileInfo.setFileCode(fileCode);
        fileInfo.setOriginalName(originalName);
        fileInfo.setFileSize(size);
        fileInfo.setUrl(baseUrl + "/" + fileCode);
        FILES.put(fileCode, fileInfo);
        return fileInfo;
    }
}
