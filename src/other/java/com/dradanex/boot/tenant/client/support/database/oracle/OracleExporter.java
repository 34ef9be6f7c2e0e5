/*
 * Generates Oracle DDL text for one table from Hutool metadata: CREATE TABLE with column types
 * mapped from JDBC type codes, table and column COMMENT statements, then primary key constraints
 * and indexes. The create strategy in dataBaseExport chooses the output form. CREATE gives plain
 * semicolon-terminated statements. The other handled strategies give an anonymous PL/SQL block
 * that checks all_tables in the current schema and runs each statement through EXECUTE IMMEDIATE.
 * Every helper asks dynamic() which form is active so it can pick the quoting, which is why quotes
 * in comments and defaults are doubled once more inside the block. Primary key and index names are
 * truncated to maxIndexLength and recorded in two maps held by the exporter instance, so later
 * tables exported by the same instance avoid names already handed out.
 */
package com.dradanex.boot.tenant.client.support.database.oracle;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.db.meta.Column;
import cn.hutool.db.meta.ColumnIndexInfo;
import cn.hutool.db.meta.IndexInfo;
import cn.hutool.db.meta.Table;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.tenant.client.common.DataBaseExport;
import com.dradanex.boot.tenant.client.support.database.AbstractExporter;
import com.dradanex.boot.tenant.client.support.database.TableCreate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class OracleExporter extends AbstractExporter {

    private static final Logger LOGGER = CloudtBootLoggerFactory.TENANT_TRANSACTION.getLogger(OracleExporter.class);

    /**
     * 已经存在的索引
     */
    private Map<String, String> existsIndexNames = new HashMap<>();
    /**
     * Primary key names already generated, each mapped to the table it was made for; kept apart
     * from existsIndexNames so primary key names are only checked against other primary key names.
     */
    private Map<String, String> existsPrimaryNames = new HashMap<>();
    /**
     * Cap on generated primary key and index names; longer names are cut to this many characters
     * before the clash check in generateIndexName.
     */
    private int maxIndexLength = 30;

    public OracleExporter(DataBaseExport dataBaseExport) {
        super(dataBaseExport);
    }

    @Override
    protected void beforeExport() {
    }

    @Override
    protected String generateTableDdl(Table table) {
        String tableName = table.getTableName();
        // In the all_tables lookup the name is uppercased when isTableNameSensitive is true,
        // because sensitiveName then leaves it unquoted and Oracle stores unquoted identifiers in
        // upper case; otherwise the quoted name is matched as given.
        switch (dataBaseExport.getTableCreate()) {
            case CREATE:
                return generateTableDirectly(table);
            case DROP_BEFORE_CREATE:
                // The block counts the table in the current schema, drops it when the count is 1,
                // and then runs the dynamic create statements inside the same BEGIN ... END.
                return String.format("DECLARE\n  table_num int(8);\n  BEGIN\n    " +
                        "SELECT COUNT(*) INTO table_num FROM all_tables WHERE table_name = '%s' " +
                        "AND owner = (SELECT sys_context('userenv', 'current_schema' ) FROM dual);" +
                        "\n    IF(table_num = 1) THEN\n       EXECUTE IMMEDIATE 'DROP TABLE %s';\n    END IF;\n" +
                        "%s  END;", dataBaseExport.isTableNameSensitive() ? tableName.toUpperCase() : tableName,
                        sensitiveName(tableName, dataBaseExport.isTableNameSensitive()), generateTableDynamic(table));
            case CREATE_IF_NO_EXISTS:
                // The create statements run only when the count is 0, so an existing table keeps
                // its columns, comments and indexes untouched.
                return String.format("DECLARE\n  table_num int(8);\n  BEGIN\n    SELECT COUNT(*) INTO table_num" +
                        " FROM all_tables WHERE table_name = '%s' AND owner = (SELECT sys_context('userenv', 'current_schema' ) FROM dual);\n" +
                        "    IF(table_num = 0) THEN\n%s    END IF;\n  END;", dataBaseExport.isTableNameSensitive() ? tableName.toUpperCase() : tableName,
                        generateTableDynamic(table));
            // Any strategy other than the three handled above ends the export with a
            // RuntimeException.
            default:
                throw new RuntimeException("未知创建策略");
        }
    }


    /**
     * Builds the CREATE form in a fixed order: CREATE TABLE, table comment, column comments, then
     * keys; a blank table comment falls back to the table name.
     */
    private String generateTableDirectly(Table table) {
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        StringBuilder result = new StringBuilder();
        //表定义
        result.append(String.format("CREATE TABLE %s ( %n", tableName));
        //表字段
        String columns = generateColumns(table);
        result.append(columns);
        result.append(");" + " \n");
        //备注
        result.append(String.format("COMMENT ON TABLE %s IS '%s'; %n", tableName,
                normalizeComment(CharSequenceUtil.blankToDefault(table.getComment(), table.getTableName())))
        ).append(generateColumnComment(table))
        // 索引
        .append(generateKeys(table));
        return result.toString();
    }

    /**
     * Same order as generateTableDirectly, but each statement is an EXECUTE IMMEDIATE string
     * literal, so the inner comment literal uses doubled quotes; the column text ends with "||" so
     * the closing ')' literal is joined on.
     */
    private String generateTableDynamic(Table table) {
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        String columnDdl = generateColumns(table);
        StringBuilder result = new StringBuilder();
        //表定义
        result.append(String.format("\tEXECUTE IMMEDIATE 'CREATE TABLE %s ( ' ||\n%s\t\t\t\t\t\t')';\n",
                tableName, columnDdl));
        //备注
        result.append("\tEXECUTE IMMEDIATE '").append(
                String.format("COMMENT ON TABLE %s IS ''%s'' ", tableName,
                        normalizeComment(CharSequenceUtil.blankToDefault(table.getComment(), table.getTableName()))))
                .append("'; \n")
                .append(generateColumnComment(table)) // 字段备注
                .append(generateKeys(table)); // 索引
        return result.toString();
    }

    /**
     * True returns the name bare, which Oracle folds to upper case; false wraps it in double
     * quotes so its case is kept, e.g. order_item becomes "order_item".
     */
    private String sensitiveName(String name, boolean sensitive) {
        return sensitive ? name : "\"" + name + "\"";
    }

    private String generateColumns(Table table) {
        List<String> ddlList = new ArrayList<>();

        for (Column column : table.getColumns()) {
            StringBuilder result = new StringBuilder();
            // Each column renders as name, uppercased type and the nullability/default clause,
            // e.g. an INTEGER NOT NULL column id with the flag false gives "id"    NUMBER(10, 0)
            // NOT NULL.
            result.append(String.format("%s    ", sensitiveName(column.getName(), dataBaseExport.isColumnNameSensitive())));
            //  字段类型
            result.append(normalizeColumnType(column).toUpperCase());
            // 是否为空
            result.append(normalizeNullable(column));
            // 特殊性质
            if (column.isAutoIncrement()) {
                // 自增属性已忽略
            }
            ddlList.add(result.toString());
        }
        if (!dynamic()) {
            return String.join(", \n", ddlList) + "\n";
        }
        // In dynamic mode each definition is its own literal with the comma inside it, joined by
        // ||; for columns a and b this gives 'a ...,' || 'b ...' || and the trailing || awaits the
        // ')' literal added by generateTableDynamic.
        return "\t\t\t\t\t\t\t'" + String.join(",' || \n \t\t\t\t\t\t\t'", ddlList) + "' || \n";
    }

    private String generateColumnComment(Table table) {
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        StringBuilder result = new StringBuilder();
        boolean dynamic = dynamic();
        for (Column column : table.getColumns()) {
            // A blank column comment falls back to the column name before quotes are stripped and
            // escaped.
            String comment = normalizeComment(CharSequenceUtil.blankToDefault(column.getComment(), column.getName()));
            if (dynamic) {
                result.append("\tEXECUTE IMMEDIATE '")
                        .append(String.format("COMMENT ON COLUMN %s.%s IS ''%s'' ",
                                tableName, sensitiveName(column.getName(),
                                        dataBaseExport.isColumnNameSensitive()), comment))
                        .append("';\n");
            } else {
                result.append(String.format("COMMENT ON COLUMN %s.%s IS '%s';",
                        tableName, sensitiveName(column.getName(),
                                dataBaseExport.isColumnNameSensitive()), comment)).append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Returns a lowercase Oracle type with a trailing space that generateColumns uppercases;
     * integer types get fixed NUMBER precisions, DATE, TIME and TIMESTAMP all become date, and
     * unlisted codes become clob.
     */
    private String normalizeColumnType(Column column) {
        switch (column.getType()) {
            // 数值类型
            case Types.BIT:
                return "number(1, 0) ";
            case Types.TINYINT:
                return "number(3, 0) ";
            case Types.SMALLINT:
                return "number(5, 0) ";
            case Types.INTEGER:
                return "number(10, 0) ";
            case Types.BIGINT:
                return "number(19, 0) ";
            case Types.FLOAT:
                return String.format("float(%s) ", column.getSize());
            case Types.REAL:
                return "float(24) ";
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return String.format("number(%s, %s) ", column.getSize(), column.getDigit());
            // 日期时间类型
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "date ";
            // CHAR LONGVARCHAR VARCHAR
            case Types.CHAR:
            case Types.NCHAR:
                return String.format("char(%s) ", column.getSize());
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "clob ";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // Sizes above 2000 switch to clob, e.g. 4000 gives clob while 255 gives
                // nvarchar2(255).
                if (column.getSize() > 2000L) {
                    return "clob ";
                }
                return String.format("nvarchar2(%s) ", column.getSize());
            // BLOB
            case Types.BLOB:
            case Types.LONGVARBINARY:
                return "blob ";
            case Types.VARBINARY:
            case Types.BINARY:
                // Binary types use the same 2000 threshold: raw(size) up to it, blob above it.
                return column.getSize() > 2000 ? "blob " : String.format("raw(%s) ", column.getSize());
            // 未知类型
            default:
                return "clob ";
        }
    }

    /**
     * <p>可为空时返回默认值定义（日期类型使用sysdate，其他使用''），没有默认值则返回空字符串；不可为空时返回NOT NULL</p>
     *
     * @param column 字段定义
     * @return str
     */
    private String normalizeNullable(Column column) {
        // A DEFAULT clause is produced only for nullable columns with a default; date-like types
        // get sysdate in place of the source default, and a NOT NULL column gets no DEFAULT at
        // all. Dynamic mode doubles the literal quotes because the clause sits inside an EXECUTE
        // IMMEDIATE string.
        if (column.isNullable()) {
            Set<Integer> dateTypeValue = Set.of(Types.TIMESTAMP, Types.DATE, Types.TIME,
                    Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE);
            if (StringUtils.hasText(column.getColumnDef())) {
                if (dateTypeValue.contains(column.getType())) {
                    return "DEFAULT sysdate ";
                }
                return String.format(dynamic() ? "DEFAULT ''%s'' " : "DEFAULT '%s' ", column.getColumnDef());
            }
            return "";
        }
        return "NOT NULL ";
    }

    /**
     * Strips leading and trailing single quotes, then escapes inner ones: 'it's' becomes it''s in
     * plain mode and it''''s in dynamic mode, which the EXECUTE IMMEDIATE literal reduces to it''s
     * and the COMMENT literal to it's. Blank input returns null.
     */
    private String normalizeComment(String comment) {
        if (!StringUtils.hasText(comment)) {
            return null;
        }
        while (comment.startsWith("'")) {
            comment = comment.substring(1);
        }
        while (comment.endsWith("'")) {
            comment = comment.substring(0, comment.length() - 1);
        }
        return comment.replace("'", dynamic() ? "''''" : "''");
    }

    // 索引
    private String generateKeys(Table table) {
        List<IndexInfo> indexInfoList = table.getIndexInfoList();
        // A null or empty index list yields no key statements; otherwise the list from
        // distinctIndexInfo replaces it.
        if (CollectionUtils.isEmpty(indexInfoList)) {
            return "";
        }
        // 去重
        indexInfoList = distinctIndexInfo(table);
        boolean dynamic = dynamic();
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        StringBuilder result = new StringBuilder();
        for (IndexInfo indexInfo : indexInfoList) {
            // An entry named exactly PRIMARY becomes a primary key constraint named pk_<table>;
            // other entries become CREATE INDEX, or CREATE UNIQUE INDEX when isNonUnique is false.
            // Key column names are always double-quoted, whatever isColumnNameSensitive says.
            if (indexInfo.getIndexName().equals("PRIMARY")) {
                String indexName = generateIndexName(indexInfo, true);
                if (dynamic) {
                    result.append("\tEXECUTE IMMEDIATE '")
                            .append(String.format("ALTER TABLE %s ADD CONSTRAINT \"%s\" PRIMARY KEY (%s)",
                                    tableName, indexName,
                                    generateKeyColumnNames(indexInfo.getColumnIndexInfoList())))
                            .append(" '; \n");
                    continue;
                } else {
                    // 创建主键
                    result.append(String.format("ALTER TABLE %s ADD CONSTRAINT \"%s\" PRIMARY KEY (%s);%n",
                            tableName, indexName,
                            generateKeyColumnNames(indexInfo.getColumnIndexInfoList())));
                    continue;
                }
            }
            String indexName = generateIndexName(indexInfo, false);
            // 创建索引
            if (dynamic) {
                result.append("\tEXECUTE IMMEDIATE '")
                        .append(indexInfo.isNonUnique() ? "CREATE INDEX " : "CREATE UNIQUE INDEX ")
                        .append(String.format("\"%s\" on %s (%s)", indexName, tableName,
                                generateKeyColumns(indexInfo.getColumnIndexInfoList())))
                        .append(" '; \n");
            } else {
                result.append(indexInfo.isNonUnique() ? "CREATE INDEX " : "CREATE UNIQUE INDEX ")
                        .append(String.format("\"%s\" on %s (%s);%n", indexName, tableName,
                                generateKeyColumns(indexInfo.getColumnIndexInfoList())));
            }
        }
        return result.toString();
    }

    private String generateIndexName(IndexInfo indexInfo, boolean primaryKey) {
        Map<String, String> indexMapCache = primaryKey ? existsPrimaryNames : existsIndexNames;
        String indexName = primaryKey ? "pk_" + indexInfo.getTableName() : indexInfo.getIndexName();
        // 超出最大长度时在这里就直接截取
        if (indexName.length() > maxIndexLength) {
            indexName = indexName.substring(0, maxIndexLength);
        }
        // A name with no table recorded against it is free: it is recorded with its table and
        // returned. On a clash normalizeIndexName supplies an alternative, returned without being
        // recorded when it fits in maxIndexLength.
        String existsIndexTableName = indexMapCache.get(indexName);
        if (!StringUtils.hasText(existsIndexTableName)) {
            indexMapCache.put(indexName, indexInfo.getTableName());
            return indexName;
        }
        indexName = normalizeIndexName(indexInfo);
        if (indexName.length() <= maxIndexLength) {
            return indexName;
        }
        // A long alternative is cut to maxIndexLength, loses one more character and gets a counter
        // suffix from 0 upward until the candidate is absent from the cache. Each time the counter
        // ends in 9 the base shrinks by a growing amount: with a 29-character base, after trying
        // base+9 it drops 2 characters, so the next try is 27 characters plus 10, and after 19 it
        // drops 3 more to 24.
        indexName = indexName.substring(0, maxIndexLength);
        int index = 1;
        int value = 0;
        indexName = indexName.substring(0, indexName.length() - index);
        String tempIndexName = indexName + value;
        while (indexMapCache.containsKey(tempIndexName)) {
            value++;
            tempIndexName = indexName + value;
            if (("" + value).endsWith("9")) {
                index++;
                indexName = indexName.substring(0, indexName.length() - index);
            }
        }
        // The chosen suffixed name is recorded so later clashes skip it too.
        indexMapCache.put(tempIndexName, indexInfo.getTableName());
        return tempIndexName;
    }

    private String generateKeyColumnNames(List<ColumnIndexInfo> indexInfoList) {
        return indexInfoList.stream()
                .map(t -> String.format("\"%s\"", t.getColumnName()))
                .collect(Collectors.joining(", "));
    }

    /**
     * Columns whose ascOrDesc equals "A" get ASC; any other value, null included, gives DESC.
     */
    private String generateKeyColumns(List<ColumnIndexInfo> indexInfoList) {
        return indexInfoList.stream()
                .map(t -> String.format("\"%s\" %s", t.getColumnName(),
                        CharSequenceUtil.equals(t.getAscOrDesc(), "A") ? "ASC" : "DESC"))
                .collect(Collectors.joining(", "));
    }

    /**
     * True for every strategy except CREATE, which for the handled strategies means the
     * PL/SQL-wrapped forms where statements run through EXECUTE IMMEDIATE.
     */
    private boolean dynamic() {
        return dataBaseExport.getTableCreate() != TableCreate.CREATE;
    }

}
