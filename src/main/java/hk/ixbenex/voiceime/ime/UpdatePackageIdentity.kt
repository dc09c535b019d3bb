/*
 * Carries an update package's name, numeric version and set of signer strings.
 */
package hk.ixbenex.voiceime.ime

data class UpdatePackageIdentity(val name: String, val version: Long, val signers: Set<String>)
