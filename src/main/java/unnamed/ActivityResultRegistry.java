/*
 * Keeps a two-way mapping between string keys and integer request codes, holds one contract and
 * callback per key, and routes incoming results to them. register assigns a code and immediately
 * delivers any result that arrived while no callback was attached. onActivityResult maps a code
 * back to its key, then either parses and delivers the result or stores the raw payload in
 * savedState for a later register. unregister releases the code only when the key is not in
 * activeKeys, and discards stored results and queued calls.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public abstract class ActivityResultRegistry {
    /**
     * Request code to key. Kept as the inverse of keyToCode, so a code maps to at most one key.
     */
    public final LinkedHashMap requestKeys = new LinkedHashMap();
    public final LinkedHashMap keyToCode = new LinkedHashMap();
    /**
     * Key to PendingLaunch. unregister cancels the calls queued on it.
     */
    public final LinkedHashMap launchRecords = new LinkedHashMap();
    /**
     * Keys whose results may be delivered directly. A key missing from this list gets its result
     * stored instead.
     */
    public final ArrayList activeKeys = new ArrayList();
    /**
     * Key to ContractRegistration. A second register under the same key replaces the earlier
     * entry.
     */
    public final transient LinkedHashMap registrations = new LinkedHashMap();
    /**
     * Results that are already parsed, handed to the callback as they are.
     */
    public final LinkedHashMap pendingResults = new LinkedHashMap();
    /**
     * Raw ActivityResultPayload entries, keyed by key, that still need parsing through the
     * contract.
     */
    public final Bundle savedState = new Bundle();

    public ActivityResultRegistry() {
    }

    /**
     * Subclasses start the request under the given code.
     */
    public abstract void launch(
            int requestCode, ActivityResultContract input, Object contractInput, OptionsBundle options
    );

    /**
     * The code is reserved before the callback is stored. Already-parsed results are delivered
     * first, then a saved raw payload, which goes through contract.parseResult. Each is removed
     * before its callback runs, so it is delivered once.
     */
    public final ActivityResultLauncher register(String key, ActivityResultContract contract, final ActivityResultCallback callback) {
        generateRequestCode(key);
        LinkedHashMap registrations = this.registrations;
        registrations.put(key, new ContractRegistration(contract, callback));
        if (pendingResults.containsKey(key)) {
            Object result = pendingResults.get(key);
            pendingResults.remove(key);
            callback.onActivityResult(result);
        }
        ActivityResultPayload pending = (ActivityResultPayload) BundleUtil.getParcelable(savedState, key, ActivityResultPayload.class);
        if (pending != null) {
            savedState.remove(key);
            callback.onActivityResult(contract.parseResult(pending.intent, pending.resultCode));
        }
        return new ActivityResultLauncher(this, key, contract, 1);
    }

    /**
     * Does nothing if the key already has a code, so calling register again keeps the same code.
     */
    public final void generateRequestCode(String key) {
        if ((Integer) keyToCode.get(key) != null) {
            return;
        }
        // Walk the generated codes and take the first one not already in use.
        CodeSeed seed = new CodeSeed(0);
        // Candidates are tried in the order this sequence yields them, and the first one missing
        // from requestKeys is kept.
        CodeSequence sequence = new CodeSequence(seed, new CodeStep(5, seed), 1);
        for (Iterator iterator = new SequenceWrapper(sequence).iterator(); iterator.hasNext();) {
            Number number = (Number) iterator.next();
            Integer candidate = number.intValue();
            if (!requestKeys.containsKey(candidate)) {
                int code = number.intValue();
                requestKeys.put(code, key);
                keyToCode.put(key, code);
                return;
            }
        }
        // Reached only if the sequence runs out before yielding an unused code.
        throw new NoSuchElementException("Sequence contains no element matching the predicate.");
    }

    public final void unregister(String key) {
        // A key in activeKeys keeps its code, so a result that arrives later can still be mapped
        // back to the key. With no registration left, that result is stored in savedState.
        if (!activeKeys.contains(key)) {
            Integer removedCode = (Integer) keyToCode.remove(key);
            if (removedCode != null) {
                requestKeys.remove(removedCode);
            }
        }
        // Each stored result is removed and logged, so a later register under the same key does
        // not receive it.
        registrations.remove(key);
        if (pendingResults.containsKey(key)) {
            Object pending = pendingResults.get(key);
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": " + pending);
            pendingResults.remove(key);
        }
        if (savedState.containsKey(key)) {
            ActivityResultPayload saved = (ActivityResultPayload) BundleUtil.getParcelable(savedState, key, ActivityResultPayload.class);
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": " + saved);
            savedState.remove(key);
        }
        // Each queued call is cancelled through the record's launcher, then the list is cleared
        // and the record dropped.
        PendingLaunch pendingLaunch = (PendingLaunch) launchRecords.get(key);
        if (pendingLaunch != null) {
            ArrayList pendingCalls = pendingLaunch.pendingCalls;
            int size = pendingCalls.size();
            for (int i = 0; i < size; i++) {
                PendingCall call = (PendingCall) pendingCalls.get(i);
                pendingLaunch.launcher.cancelPending(call);
            }
            pendingCalls.clear();
            launchRecords.remove(key);
        }
    }

    /**
     * Returns false only when the code is not registered here. Any known code returns true,
     * whether the result is delivered or stored.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        String key = (String) requestKeys.get(requestCode);
        if (key == null) {
            return false;
        }
        ContractRegistration registration = (ContractRegistration) registrations.get(key);
        ActivityResultCallback callback = registration != null ? registration.callback : null;
        // A missing callback or an inactive key sends the result to savedState. Any parsed entry
        // in pendingResults is removed, so the raw payload is the one register delivers.
        if (callback == null || !activeKeys.contains(key)) {
            pendingResults.remove(key);
            savedState.putParcelable(key, new ActivityResultPayload(data, resultCode));
            return true;
        }
        callback.onActivityResult(registration.contract.parseResult(data, resultCode));
        // The key leaves activeKeys after one delivery, so a second result under the same code is
        // stored rather than delivered.
        activeKeys.remove(key);
        return true;
    }
}
