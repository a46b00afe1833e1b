/*
 * Subclass of ControlException that adds no fields or methods, only a distinct type.
 */
package app.presets;

import app.control.ControlException;

public class ChaosPreset extends ControlException {
}
