/*
 * Orders map entries by their String values, ignoring case. Any other element type throws
 * ClassCastException.
 */
package it.brasario.app

internal class ParticipantsSortComparator : Comparator<Any?> {

  override fun compare(rawA: Any?, rawB: Any?): Int {
    val (_, a) = rawA as Map.Entry<*, *>
    a as String
    val (_, b) = rawB as Map.Entry<*, *>
    b as String
    return compareValues(a.lowercase(), b.lowercase())
  }
}
