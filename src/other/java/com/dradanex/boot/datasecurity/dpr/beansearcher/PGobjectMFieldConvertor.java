package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.zhxu.bs.FieldConvertor;
import cn.zhxu.bs.FieldMeta;

import org.postgresql.util.PGobject;

public class PGobjectMFieldConvertor implements FieldConvertor.MFieldConvertor{
    //判断是否支持类型
    public boolean supports(FieldMeta fieldMeta, Class<?> fieldType) {
        if (fieldType.getName().equals("org.postgresql.util.PGobject")) {
            return true;
        } else {
            return false;
        }
    }

    public Object convert(FieldMeta fieldMeta, Object o) {
        PGobject o1 = (PGobject)o;
        return o1.getValue(); //直接返回字符串值
    }
}
