/*
 * Supplies the single long value that setAshmemAudioSourceFD takes.
 */
package com.lanvobex.milk;

public interface MilkAudioSourceResolver {
    long getAshmemFDAndSerial();
}
