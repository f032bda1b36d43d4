/*
 * Sends AI chat, compose and model-list requests through TgrAiClient and turns each raw JSON reply
 * or error code into a Callback with either text or a localized message. Each call returns a
 * Request whose cancel forwards to the object the client returned. The model list is cached in a
 * static field, loaded lazily from "tgr_ai_models" in "mainconfig" and replaced when refresh
 * succeeds. selectedModel, selectedName and isSelectedModelVision look up
 * SharedConfig.tgrAiModelId in that cached list.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TgrAiClient;

public final class TgrAiController {
    /**
     * The two-argument constructor leaves vision false; refreshResult and getModels read vision
     * from the "vision" field, also defaulting to false.
     */
    public static final class Model {
        public final String id;
        public final String name;
        public final boolean vision;

        public Model(String id, String name) {
            this(id, name, false);
        }

        public Model(String id, String name, boolean vision) {
            this.id = id;
            this.name = name;
            this.vision = vision;
        }
    }

    /**
     * For chat and compose, value is set only when error is null. For refresh, value is always the
     * current cached list, with error set on failure.
     */
    public interface Callback<T> {
        void onResult(T value, String error);
    }

    public interface Request {
        void cancel();
    }

    /**
     * Null until the first getModels call; after that it holds an unmodifiable parsed list or an
     * empty list. It is read and replaced only under the class lock.
     */
    private static List<Model> models;

    /**
     * The method reference binds to the object TgrAiClient.chat returns at call time, so
     * Request.cancel acts on that one request.
     */
    public static Request chat(String model, JSONArray messages, Callback<String> callback) {
        return TgrAiClient.chat(model, messages, (json, code) -> chatResult(callback, json, code))::cancel;
    }

    /**
     * An error code always wins. Otherwise "text" must be a non-blank string, so {"text":"  "} or
     * a null json gives the empty-result message.
     */
    private static void chatResult(Callback<String> callback, JSONObject json, String error) {
        if (error != null) {
            callback.onResult(null, errorText(error));
            return;
        }
        Object text = json == null ? null : json.opt("text");
        if (text instanceof String && !((String) text).trim().isEmpty()) {
            callback.onResult((String) text, null);
        } else {
            callback.onResult(null, LocaleController.getString(R.string.TgrAiEmptyResult));
        }
    }

    public static Request compose(
        String instruction,
        String language,
        String rewriteText,
        String photoBase64,
        String photoMime,
        String model,
        boolean dryRun,
        Callback<String> callback
    ) {
        // Passes every argument through unchanged; composeResult applies the same text check as
        // chatResult.
        return TgrAiClient.compose(instruction, language, rewriteText, photoBase64, photoMime, model, dryRun, (json, code) -> composeResult(callback, json, code))::cancel;
    }

    private static void composeResult(Callback<String> callback, JSONObject json, String error) {
        if (error != null) {
            callback.onResult(null, errorText(error));
            return;
        }
        Object text = json == null ? null : json.opt("text");
        if (text instanceof String && !((String) text).trim().isEmpty()) {
            callback.onResult((String) text, null);
        } else {
            callback.onResult(null, LocaleController.getString(R.string.TgrAiEmptyResult));
        }
    }

    /**
     * Several codes share a message: no_database and upstream_error both read as service
     * unavailable, and output_invalid reads as an empty result. Any unlisted code, including new
     * server codes, falls to the generic request-failed string.
     */
    private static String errorText(String error) {
        switch (error) {
            case "unauthorized":
                return LocaleController.getString(R.string.TgrAiUnauthorized);
            case "client_disabled":
                return LocaleController.getString(R.string.TgrAiClientDisabled);
            case "not_configured":
                return LocaleController.getString(R.string.TgrAiNotConfigured);
            case "no_database":
                return LocaleController.getString(R.string.TgrAiServiceUnavailable);
            case "rate_limited":
                return LocaleController.getString(R.string.TgrAiRateLimited);
            case "busy":
                return LocaleController.getString(R.string.TgrAiBusy);
            case "upstream_timeout":
                return LocaleController.getString(R.string.TgrAiTimeout);
            case "upstream_error":
                return LocaleController.getString(R.string.TgrAiServiceUnavailable);
            case "model_unavailable":
                return LocaleController.getString(R.string.TgrAiModelUnavailable);
            case "invalid_response":
                return LocaleController.getString(R.string.TgrAiInvalidResponse);
            case "output_invalid":
                return LocaleController.getString(R.string.TgrAiEmptyResult);
            case "network_error":
                return LocaleController.getString(R.string.TgrAiNetworkError);
            case "images_unsupported":
                return LocaleController.getString(R.string.TgrAiChatImagesUnsupported);
            default:
                return LocaleController.getString(R.string.TgrAiRequestFailed);
        }
    }

    /**
     * Loads once per process. Malformed saved JSON or any invalid entry makes the cache an empty
     * list, and the preferences are not read again until refreshResult replaces it.
     */
    public static synchronized List<Model> getModels() {
        if (models == null) {
            try {
                String saved = ApplicationLoader.applicationContext
                    .getSharedPreferences("mainconfig", Activity.MODE_PRIVATE)
                    .getString("tgr_ai_models", "[]");
                models = parseModels(new JSONArray(saved));
            } catch (JSONException e) {
                models = Collections.emptyList();
            }
        }
        return models;
    }

    /**
     * False when no model is selected or the selected id is missing from the cached list.
     */
    public static boolean isSelectedModelVision() {
        Model selected = selectedModel();
        return selected != null && selected.vision;
    }

    /**
     * On an error code the callback gets the old cached list plus the message. On success the list
     * is serialized again from the parsed models, so only id, name and vision are persisted. The
     * write and the field swap share the class lock with getModels. If the selected id now has a
     * different name, SharedConfig is updated to that name. Any JSONException keeps the previous
     * cache and reports an invalid response.
     */
    private static void refreshResult(Callback<List<Model>> callback, JSONObject json, String error) {
        if (error != null) {
            callback.onResult(getModels(), errorText(error));
            return;
        }
        try {
            List<Model> parsed = parseModels(json == null ? null : json.optJSONArray("models"));
            JSONArray saved = new JSONArray();
            for (Model model : parsed) {
                JSONObject item = new JSONObject();
                item.put("id", model.id);
                item.put("name", model.name);
                item.put("vision", model.vision);
                saved.put(item);
            }
            synchronized (TgrAiController.class) {
                SharedPreferences preferences = ApplicationLoader.applicationContext
                    .getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);
                preferences.edit().putString("tgr_ai_models", saved.toString()).apply();
                models = parsed;
            }
            for (Model model : parsed) {
                if (model.id.equals(SharedConfig.tgrAiModelId) && !model.name.equals(SharedConfig.tgrAiModelName)) {
                    SharedConfig.setTgrAiModel(model.id, model.name);
                    break;
                }
            }
        } catch (JSONException e) {
            callback.onResult(getModels(), LocaleController.getString(R.string.TgrAiInvalidResponse));
            return;
        }
        callback.onResult(getModels(), null);
    }

    /**
     * Rejects the whole list on a null array, a non-object entry, a non-string or blank id or
     * name, or a repeated id. For example, [{"id":"a","name":"A"},{"id":"a","name":"B"}] throws at
     * the second entry because ids.add returns false.
     */
    private static List<Model> parseModels(JSONArray items) throws JSONException {
        if (items == null) {
            throw new JSONException("missing models");
        }
        ArrayList<Model> result = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Object id = item.opt("id");
            Object name = item.opt("name");
            if (!(id instanceof String) || !(name instanceof String)
                || ((String) id).trim().isEmpty() || ((String) name).trim().isEmpty()
                || !ids.add((String) id)) {
                throw new JSONException("invalid model");
            }
            result.add(new Model((String) id, (String) name, item.optBoolean("vision", false)));
        }
        return Collections.unmodifiableList(result);
    }

    public static Request refresh(Callback<List<Model>> callback) {
        // Unlike chat and compose, the callback always receives a list, even on failure.
        return TgrAiClient.models((json, code) -> refreshResult(callback, json, code))::cancel;
    }

    /**
     * Null when no id is configured or the id is absent from the cached list.
     */
    public static Model selectedModel() {
        if (SharedConfig.tgrAiModelId.isEmpty()) {
            return null;
        }
        for (Model model : getModels()) {
            if (model.id.equals(SharedConfig.tgrAiModelId)) {
                return model;
            }
        }
        return null;
    }

    /**
     * A selected id missing from the cache is shown with the unavailable format, using the saved
     * name or, if that is empty, the id itself.
     */
    public static String selectedName() {
        if (SharedConfig.tgrAiModelId.isEmpty()) {
            return LocaleController.getString(R.string.TgrAiNotSelected);
        }
        for (Model model : getModels()) {
            if (model.id.equals(SharedConfig.tgrAiModelId)) {
                return model.name;
            }
        }
        String name = SharedConfig.tgrAiModelName.isEmpty() ? SharedConfig.tgrAiModelId : SharedConfig.tgrAiModelName;
        return LocaleController.formatString(R.string.TgrAiSelectedUnavailable, name);
    }
}
