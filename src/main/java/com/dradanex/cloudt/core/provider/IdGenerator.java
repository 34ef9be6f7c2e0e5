package com.dradanex.cloudt.core.provider;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.provider.IdFactory;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.slf4j.Logger;

public class IdGenerator implements IdentifierGenerator {
    private static final Logger logger = CloudtBootLoggerFactory.BOOT.getLogger(IdGenerator.class);

    private Boolean alwaysCreate;

    @Override
    public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object o) throws HibernateException {
        boolean alwaysCreate = isAlwaysCreate();
        if(!alwaysCreate && o instanceof BaseModel){
            Long id = ((BaseModel) o).getId();
            if(id != null && id >= 0){
                return id;
            }
        }
        return IdFactory.generate();
    }

    public static Serializable generate(){
        return IdFactory.generate();
    }

    public static Long generateLong(){
        return IdFactory.generateLong();
    }

    private boolean isAlwaysCreate() {
        if(alwaysCreate == null){
            alwaysCreate = SpringContextHolder.getProperty("elitesland.id.always-create", Boolean.class, false);
        }
        return alwaysCreate;
    }
}
