/*
 * Maps any locale code onto one of eight supported languages, stores it in both the Flutter
 * preference file and a native-only store, and reads it back through a fixed fallback chain. Every
 * string function normalizes its argument itself, so callers can pass raw codes and any
 * unsupported language gets the English text. syncAllNativeChannelsAndLocale stores the code first
 * and then reuses that normalized value for every later step. Those steps rebuild the three
 * notification channels, tell a running location service about the change, refresh the persisted
 * alarm and adhan labels, and set the Android 13+ per-app locale.
 */
package com.sydetro.sydetro_app

import android.app.LocaleManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.LocaleList
import android.util.Log

import java.util.Locale

// ============================================================================
// SydetroNativeLocalization - native locale sync service
// Supports: en, ar, fa, de, es, ru, fr, ja
// ============================================================================
object SydetroNativeLocalization {
    /**
     * Warnings logged under this tag include only the exception's simple class name, never its
     * message or the locale value.
     */
    private const val TAG = "SYDETRO_NATIVE_L10N"

    // Flutter SharedPreferences uses this exact file name on Android
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    /**
     * The Flutter shared_preferences plugin on Android prefixes its keys with "flutter.", so this
     * native key matches the Dart key without that prefix.
     */
    private const val KEY_SELECTED_LOCALE = "flutter.sydetro_selected_locale_v1"
    /**
     * This key is only read, as a second choice in resolvePersistedLocale; nothing here writes it.
     */
    private const val KEY_LEGACY_LOCALE = "flutter.sydetro_locale_code_v1"

    // Our private prefs for native-only fallback
    private const val LOCATION_PREFS = "sydetro_native_location_store_v1"
    /**
     * The native store holds its own copy of the code so resolvePersistedLocale can still find a
     * locale when the Flutter file has none.
     */
    private const val KEY_TRACKING_LOCALE = "tracking_locale"

    /**
     * normalize maps anything outside this set to "en", and every string function falls back to
     * English in its else branch. Adding a language therefore needs an entry here and a branch in
     * each when.
     */
    val SUPPORTED_LOCALES = setOf("en", "ar", "fa", "de", "es", "ru", "fr", "ja")

    // ====================================================================
    // PERSISTENCE
    // ====================================================================

    /**
     * Persists a locale code to SharedPreferences.
     * Returns the normalized locale code that was stored.
     */
    fun persistLocale(context: Context, localeCode: String): String {
        // Normalizing before writing means both stores only ever hold a supported code, e.g.
        // "FR_ca" is stored as "fr".
        val normalized = normalize(localeCode)

        // Each store is written in its own try block so that a failure on one does not skip the
        // other. apply() updates the in-memory prefs at once and writes to disk in the background.
        try {
            context.applicationContext
                .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SELECTED_LOCALE, normalized)
                .apply()
        } catch (_: Exception) {
        }

