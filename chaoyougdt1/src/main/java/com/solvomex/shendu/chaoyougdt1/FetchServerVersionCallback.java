/*
 * Defines a callback whose single no-argument success method lets a lambda implement it; there is
 * no failure method.
 */
package com.solvomex.shendu.chaoyougdt1;

interface FetchServerVersionCallback {
    void onSuccess();
}
