/*
 * Holds two permission flags; the initial state can be emitted only with read phone state.
 */
package it.ixriro.phone_state.handler

data class PhoneStatePermissions(
    val hasReadPhoneState: Boolean,
    val hasReadCallLog: Boolean,
) {
    val canEmitInitialState: Boolean
        get() = hasReadPhoneState
}