        try {
            context.applicationContext
                .getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TRACKING_LOCALE, normalized)
                .apply()
        } catch (_: Exception) {
        }

        // The normalized code is returned even if both writes threw, because those errors are
        // swallowed.
        return normalized
    }

    /**
     * Reads the current locale from persisted storage with fallback chain.
     */
    fun resolvePersistedLocale(context: Context): String {
        // 1. Try Flutter SharedPreferences
        try {
            val prefs = context.applicationContext
                .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            // The Elvis operator only falls back to the legacy key when the selected key is
            // absent. A stored empty string is not null, so it blocks the legacy key, fails the
            // blank check below and sends the lookup on to the native store.
            val stored =
                prefs.getString(KEY_SELECTED_LOCALE, null)
                    ?: prefs.getString(KEY_LEGACY_LOCALE, null)
            // A non-blank but unsupported value such as "it" normalizes to "en" and returns here,
            // so the native store is not consulted.
            if (!stored.isNullOrBlank()) return normalize(stored)
        } catch (_: Exception) {
        }

        // 2. Try native location store
        try {
            val prefs = context.applicationContext
                .getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY_TRACKING_LOCALE, null)
            // This is reached only when both Flutter keys are missing or blank, or reading the
            // Flutter file threw.
            if (!stored.isNullOrBlank()) return normalize(stored)
        } catch (_: Exception) {
        }

        // This is the result when neither store holds a usable value.
        return "en"
    }

    // ====================================================================
    // NORMALIZATION
    // ====================================================================

    fun normalize(code: String?): String {
        // Trim, lowercase with the root locale, then keep the part before the first '-' or '_'.
        // For example " PT-br " becomes "pt", which is unsupported and gives "en", while "ar_SA"
        // gives "ar". A null input becomes "" through orEmpty.
        val raw =
            code
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.split('-', '_')
                ?.firstOrNull()
                .orEmpty()
        // The result is always a member of SUPPORTED_LOCALES, which is what lets the when branches
        // in the string functions rely on a known set.
        return if (raw in SUPPORTED_LOCALES) raw else "en"
    }

    // ====================================================================
    // LOCALIZED STRINGS — Notification Channels
    // ====================================================================

    fun locationChannelName(code: String): String =
        when (normalize(code)) {
            "ar" -> "تتبع سجل المواقع"
            "fa" -> "ردیابی تاریخچه مکان"
            "de" -> "Standortverlauf-Aufzeichnung"
            "es" -> "Registro de historial de ubicación"
            "ru" -> "Запись истории местоположений"
            "fr" -> "Suivi de l'historique de localisation"
            "ja" -> "位置情報履歴の記録"
            else -> "Location History Tracking"
        }

    /**
     * The sync step uses this description for the low-importance location channel. Like every
     * string function, it normalizes first, so "de-AT" gets the German text.
     */
    fun locationChannelDesc(code: String): String =
        when (normalize(code)) {
            "ar" -> "إشعار مستمر أثناء تسجيل سجل المواقع محلياً على جهازك"
            "fa" ->
                "اعلان مداوم هنگام ثبت تاریخچه مکان به‌صورت محلی در دستگاه شما"
            "de" ->
                "Dauerhafte Benachrichtigung während der lokalen Standortaufzeichnung"
            "es" ->
                "Notificación persistente al registrar el historial de ubicación localmente"
            "ru" ->
                "Постоянное уведомление при локальной записи истории местоположений"
            "fr" ->
                "Notification permanente lors de l'enregistrement local de vos déplacements"
            "ja" -> "端末内で位置情報履歴を記録中に表示される通知"
            else ->
                "Persistent notification while recording Location History locally on-device"
        }

    /**
     * This name goes to the adhan channel built in syncAllNativeChannelsAndLocale.
     */
    fun adhanChannelName(code: String): String =
        when (normalize(code)) {
            "ar" -> "تشغيل أذان الصلاة"
            "fa" -> "پخش اذان نماز"
            "de" -> "Adhan-Gebetsruf"
            "es" -> "Reproducción del Adhan"
            "ru" -> "Воспроизведение азана"
            "fr" -> "Diffusion de l'Adhan"
            "ja" -> "アザーン再生"
            else -> "Prayer Adhan Playback"
        }

    fun adhanChannelDesc(code: String): String =
        when (normalize(code)) {
            "ar" -> "يعرض إشعار الصلاة النشط أثناء تشغيل صوت الأذان الكامل"
            "fa" ->
                "هنگام پخش کامل صدای اذان، اعلان فعال نماز را نمایش می‌دهد"
            "de" ->
                "Zeigt die aktive Gebetsbenachrichtigung während der Adhan-Wiedergabe an"
            "es" ->
                "Muestra la notificación activa mientras se reproduce el Adhan completo"
            "ru" ->
                "Показывает активное уведомление во время воспроизведения полного азана"
            "fr" ->
                "Affiche la notification active pendant la diffusion complète de l'Adhan"
            "ja" -> "アザーン音声の再生中にアクティブな礼拝通知を表示します"
            else ->
                "Displays active prayer notification while full Adhan audio plays"
        }

    /**
     * This name goes to the high-importance alarm channel built in syncAllNativeChannelsAndLocale.
     */
    fun alarmChannelName(code: String): String =
        when (normalize(code)) {
            "ar" -> "تنبيهات المنبه في ليفون"
            "fa" -> "هشدارهای زنگ SYDETRO"
            "de" -> "SYDETRO-Weckalarme"
            "es" -> "Alertas de alarma de SYDETRO"
            "ru" -> "Будильники и срочные сигналы SYDETRO"
            "fr" -> "Alertes d'alarme SYDETRO"
            "ja" -> "SYDETRO アラーム通知"
            else -> "SYDETRO Alarm Alerts"
        }

    fun alarmChannelDesc(code: String): String =
        when (normalize(code)) {
            "ar" -> "تنبيهات المنبه للأدوية والمواعيد المهمة"
            "fa" -> "هشدارهای مهم برای داروها و یادآورهای ضروری"
            "de" ->
                "Alarmbenachrichtigungen für Medikamente und wichtige Erinnerungen"
            "es" -> "Alertas de alarma para medicamentos y recordatorios importantes"
            "ru" -> "Важные звуковые сигналы для лекарств и напоминаний"
            "fr" -> "Alertes d'alarme pour les médicaments et rappels importants"
            "ja" -> "服薬や重要なリマインダー用のアラーム通知"
            else -> "Alarm-grade medication and reminder alerts"
        }

    // ====================================================================
    // LOCALIZED STRINGS — Notification Content
    // ====================================================================

    fun locationNotifTitle(code: String): String =
        when (normalize(code)) {
            "ar" -> "سجل المواقع نشط محلياً"
            "fa" -> "تاریخچه مکان محلی فعال است"
            "de" -> "SYDETRO-Standortverlauf aktiv"
            "es" -> "Historial de ubicación de SYDETRO activo"
            "ru" -> "История местоположений SYDETRO активна"
            "fr" -> "Historique de localisation SYDETRO actif"
            "ja" -> "SYDETRO 位置情報履歴が有効"
            else -> "SYDETRO Location History Active"
        }

    /**
     * Regional variants share one text per language, e.g. "es-MX" and "es" both get the Spanish
     * body.
     */
    fun locationNotifBody(code: String): String =
        when (normalize(code)) {
            "ar" -> "يتم تسجيل مواقعك وزياراتك محلياً على جهازك فقط."
            "fa" -> "مکان‌ها و بازدیدهای شما فقط به‌صورت محلی روی دستگاه ثبت می‌شوند."
            "de" -> "Deine Bewegungen und Besuche werden ausschließlich lokal aufgezeichnet."
            "es" -> "Tus desplazamientos y visitas se registran localmente solo en tu dispositivo."
            "ru" -> "Ваши перемещения и посещения сохраняются только локально на устройстве."
            "fr" -> "Vos déplacements et visites sont enregistrés localement sur votre appareil."
            "ja" -> "移動や訪問履歴は端末内のみにローカル保存されています。"
            else -> "Recording your movement & visits locally on-device."
        }

    /**
     * The SYDETRO name is kept in every language except Arabic, where it is written in Arabic
     * script.
     */
    fun alarmDefaultTitle(code: String): String =
        when (normalize(code)) {
            "ar" -> "منبه ليفون"
            "fa" -> "زنگ SYDETRO"
            "de" -> "SYDETRO-Alarm"
            "es" -> "Alarma de SYDETRO"
            "ru" -> "Будильник SYDETRO"
            "fr" -> "Alarme SYDETRO"
            "ja" -> "SYDETRO アラーム"
            else -> "SYDETRO Alarm"
        }

    fun prayerDefaultTitle(code: String): String =
        when (normalize(code)) {
            "ar" -> "وقت الصلاة"
            "fa" -> "وقت نماز"
            "de" -> "Gebetszeit"
            "es" -> "Hora de oración"
            "ru" -> "Время молитвы"
            "fr" -> "Heure de prière"
            "ja" -> "礼拝の時間"
            else -> "Prayer Time"
        }

    /**
     * Codes outside the supported set, such as "tr", get the English sentence.
     */
    fun prayerDefaultBody(code: String): String =
        when (normalize(code)) {
            "ar" -> "حان الآن وقت الصلاة."
            "fa" -> "اکنون وقت نماز است."
            "de" -> "Es ist Zeit für das Gebet."
            "es" -> "Es hora de rezar."
            "ru" -> "Наступило время молитвы."
            "fr" -> "Il est l'heure de la prière."
            "ja" -> "礼拝の時間になりました。"
            else -> "It is time for prayer."
        }

    // ====================================================================
    // LOCALIZED STRINGS — Action Labels
    // ====================================================================

    fun stopLabel(code: String): String =
        when (normalize(code)) {
            "ar" -> "إيقاف"
            "fa" -> "توقف"
            "de" -> "Stopp"
            "es" -> "Detener"
            "ru" -> "Стоп"
            "fr" -> "Arrêter"
            "ja" -> "停止"
            else -> "Stop"
        }

    /**
     * minutes is inserted as given with no range check. For 10, "en" gives "Snooze (10m)" and "ja"
     * gives "スヌーズ (10分)". A zero or negative value is shown unchanged.
     */
    fun snoozeLabel(code: String, minutes: Int): String =
        when (normalize(code)) {
            "ar" -> "غفوة ($minutes د)"
            "fa" -> "چرت ($minutes دقیقه)"
            "de" -> "Schlummern ($minutes Min.)"
            "es" -> "Posponer ($minutes min)"
            "ru" -> "Отложить ($minutes мин)"
            "fr" -> "Répéter ($minutes min)"
            "ja" -> "スヌーズ (${minutes}分)"
            else -> "Snooze (${minutes}m)"
        }

    /**
     * Like the other labels, this returns fixed text per language and reads no stored state.
     */
    fun doneLabel(code: String): String =
        when (normalize(code)) {
            "ar" -> "تم"
            "fa" -> "انجام شد"
            "de" -> "Erledigt"
            "es" -> "Hecho"
            "ru" -> "Готово"
            "fr" -> "Terminé"
            "ja" -> "完了"
            else -> "Done"
        }

    /**
     * The result depends only on the code passed in, not on the stored locale.
     */
    fun takenLabel(code: String): String =
        when (normalize(code)) {
            "ar" -> "تم التناول"
            "fa" -> "مصرف شد"
            "de" -> "Eingenommen"
            "es" -> "Tomado"
            "ru" -> "Принято"
            "fr" -> "Pris"
            "ja" -> "服用済み"
            else -> "Taken"
        }

    /**
     * Separate from stopLabel so the adhan action has its own wording in each language.
     */
    fun stopAdhanLabel(code: String): String =
        when (normalize(code)) {
            "ar" -> "إيقاف الأذان"
            "fa" -> "توقف اذان"
            "de" -> "Adhan stoppen"
            "es" -> "Detener Adhan"
            "ru" -> "Остановить азан"
            "fr" -> "Arrêter l'Adhan"
            "ja" -> "アザーンを停止"
            else -> "Stop Adhan"
        }

    /**
     * shareFileTitle below is a separate, file-specific variant of this label.
     */
    fun shareTitle(code: String): String =
        when (normalize(code)) {
            "ar" -> "مشاركة"
            "fa" -> "اشتراک‌گذاری"
            "de" -> "Teilen"
            "es" -> "Compartir"
            "ru" -> "Поделиться"
            "fr" -> "Partager"
            "ja" -> "共有"
            else -> "Share"
        }

    /**
     * Any unsupported code gets "Share File".
     */
    fun shareFileTitle(code: String): String =
        when (normalize(code)) {
            "ar" -> "مشاركة ملف"
            "fa" -> "اشتراک‌گذاری فایل"
            "de" -> "Datei teilen"
            "es" -> "Compartir archivo"
            "ru" -> "Поделиться файлом"
            "fr" -> "Partager le fichier"
            "ja" -> "ファイルを共有"
            else -> "Share File"
        }

    /**
     * Every language keeps the "SYDETRO • " prefix and translates only the part after it.
     */
    fun autofillSubtitle(code: String): String =
        when (normalize(code)) {
            "ar" -> "SYDETRO • خزنة الهوية"
            "fa" -> "SYDETRO • خزانه هویت"
            "de" -> "SYDETRO • Identitätstresor"
            "es" -> "SYDETRO • Bóveda de identidad"
            "ru" -> "SYDETRO • Хранилище данных"
            "fr" -> "SYDETRO • Coffre d'identité"
            "ja" -> "SYDETRO • ID 保管庫"
            else -> "SYDETRO • Identity Vault"
        }

    /**
     * Because the code is normalized first, "fa-IR" and "AR" count as right-to-left, and an
     * unsupported code becomes "en" and gives false.
     */
    fun isRtl(localeCode: String): Boolean {
        val normalizedLang = normalize(localeCode)
        return normalizedLang == "ar" || normalizedLang == "fa"
    }

    // ====================================================================
    // CHANNEL REBUILD
    // ====================================================================

    /**
     * Persists the locale, recreates all three notification channels with its strings
     * and pushes it to the location service, the persisted labels and the per-app locale.
     */
    fun syncAllNativeChannelsAndLocale(context: Context, localeCode: String) {
        // Everything below uses the application context, so no caller's component is held by the
        // services or preferences.
        val app = context.applicationContext
        // Storing the code first means anything that later reads the stored locale already sees
        // the new value. The same normalized code is passed to every later step.
        val normalized = persistLocale(app, localeCode)

        // Notification channels exist only from API 26, so on older releases this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // A failed cast gives null and skips all three channels without an error.
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (nm != null) {
                    // Creating a channel with an existing ID updates its name and description.
                    // Settings the user can change, such as importance, stay as they are.
                    nm.createNotificationChannel(
                        NotificationChannel(
                            "sydetro_location_tracking_channel",
                            locationChannelName(normalized),
                            NotificationManager.IMPORTANCE_LOW,
                        ).apply {
                            description = locationChannelDesc(normalized)
                            setShowBadge(false)
                        },
                    )
                    nm.createNotificationChannel(
                        NotificationChannel(
                            "sydetro_native_alarm_playback_v2",
                            alarmChannelName(normalized),
                            NotificationManager.IMPORTANCE_HIGH,
                        ).apply {
                            description = alarmChannelDesc(normalized)
                            // The alarm channel has no sound and no vibration of its own.
                            setSound(null, null)
                            enableVibration(false)
                            // VISIBILITY_PRIVATE hides the alarm content on a secure lock screen.
                            lockscreenVisibility =
                                android.app.Notification.VISIBILITY_PRIVATE
                        },
                    )
                    // The adhan channel is silent like the alarm channel but keeps vibration on.
                    nm.createNotificationChannel(
                        NotificationChannel(
                            "sydetro_prayer_adhan_channel_v1",
                            adhanChannelName(normalized),
                            NotificationManager.IMPORTANCE_HIGH,
                        ).apply {
                            description = adhanChannelDesc(normalized)
                            setSound(null, null)
                            enableVibration(true)
                        },
                    )
                }
            } catch (error: Exception) {
                // All three channels share one try block, so an exception on an earlier channel
                // leaves the later ones unchanged.
                Log.w(TAG, "Channel locale update warning: ${error.javaClass.simpleName}")
            }
        }

        // Update running location tracking service
        if (SydetroLocationTrackingService.isRunning()) {
            // The intent is sent only when the service reports itself running, so a locale change
            // never starts a stopped tracking service. startService can throw when the app is in
            // the background on newer releases, and that case is caught here.
            try {
                val updateIntent =
                    Intent(app, SydetroLocationTrackingService::class.java).apply {
                        // The normalized code travels in the "locale" extra under this action.
                        action = "com.sydetro.sydetro_app.action.UPDATE_LOCATION_LOCALE"
                        putExtra("locale", normalized)
                    }
                app.startService(updateIntent)
            } catch (error: Exception) {
                Log.w(TAG, "Location service locale refresh warning: ${error.javaClass.simpleName}")
            }
        }

        // Update persisted alarm action labels
        try {
            // Failures here and in the adhan refresh below are swallowed without a log, unlike the
            // channel, service and LocaleManager steps.
            SydetroAlarmReceiver.refreshPersistedAlarmActionLabels(app, normalized)
        } catch (_: Exception) {
        }

        try {
            // This runs whether or not the alarm label refresh above succeeded.
            SydetroAdhanReceiver.refreshPersistedAdhanLabels(app, normalized)
        } catch (_: Exception) {
        }

        // Android 13+ per-app locale sync
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val lm = app.getSystemService(LocaleManager::class.java)
                // A single code such as "fa" gives a one-element LocaleList.
                val desired = LocaleList.forLanguageTags(normalized)
                // The locale list is set only when it differs, because changing the app's locales
                // can recreate its activities. Repeated syncs with the same code leave them alone.
                if (lm != null && lm.applicationLocales != desired) {
                    lm.applicationLocales = desired
                }
            } catch (error: Exception) {
                Log.w(TAG, "LocaleManager sync warning: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * The code is normalized before conversion, so "ja-JP" gives a Locale with only the language
     * "ja", and unsupported input gives English.
     */
    fun toJavaLocale(localeCode: String): Locale = Locale.forLanguageTag(normalize(localeCode))
}
