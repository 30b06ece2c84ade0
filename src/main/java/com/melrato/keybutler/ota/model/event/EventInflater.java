/*
 * Turns a JSON event record into the matching Event subclass. It reads the "operation" field and
 * maps it to an Operation constant. It then deserialises the whole string into the class chosen
 * for that constant and calls initTransientFields with the caller's context before returning.
 * Server payloads and stored records take this same path; inflateFromDB only overwrites the
 * read-on-app flag afterwards. The JSON is parsed twice, once for the operation name and once for
 * the full object.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Json;

public class EventInflater {
    public static Event inflateFromServer(Context context, String json) {
        // Only the "operation" string drives the choice of class. A name with no matching
        // Operation constant makes Enum.valueOf throw IllegalArgumentException, so such input
        // never reaches the default branch.
        String opString = Json.toJsonObject(json).get("operation").getAsString();
        Operation op = Operation.valueOf(opString);

        Event e;
        switch (op) {
            case CLAIM_LOCK:
                e = Json.toObject(json, Event_ClaimLock.class);
                break;
            case UPDATE_LOCK:
                e = Json.toObject(json, Event_UpdateLock.class);
                break;
            case ADD_CLIENT:
                e = Json.toObject(json, Event_AddClient.class);
                break;
            case FIRST_CREDENTIAL:
                e = Json.toObject(json, Event_FirstCredential.class);
                break;
            // Accepted and rejected replies share one class, which reads getOperation() again to
            // tell them apart.
            case ADD_CLIENT_ACCEPTED:
            case ADD_CLIENT_REJECTED:
                e = Json.toObject(json, Event_AddClientResult.class);
                break;
            case UPDATE_CREDENTIAL:
                e = Json.toObject(json, Event_UpdateCredential.class);
                break;
            case UPDATE_CREDENTIAL_RECEIVED:
                e = Json.toObject(json, Event_UpdateCredentialResult.class);
                break;
            case DELETE_CLIENT:
                e = Json.toObject(json, Event_DeleteClient.class);
                break;
            case DELETE_CLIENT_RECEIVED:
                e = Json.toObject(json, Event_DeleteClientResult.class);
                break;
            case ADD_LOG:
                e = Json.toObject(json, Event_AddLog.class);
                break;
            case UPDATE_ACCOUNT:
                e = Json.toObject(json, Event_UpdateAccount.class);
                break;
            case CONFIRM_CLIENT:
                e = Json.toObject(json, Event_ConfirmClient.class);
                break;
            case CONFIRM_CLIENT_RESULT:
                e = Json.toObject(json, Event_ConfirmCientResult.class);
                break;
            case CLIENT_BECOME_GHOST_ON_SERVER:
                e = Json.toObject(json, Event_ClientBecomeGhostOnServer.class);
                break;
            case CLIENT_BECOME_GHOST_ON_APP:
                e = Json.toObject(json, Event_ClientBecomeGhostOnApp.class);
                break;
            case LOCAL_CLAIM_LOCK:
                e = Json.toObject(json, LocalEvent_ClaimLock.class);
                break;
            case LOCAL_NEW_FIRMWARE:
                e = Json.toObject(json, LocalEvent_NewFirmware.class);
                break;
            case LOCAL_LOW_BATTERY:
                e = Json.toObject(json, LocalEvent_LowBattery.class);
                break;
            // Operation constants not listed above are inflated as Event_Unknown rather than
            // rejected.
            default:
                e = Json.toObject(json, Event_Unknown.class);
                break;
        }

        // Runs on the result of every branch, so callers always receive an event already
        // initialised with the given context.
        e.initTransientFields(context);
        return e;
    }

    /**
     * Reuses the server path, then sets isReadOnApp from the caller, so the stored flag wins over
     * whatever inflation produced.
     */
    public static Event inflateFromDB(Context context, String json, boolean isReadOnApp) {
        Event e = inflateFromServer(context, json);
        e.isReadOnApp = isReadOnApp;
        return e;
    }
}
