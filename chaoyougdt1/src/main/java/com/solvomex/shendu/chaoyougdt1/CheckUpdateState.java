/*
 * Defines three update-check states, whose ordinals follow declaration order: Check 0, Update 1,
 * Complete 2.
 */
package com.solvomex.shendu.chaoyougdt1;

enum CheckUpdateState {
    Check,
    Update,
    Complete,
}
