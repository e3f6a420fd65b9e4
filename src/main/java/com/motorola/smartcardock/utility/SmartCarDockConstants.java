package com.motorola.smartcardock.utility;

/**
 * Marker of the phone screens that share the car dock constants; no constant is read through it.
 */
public interface SmartCarDockConstants {
}
