package com.dradanex.cloudt.system.dto.req;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RecordResultSaveDTO implements Serializable {
	private static final long serialVersionUID = -648296575449078254L;

	/**记录ID**/
    @NotNull(message = "记录ID为空")
	private Long recordId;

	/**执行结果**/
	private Boolean success;
	/**失败信息**/
	private String failMsg;
	/**自定义提示信息**/
	private String customTipMsg;
	/**成功数量**/
	private Long numSuc;
    /**文件编码**/
    private String fileCode;
    /**耗时信息**/
    private String costTimeInfo;
}
