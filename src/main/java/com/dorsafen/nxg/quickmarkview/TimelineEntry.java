package com.dorsafen.nxg.quickmarkview;

/**
 * <p>One image of a timeline and how long it is displayed<p/>
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
class TimelineEntry {
  /** the encoded image */
  final byte[] surface;
  /** the display duration in milliseconds */
  final int duration;

  TimelineEntry(byte[] surface, int duration) {
    this.surface = surface;
    this.duration = duration;
  }
}
