/*
 * Declares an empty class with no state or behavior of its own.
 */
package com.example.safeboard

class VideoDebugSnapshotExternalSyntheticBackport0
