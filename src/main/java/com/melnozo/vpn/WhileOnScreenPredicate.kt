/*
 * Identity predicate on a Boolean; WhileOnScreenBody uses it to wait for a true foreground value.
 */
package com.melnozo.vpn

class WhileOnScreenPredicate : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return value
    }
}
