/*
 * Receives a PlutoJS runtime when built, without storing it anywhere.
 */
package org.lormerex.autojspro.v8.api.app

import org.lormerex.autojspro.v8.PlutoJS

class ApplicationGlobals(plutoJS: PlutoJS)
