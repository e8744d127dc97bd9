/*
 * Success-only callback with no arguments and no failure method.
 */
package com.solvomex.shendu.ewan;

interface FetchServerVersionCallback {
    void onSuccess();
}
