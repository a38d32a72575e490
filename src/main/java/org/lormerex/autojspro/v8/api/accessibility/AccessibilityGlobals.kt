/*
 * Takes a PlutoJS runtime at construction but keeps no reference to it.
 */
package org.lormerex.autojspro.v8.api.accessibility

import org.lormerex.autojspro.v8.PlutoJS

class AccessibilityGlobals(plutoJS: PlutoJS)
