package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Random

/**
 * Puts entries in a weighted random order: each draw takes one of the entries left, with a chance
 * in proportion to its weight, so every entry comes exactly once.
 */
class RandomWeightSelector {
    class Entity(val key: String, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()
    private val random = Random()

    val entityCount: Int
        get() = entities.size

    fun add(key: String, weight: Int, userdata: Any?) {
        entities.add(Entity(key, weight, userdata))
    }

    /**
     * A new order on every call. Entries of weight 0 or less come after all the others, in the
     * order they were added.
     */
    fun sortedList(): List<Entity> {
        val remaining = ArrayList(entities)
        val sorted = ArrayList<Entity>()
        while (remaining.isNotEmpty()) {
            val total = remaining.sumOf { maxOf(it.weight, 0) }
            if (total <= 0) {
                sorted.addAll(remaining)
                break
            }
            var draw = random.nextInt(total)
            val picked = remaining.first { entity ->
                draw -= maxOf(entity.weight, 0)
                draw < 0
            }
            remaining.remove(picked)
            sorted.add(picked)
        }
        return sorted
    }
}
