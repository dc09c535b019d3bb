/*
 * Whether diagnostics upload automatically or are kept local.
 */
package hk.ixbenex.voiceime.ime

enum class DiagnosticUploadPolicy { Auto, Local }
