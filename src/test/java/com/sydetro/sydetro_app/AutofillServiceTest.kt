package com.sydetro.sydetro_app

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillId
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutofillServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(SydetroAutofillService::class.java)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun field(hints: Array<String>? = null, hint: String? = null) = EditText(activity).apply {
        hints?.let { setAutofillHints(*it) }
        this.hint = hint
    }

    private var lastDataset: Dataset? = null

    private fun screen(vararg fields: View): AssistStructure {
        activity.setContentView(LinearLayout(activity).apply { fields.forEach { (it.parent as? LinearLayout)?.removeView(it); addView(it) } })
        return AssistStructure(activity, true, 0)
    }

    /**
     * Asks the service to fill the fields, as Android's autofill manager does, after an [earlier]
     * screen of the same session when one is given; the values by field.
     */
    private fun fill(vararg fields: View, contexts: Boolean = true, earlier: View? = null): Map<AutofillId, String>? {
        val before = earlier?.let { FillContext(0, screen(it), it.autofillId) }
        val structure = screen(*fields)
        val request = FillRequest(1, if (contexts) listOfNotNull(before, FillContext(1, structure, fields[0].autofillId)) else emptyList(), emptyList(), null, 0, null, null)
        var response: FillResponse? = null
        service.onFillRequest(request, CancellationSignal(), FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(signal: android.os.ICancellationSignal?) {}
            override fun onSuccess(fillResponse: FillResponse?) { response = fillResponse }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }, 1))
        val dataset = (response ?: return null).datasets.single().also { lastDataset = it }
        return dataset.fieldIds.indices.associate { dataset.fieldIds[it] to dataset.fieldValues[it].textValue.toString() }
    }

    private fun saveProfile(key: String, json: String) =
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString(key, json).commit()

    @Test
    fun fillsNameEmailPhoneAndAddressFromTheBridge() {
        saveProfile("flutter.sydetro_autofill_bridge_v1", """{"userName":"Sara Ali","userEmail":"sara@mail.example","userPhone":"+966 5","userCity":"Jeddah, Saudi Arabia"}""")
        val login = field(arrayOf(View.AUTOFILL_HINT_USERNAME))
        val name = field(arrayOf(View.AUTOFILL_HINT_NAME))
        val email = field(arrayOf(View.AUTOFILL_HINT_EMAIL_ADDRESS))
        val phone = field(hint = "Mobile")
        val city = field(hint = "City")
        val values = fill(login, name, email, phone, city)!!
        assertEquals(mapOf(name.autofillId to "Sara Ali", email.autofillId to "sara@mail.example", phone.autofillId to "+966 5", city.autofillId to "Jeddah, Saudi Arabia"), values)
        val row = lastDataset!!.getFieldPresentation(0)!!.apply(app, LinearLayout(app))
        assertEquals("SYDETRO \u2022 Identity Vault", row.findViewById<TextView>(R.id.autofill_item_title).text.toString())
        assertEquals("Sara Ali \u2022 Jeddah, Saudi Arabia", row.findViewById<TextView>(R.id.autofill_item_value).text.toString())
        assertEquals(mapOf(name.autofillId to "Sara Ali"), fill(name, earlier = field(hint = "Search")))
    }

    @Test
    fun profileJsonFirstFieldWinsUnheldValuesStayEmptyAndNoMatchOrContext() {
        saveProfile("flutter.sydetro_user_profile_v1", """{"userProfile":{"legalName":"","preferredName":"Noor","cityOfResidence":"Riyadh"}}""")
        val first = field(hint = "Full name")
        val second = field(arrayOf("personName"))
        val email = field(hint = "Email")
        val values = fill(first, second, email)!!
        assertEquals(mapOf(first.autofillId to "Noor"), values)

        saveProfile("flutter.sydetro_user_profile_v1", """{"legalName":"Huda Omar","preferredName":"Huda","countryOfResidence":"Egypt"}""")
        val address = field(arrayOf(View.AUTOFILL_HINT_POSTAL_ADDRESS))
        assertEquals(mapOf(first.autofillId to "Huda Omar", address.autofillId to "Egypt"), fill(first, address))

        assertNull(fill(field(hint = "Search"), TextView(activity)))
        assertNull(fill(field(hint = "Name"), contexts = false))
    }

    @Test
    fun noSavedDataOffersNothingAndSaveIsAcknowledged() {
        assertNull(fill(field(hint = "name")))
        var saved = false
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java).apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(intentSender: android.content.IntentSender?) { saved = true }
                override fun onFailure(message: CharSequence?) {}
            })
        service.onSaveRequest(SaveRequest::class.java.getDeclaredConstructor(java.util.ArrayList::class.java, android.os.Bundle::class.java, java.util.ArrayList::class.java)
            .newInstance(arrayListOf<FillContext>(), null, null), callback)
        assertEquals(true, saved)
    }
}
