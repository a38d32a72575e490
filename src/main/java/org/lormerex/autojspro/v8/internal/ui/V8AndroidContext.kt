/*
 * A ContextWrapper overriding nothing, so every call reaches the base context.
 */
package org.lormerex.autojspro.v8.internal.ui

import android.content.Context
import android.content.ContextWrapper

class V8AndroidContext(base: Context) : ContextWrapper(base)
