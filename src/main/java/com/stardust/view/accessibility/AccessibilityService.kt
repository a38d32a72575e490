/*
 * Declares an abstract accessibility service adding nothing to the platform base.
 */
package com.stardust.view.accessibility

abstract class AccessibilityService : android.accessibilityservice.AccessibilityService()
