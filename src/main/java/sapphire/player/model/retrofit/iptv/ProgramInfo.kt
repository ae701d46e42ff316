/*
 * Pairs a program with an optional description and a position that defaults to -1.
 */
package sapphire.player.model.retrofit.iptv

class ProgramInfo (var pos: Int = -1, var program: Program, var desc: String ?= null)
