package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.restful.service.LogicService;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 替身：代替af-system的远程Logic调用接口。此处没有服务注册中心，被调用的服务由本应用自己应答
 */
@Service
public class RemoteLogicService {

    private final LogicService logicService;

    public RemoteLogicService(@Lazy LogicService logicService) {
        this.logicService = logicService;
    }

    public R<Object> run(String serviceName, String logicName, String params, String source) {
        return R.ok(logicService.runMain(logicName, params));
    }
}
