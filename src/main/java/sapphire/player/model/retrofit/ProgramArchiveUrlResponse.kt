/*
 * Wraps a single nullable ProgramArchiveUrl as an immutable data class.
 */
package sapphire.player.model.retrofit

data class ProgramArchiveUrlResponse(
        val program_archive_url: ProgramArchiveUrl?
)
