/*
 * Choices for how pro-mode auto exposure shares ISO and exposure time.
 */
package com.norrito.camera.model;

/** Pro-mode auto exposure: fully automatic, or holding ISO or exposure time while AE sets the other. */
public enum AePriorityMode {
    AUTO,
    ISO_PRIORITY,
    EXPOSURE_TIME_PRIORITY
}
