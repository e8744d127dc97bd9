/*
 * Stages LaunchActivity moves through: version check, resource update, game entry.
 */
package com.solvomex.shendu.ewan;

enum CheckUpdateState {
    Check,
    Update,
    Complete,
}
