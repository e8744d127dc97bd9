/*
 * Pairs an error number with one ResVersionData payload; errorno reads 0 and data reads null until
 * their setters run.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * packageVersion 接口的应答
 */
public class ResVersionInfo {
    private int errorno;
    private ResVersionData data;

    public int getErrorno() {
        return errorno;
    }

    public void setErrorno(int errorno) {
        this.errorno = errorno;
    }

    public ResVersionData getData() {
        return data;
    }

    public void setData(ResVersionData data) {
        this.data = data;
    }
}
