/*
 * Five fixed labels for the category a candidate belongs to.
 */
package hk.ixbenex.voiceime.ime

enum class CandidateKind { Unspecified, Original, English, Sucheng, Stroke }
