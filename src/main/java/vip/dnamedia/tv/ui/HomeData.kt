package vip.dnamedia.tv.ui

import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.HomeRow
import vip.dnamedia.tv.core.HomepageConfig
import vip.dnamedia.tv.core.Service
import vip.dnamedia.tv.core.ServicesConfig

// everything the Home screen needs
data class HomeData(val homeConfig: HomepageConfig, val servicesConfig: ServicesConfig,
    val views: List<EmbyItem>, val services: List<Service>,
    val rows: List<HomeRow>, val hero: EmbyItem?)
