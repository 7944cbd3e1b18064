/*
 * Defines login policy kinds, and each constant overrides getName to return its display label.
 */
package com.midanor.uim.utils.model;

/**
 * 登录策略类型
 */
public enum LoginPolicyType {
    /**
     * 默认策略
     */
    DEFAULT_POLICY{
        @Override
        public String getName(){
            return "默认策略";
        }
    };

    public abstract String getName();
}
