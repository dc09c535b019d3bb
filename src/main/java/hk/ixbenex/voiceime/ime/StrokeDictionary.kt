/*
 * Answers stroke-pattern queries against a packed, checksummed trie held in a byte array.
 * fromBytes checks the header, size, CRC and every table entry before it returns a reader, so
 * lookup can then index the buffer directly. lookup runs search twice and merges the two result
 * sets into one ordered list of characters.
 */
package hk.ixbenex.voiceime.ime

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.PriorityQueue
import java.util.zip.CRC32

/** Reader for a packed stroke-code trie index. */
class StrokeDictionary private constructor(
    private val data: ByteBuffer,
    private val nodeCount: Int,
    private val terminalCount: Int,
    val characterCount: Int,
    private val maxStrokes: Int,
) {
    /**
     * The tables follow the 64-byte header in this order: child starts, one mask byte per node,
     * terminal offsets (nodeCount + 1 of them, the last a sentinel), best ranks, terminal word
     * ranks and code points.
     */
    private val masksAt = 64 + nodeCount * 4
    private val offsetsAt = masksAt + nodeCount
    private val bestAt = offsetsAt + (nodeCount + 1) * 4
    private val termsAt = bestAt + nodeCount * 4
    private val pointsAt = termsAt + terminalCount * 4

    private fun childStart(node: Int) = data.getInt(64 + node * 4)
    /**
     * Bit i set means the node has a child for ALPHABET[i].
     */
    private fun mask(node: Int) = data.get(masksAt + node).toInt() and 0b11111
    private fun best(node: Int) = data.getInt(bestAt + node * 4)
    private fun terminalOffset(node: Int) = data.getInt(offsetsAt + node * 4)
    private fun point(rank: Int) = data.getInt(pointsAt + rank * 4)

    fun lookup(pattern: String, limit: Int = 40): StrokeLookup {
        val limit = limit.coerceIn(0, 40)
        if (nodeCount == 0 || limit == 0 || pattern.isEmpty() || pattern.length > maxStrokes) {
            return StrokeLookup(emptyList())
        }
        // '?' matches any single stroke, and any other character outside ALPHABET yields no
        // results.
        if (pattern.any { it !in ALPHABET && it != '?' }) return StrokeLookup(emptyList())

        val exact = search(pattern, limit = 8, exact = true)
        // The fuzzy pass keeps going past the pattern end, so it also finds longer codes. For a
        // 3-stroke pattern, rank 100 at depth 5 sorts as 100 + 2*2*4 = 116, which puts it behind
        // rank 110 at depth 3.
        val fuzzy = search(pattern, limit = 40, exact = false)
        // Rank plus a penalty that grows with the difference between match depth and pattern length.
        val fuzzyPrefix = fuzzy.depths.entries
            .sortedWith(
                compareBy<Map.Entry<Int, Int>> { (rank, depth) -> val extra = depth - pattern.length; rank + extra * extra * 4 }
                    .thenBy { it.key },
            )
            .map { it.key }
        // Insertion order sets the priority and the set drops repeats. It takes up to two common
        // exact matches, then six fuzzy ones, then the remaining exact and fuzzy results.
        val ranks = linkedSetOf<Int>().apply {
            val boundary = if (pattern.length == 1) 1024 else 2048
            addAll(exact.depths.keys.filter { it < boundary }.take(2))
            addAll(fuzzyPrefix.take(6))
            addAll(exact.depths.keys)
            addAll(fuzzyPrefix)
        }.take(limit)
        return StrokeLookup(
            ranks.map { String(Character.toChars(point(it))) },
            exact.visited + fuzzy.visited,
            exact.limited || fuzzy.limited,
        )
    }

    /**
     * Returns word ranks with the depth at which each was first reached, in the order they leave
     * the queue. Node entries are keyed by best and result entries by their own rank, so a result
     * comes out only once no queued node has a smaller key.
     */
    private fun search(pattern: String, limit: Int, exact: Boolean): Search {
        val found = LinkedHashMap<Int, Int>()
        val heap = PriorityQueue(
            compareBy<Work> { it.rank }.thenBy { it.wordRank }.thenBy { it.depth }
                .thenBy { it.node }.thenBy { it.offset },
        )
        var limited = false
        heap += Work(best(0), 0, 0)
        var visited = 0
        while (heap.isNotEmpty() && found.size < limit) {
            val item = heap.remove()
            // A non-negative wordRank marks a result entry.
            if (item.wordRank >= 0) {
                found.putIfAbsent(item.wordRank, item.depth)
                continue
            }
            // Only node expansions count toward this budget.
            if (visited >= 16384) {
                limited = true
                break
            }
            visited++
            if (item.offset == pattern.length) {
                // A node's terminal words lie between its offset and the next node's offset, which
                // is why the table ends with a sentinel.
                for (term in terminalOffset(item.node) until terminalOffset(item.node + 1)) {
                    val wordRank = data.getInt(termsAt + term * 4)
                    heap += Work(wordRank, 0, 0, wordRank, item.depth)
                }
                if (exact) continue
            }
            val wanted = pattern.getOrNull(item.offset)
            val mask = mask(item.node)
            var child = childStart(item.node)
            for (index in ALPHABET.indices) {
                if (mask and (1 shl index) == 0) continue
                if (wanted == null || wanted == '?' || wanted == ALPHABET[index]) {
                    // Past the pattern end wanted is null, so offset stays at pattern.length and
                    // every deeper node emits its terminals.
                    heap += Work(best(child), child, item.offset + if (wanted == null) 0 else 1, depth = item.depth + 1)
                }
                // Children are stored contiguously in ALPHABET order, so the index advances for
                // every set bit, matched or not. With mask 0b10101 and start 50, h, p and z are
                // nodes 50, 51 and 52.
                child++
            }
        }
        return Search(found, visited, limited)
    }

    private data class Search(val depths: Map<Int, Int>, val visited: Int, val limited: Boolean)

    private data class Work(val rank: Int, val node: Int, val offset: Int, val wordRank: Int = -1, val depth: Int = 0)

    companion object {
        private const val ALPHABET = "hspnz"
        val EMPTY = StrokeDictionary(ByteBuffer.allocate(0), 0, 0, 0, 0)

        fun fromBytes(bytes: ByteArray): StrokeDictionary {
            require(bytes.size in 68..(32 * 1024 * 1024)) { "Invalid stroke index size" }
            val buffer = ByteBuffer.wrap(bytes.copyOf()).order(ByteOrder.LITTLE_ENDIAN)
            require(String(bytes, 0, 8, Charsets.US_ASCII) == "QVSTROK1" && buffer.getInt(8) == 1) {
                "Unknown stroke index"
            }
            val nodeCount = buffer.getInt(12)
            val terminalCount = buffer.getInt(16)
            val characterCount = buffer.getInt(20)
            val maxStrokes = buffer.getInt(24)
            require(nodeCount in 1..1_500_000 && terminalCount in 0..500_000 &&
                characterCount in 0..200_000 && maxStrokes in 0..84
            )
            // The arithmetic uses Long so the size check cannot overflow Int.
            require(bytes.size.toLong() == 68L + nodeCount * 13L + terminalCount * 4L + characterCount * 4L) {
                "Truncated stroke index"
            }
            val checksum = CRC32().apply { update(bytes, 64, bytes.size - 64) }.value
            // The stored CRC is read as an unsigned 32-bit value.
            require(checksum == buffer.getInt(28).toUInt().toLong()) { "Corrupt stroke index" }
            val index = StrokeDictionary(buffer, nodeCount, terminalCount, characterCount, maxStrokes)
            var previousTerminal = 0
            // Requiring children to come after their parent also keeps the search from cycling.
            for (node in 0..nodeCount) {
                if (node < nodeCount) {
                    val mask = buffer.get(index.masksAt + node).toInt() and 0xff
                    require(mask <= 0b11111)
                    val children = Integer.bitCount(mask)
                    val start = index.childStart(node)
                    // Children must come after their parent and stay inside the node table.
                    if (children != 0) require(start > node && start + children.toLong() <= nodeCount)

                    val termination = index.terminalOffset(node)
                    require(previousTerminal <= termination && termination <= terminalCount)
                    previousTerminal = termination
                    val best = index.best(node)
                    require(best == Int.MAX_VALUE || best in 0..<characterCount)
                } else {
                    require(index.terminalOffset(node) == terminalCount)
                }
            }
            for (termination in 0..<terminalCount) {
                val word = buffer.getInt(index.termsAt + termination * 4)
                require(word in 0..<characterCount)
            }
            for (word in 0..<characterCount) {
                val point = index.point(word)
                // Only valid non-zero Unicode scalar values pass, so Character.toChars in lookup
                // always gets a legal code point.
                require(point in 1..0x10FFFF && point !in 0xD800..0xDFFF)
            }
            return index
        }
    }
}
