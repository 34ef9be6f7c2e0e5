package com.dradanex.boot.provider;

import com.dradanex.boot.common.param.CodeNameParam;

import java.util.List;

/**
 * 平台应用服务接口
 *
 */
public interface PlatformAppProvider {
    /**
     * 查询所有应用
     * @return 应用列表
     */
    List<CodeNameParam> all();
}
