package com.dradanex.boot.datasecurity.dpr.content;

import com.dradanex.cloudt.system.vo.DprUdcVO;

public interface BasicUdcEnumInterface {
    DprUdcVO getUdcVO();

    String getValueDescription();

    default DprUdcVO newUdcVo(String domainCode, String udcCode, String udcName, String description, int sortNo, String valeName) {
        DprUdcVO sysUdcVO = new DprUdcVO();
        sysUdcVO.setDomainCode(domainCode);
        sysUdcVO.setUdcCode(udcCode);
        sysUdcVO.setUdcName(udcName);
        sysUdcVO.setUdcVal(valeName);
        sysUdcVO.setValDesc(description);
        sysUdcVO.setValSortNo(sortNo);
        sysUdcVO.setId(Long.valueOf(sortNo));
        return sysUdcVO;
    }
}
