/*
 * Declares an empty final class, with no state and no behaviour.
 */
package com.quaredex.mobile;

public final class LiveService$$ExternalSyntheticApiModelOutline1 {}
