package vip.dnamedia.tv.core

/** Orders services by their rank in [pinIndex]. */
internal class PinRankComparator(private val pinIndex: Map<String, Int>) : Comparator<Service> {
    /**
     * Equal ranks return 0, so a wrapping comparator can break the tie.
     */
    override fun compare(a: Service, b: Service): Int =
        compareValues(
            HomeComposer.orderServicesRank(pinIndex, a),
            HomeComposer.orderServicesRank(pinIndex, b),
        )
}
