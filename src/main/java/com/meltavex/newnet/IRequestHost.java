package com.meltavex.newnet;

/**
 * 请求发送对象（如Activity）。Requests of an inactive host are cancelled instead of run, and a
 * download checks it between chunks.
 */
public interface IRequestHost {
    boolean isActive();
}
