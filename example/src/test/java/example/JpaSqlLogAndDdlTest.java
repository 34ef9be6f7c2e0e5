package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.blazebit.persistence.impl.function.entity.ValuesEntity;
import com.dradanex.boot.jpa.support.dialect.CustomPostgreSQL10Dialect;
import com.dradanex.boot.jpa.util.DataBaseExportUtil;
import example.jpa.DemoItemRepoProc;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * SQL日志（HibernateLogInterceptor）与DDL导出（DataBaseExportUtil）
 */
@ExtendWith(OutputCaptureExtension.class)
class JpaSqlLogAndDdlTest {

    @Test
    void statementsAreLogged(CapturedOutput output) {
        RunningProgram.context().getBean(DemoItemRepoProc.class).exists(-7L);
        assertThat(output.getOut()).contains("HibernateLogInterceptor").containsPattern("SQL:select .* from demo_item ");
    }

    @Test
    void exportsCreateDdlWithoutValuesEntity(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("ddl.sql");
        DataBaseExportUtil.instance().entityPackage("example.jpa").entityClass(ValuesEntity.class)
                .dialect(CustomPostgreSQL10Dialect.class).outputFile(file.toFile()).exportDdl();
        assertThat(Files.readString(file)).contains("create table demo_item", "create table demo_category", "attrs varchar(255)")
                .doesNotContain("values_entity");
    }
}
