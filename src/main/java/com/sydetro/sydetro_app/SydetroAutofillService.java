package com.sydetro.sydetro_app;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Android AutofillService that fills name, email, phone and address fields in other apps.
 * Reads the user's identity profile from Flutter's SharedPreferences.
 */
public final class SydetroAutofillService extends AutofillService {

    /**
     * Walks the view tree of every window; matches from all windows go into the same map.
     */
    private void traverseStructure(
        AssistStructure structure,
        Map<String, AutofillId> foundIds
    ) {
        int windowCount = structure.getWindowNodeCount();
        for (int i = 0; i < windowCount; i++) {
            AssistStructure.WindowNode windowNode = structure.getWindowNodeAt(i);
            AssistStructure.ViewNode rootViewNode = windowNode.getRootViewNode();
            traverseViewNode(rootViewNode, foundIds);
        }
    }

    private void traverseViewNode(
        AssistStructure.ViewNode node,
        Map<String, AutofillId> foundIds
    ) {
        // Null nodes end the recursion without effect.
        if (node == null) return;

        AutofillId autofillId = node.getAutofillId();
        String[] hints = node.getAutofillHints();
        String hintStr = node.getHint();
        String idEntry = node.getIdEntry();

        // The fallback text is the view hint or, when there is none, its resource id entry. It is
        // lower-cased with Locale.ROOT so the case-sensitive checks below match any case.
        String hintText = hintStr != null ? hintStr : (idEntry != null ? idEntry : "");
        String hintTextLower = hintText.toLowerCase(Locale.ROOT);

        if (autofillId != null) {
            // Check Autofill hints
            boolean isName = false;
            boolean isEmail = false;
            boolean isPhone = false;
            boolean isAddress = false;

            // Autofill hints are matched by substring ignoring case, so one hint containing two of
            // the words sets both flags; a login "username" is not a person's name.
            if (hints != null) {
                for (String hint : hints) {
                    if (StringsKt.contains(hint, "name", true) && !StringsKt.contains(hint, "username", true)) isName = true;
                    if (StringsKt.contains(hint, "email", true)) isEmail = true;
                    if (StringsKt.contains(hint, "phone", true)) isPhone = true;
                    if (StringsKt.contains(hint, "postal", true) || StringsKt.contains(hint, "address", true)) isAddress = true;
                }
            }

            // Check hints and IDs as fallback
            if (StringsKt.contains(hintTextLower, "name", false) && !StringsKt.contains(hintTextLower, "username", false)) isName = true;
            if (StringsKt.contains(hintTextLower, "email", false)) isEmail = true;
            if (StringsKt.contains(hintTextLower, "phone", false) || StringsKt.contains(hintTextLower, "mobile", false)) isPhone = true;
            if (StringsKt.contains(hintTextLower, "address", false) || StringsKt.contains(hintTextLower, "city", false)) isAddress = true;

            // The first field in depth-first order wins each key; one field can take several keys,
            // except that an email field (whose hint "emailAddress" also says "address") is not
            // taken as the address, which would overwrite its email value.
            if (isName && !foundIds.containsKey("name")) {
                foundIds.put("name", autofillId);
            }
            if (isEmail && !foundIds.containsKey("email")) {
                foundIds.put("email", autofillId);
            }
            if (isPhone && !foundIds.containsKey("phone")) {
                foundIds.put("phone", autofillId);
            }
            if (isAddress && !isEmail && !foundIds.containsKey("address")) {
                foundIds.put("address", autofillId);
            }
        }

        // Traverse children
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            traverseViewNode(node.getChildAt(i), foundIds);
        }
    }

    @Override
    public void onFillRequest(
        FillRequest request,
        CancellationSignal cancellationSignal,
        FillCallback callback
    ) {
        List<FillContext> contexts = request.getFillContexts();
        // Only the last fill context's structure, the screen as it is now, is inspected.
        FillContext context = CollectionsKt.lastOrNull(contexts);
        if (context == null) {
            // A null response tells the framework this service has nothing to offer.
            callback.onSuccess(null);
            return;
        }

        AssistStructure structure = context.getStructure();
        if (structure == null) {
            callback.onSuccess(null);
            return;
        }

        // Read SharedPreferences (Flutter saves to FlutterSharedPreferences with prefix "flutter.")
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Keys are tried in this order, and the first one present is parsed.
        String bridgeJson = prefs.getString("flutter.sydetro_autofill_bridge_v1", null);
        if (bridgeJson == null) {
            bridgeJson = prefs.getString("flutter.sydetro_user_profile_v1", null);
            if (bridgeJson == null) {
                bridgeJson = prefs.getString("flutter.sydetro_knowledge_engine_v2", null);
            }
        }

        // A value the stored JSON does not supply stays empty, and its field is not filled.
        String userName = "";
        String userEmail = "";
        String userPhone = "";
        String userCity = "";

        if (bridgeJson != null && !bridgeJson.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(bridgeJson);
                // The bridge JSON has a "userName" key; otherwise it is read as a profile JSON
                if (!jsonObj.has("userName")) {
                    // Profile data may be nested under userProfile or sit at the top level. This
                    // format carries no email or phone, so those stay empty.
                    if (jsonObj.has("userProfile")) {
                        jsonObj = jsonObj.getJSONObject("userProfile");
                    }

                    String legalName = jsonObj.optString("legalName", "");
                    String preferredName = jsonObj.optString("preferredName", "");
                    // legalName wins over preferredName; empty strings count as absent.
                    if (legalName.length() > 0) {
                        userName = legalName;
                    } else if (preferredName.length() > 0) {
                        userName = preferredName;
                    }

                    String cityOfResidence = jsonObj.optString("cityOfResidence", "");
                    String countryOfResidence = jsonObj.optString("countryOfResidence", "");
                    if (cityOfResidence.length() > 0 || countryOfResidence.length() > 0) {
                        // Example: city "Jeddah" and no country give "Jeddah, ", which is trimmed
                        // to "Jeddah," and then stripped to "Jeddah"; only a country, "Egypt", gives
                        // ", Egypt", which loses its leading comma and space.
                        String location = StringsKt.trim(cityOfResidence + ", " + countryOfResidence).toString();
                        userCity = StringsKt.removeSuffix(
                            location.startsWith(",") ? location.substring(1).trim() : location, ",");
                    }
                } else {
                    userName = jsonObj.optString("userName", "");
                    userEmail = jsonObj.optString("userEmail", "");
                    userPhone = jsonObj.optString("userPhone", "");
                    userCity = jsonObj.optString("userCity", "");
                }
            } catch (Exception e) {
                // Keeps the values read before the failure; the rest stay empty
            }
        }

        // Traverse structure
        Map<String, AutofillId> foundIds = new LinkedHashMap<>();
        traverseStructure(structure, foundIds);

        // With no recognised field, no suggestion is offered.
        if (foundIds.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        // Build the response
        FillResponse.Builder responseBuilder = new FillResponse.Builder();

        String title = "SYDETRO \u2022 Identity Vault";

        // Presentation shown for the dataset in the autofill list
        String packageName = getApplicationContext().getPackageName();
        // A single dataset row, labelled with the name and the city.
        RemoteViews presentation = new RemoteViews(packageName, R.layout.autofill_item);
        presentation.setTextViewText(R.id.autofill_item_title, title);
        presentation.setTextViewText(R.id.autofill_item_value, userName + " \u2022 " + userCity);

        Dataset.Builder datasetBuilder = new Dataset.Builder(presentation);

        boolean hasMatching = false;

        // Only fields found in the request get values, and only values the profile holds; other
        // fields are left untouched.
        if (foundIds.containsKey("name") && !userName.isEmpty()) {
            datasetBuilder.setValue(foundIds.get("name"), AutofillValue.forText(userName));
            hasMatching = true;
        }
        if (foundIds.containsKey("email") && !userEmail.isEmpty()) {
            datasetBuilder.setValue(foundIds.get("email"), AutofillValue.forText(userEmail));
            hasMatching = true;
        }
        if (foundIds.containsKey("phone") && !userPhone.isEmpty()) {
            datasetBuilder.setValue(foundIds.get("phone"), AutofillValue.forText(userPhone));
            hasMatching = true;
        }
        if (foundIds.containsKey("address") && !userCity.isEmpty()) {
            datasetBuilder.setValue(foundIds.get("address"), AutofillValue.forText(userCity));
            hasMatching = true;
        }

        if (hasMatching) {
            Dataset dataset = datasetBuilder.build();
            responseBuilder.addDataset(dataset);
            callback.onSuccess(responseBuilder.build());
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onSaveRequest(
        SaveRequest request,
        SaveCallback callback
    ) {
        // Nothing is stored; the request is only acknowledged.
        callback.onSuccess();
    }
}
