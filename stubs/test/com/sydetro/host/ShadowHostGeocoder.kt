/*
 * Host stand-in for Android's geocoding service: reverse geocoding over a small gazetteer. A point
 * gets the nearest place within 50 km, named in the Geocoder's language (Arabic or English).
 */
package com.sydetro.host

import android.content.Context
import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

@Implements(Geocoder::class)
class ShadowHostGeocoder {
    private var locale: Locale = Locale.getDefault()

    private class Place(val lat: Double, val lng: Double, val en: List<String>, val ar: List<String>)

    @Implementation
    protected fun __constructor__(context: Context, locale: Locale) {
        this.locale = locale
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Coordinates are not range-checked here, while Android's Geocoder throws
        // IllegalArgumentException outside ±90 and ±180. At most one address comes back.
        val nearest = PLACES.minByOrNull { distanceKm(latitude, longitude, it.lat, it.lng) }
            ?.takeIf { distanceKm(latitude, longitude, it.lat, it.lng) <= 50.0 } ?: return emptyList()
        val (district, city, region, country) = if (locale.language == "ar") nearest.ar else nearest.en
        return listOf(Address(locale).apply {
            this.latitude = latitude
            this.longitude = longitude
            subLocality = district
            locality = city
            adminArea = region
            countryName = country
        }).take(maxResults)
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    companion object {
        private val PLACES = listOf(
            Place(24.6900, 46.6850, listOf("Al Olaya", "Riyadh", "Riyadh Province", "Saudi Arabia"),
                listOf("العليا", "الرياض", "منطقة الرياض", "المملكة العربية السعودية")),
            Place(21.5433, 39.1728, listOf("Al Balad", "Jeddah", "Makkah Province", "Saudi Arabia"),
                listOf("البلد", "جدة", "منطقة مكة المكرمة", "المملكة العربية السعودية")),
            Place(30.0616, 31.2197, listOf("Zamalek", "Cairo", "Cairo Governorate", "Egypt"),
                listOf("الزمالك", "القاهرة", "محافظة القاهرة", "مصر")),
            Place(25.2048, 55.2708, listOf("Downtown", "Dubai", "Dubai", "United Arab Emirates"),
                listOf("وسط المدينة", "دبي", "دبي", "الإمارات العربية المتحدة")),
        )

        /**
         * Always true here, while Android's isPresent depends on whether the device has a
         * geocoding service.
         */
        @Implementation
        @JvmStatic
        fun isPresent(): Boolean = true
    }
}
