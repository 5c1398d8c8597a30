/*
 * Runs a Logic expression in a new transaction: REQUIRES_NEW suspends any caller transaction, and
 * any exception rolls back only this one. The annotation applies only when the method is called
 * through the Spring bean.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.expression.Expression;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在新事务中运行Logic表达式
 */
@Service
@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
public class LogicNewTranService {

    public Object runNewTranExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }

}
