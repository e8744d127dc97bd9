/*
 * Holds a resource version's name and integer code behind plain accessors; until set, the name is
 * null and the code 0.
 */
package com.solvomex.shendu.ewan;

class ResVerFileData {
    protected String resVerName;
    protected int resVerCode;

    public String getResVerName() {
        return resVerName;
    }

    public void setResVerName(String resVerName) {
        this.resVerName = resVerName;
    }

    public int getResVerCode() {
        return resVerCode;
    }

    public void setResVerCode(int resVerCode) {
        this.resVerCode = resVerCode;
    }
}
