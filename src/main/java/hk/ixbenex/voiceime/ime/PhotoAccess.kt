/*
 * Photo library access as photoAccess reads it from the grants: none, only user-selected photos,
 * or every image.
 */
package hk.ixbenex.voiceime.ime

enum class PhotoAccess { None, Selected, Full }
