/*
 * Resolves the permission texts for each permission kind. Each getter builds a fresh Messages
 * object keyed by a section name. Every text lookup checks that section of the custom JSON first
 * and falls back to the bundled string resource. Messages and LocationMessages are inner classes,
 * so they read the helper's context and customMessages. LocationMessages adds the service-disabled
 * text and a Settings object read once when it is built.
 */
package app.config;

import android.content.Context;

import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * The HTML texts shown before a permission is requested and after it is denied. Each text can be
 * replaced from the app config (custom_messages.permissions), for example
 * {"contacts": {"request": "...", "denied": ""}, "location": {"service_disabled": "...",
 * "required": true}}. An empty denied message means no denied dialog is shown. The texts may
 * link to "tos" and "privacy-policy".
 */
public class PermissionHelper {

    public interface PermissionMessageProvider {
        String getRequestMessage();
        String getDeniedMessage();
    }

    private final Context context;
    private final JSONObject customMessages;

    public PermissionHelper(Context context, JSONObject customMessages) {
        this.context = context;
        // A null config becomes an empty object, so later lookups fall through to the resources
        // instead of throwing NullPointerException.
        this.customMessages = customMessages != null ? customMessages : new JSONObject();
    }

    public PermissionMessageProvider getContactsMessages() {
        return new Messages("contacts", R.string.permission_contacts_request, R.string.permission_contacts_denied);
    }

    public PermissionMessageProvider getCameraMessages() {
        return new Messages("camera", R.string.permission_camera_request, R.string.permission_camera_denied);
    }

    public LocationMessages getLocationMessages() {
        return new LocationMessages();
    }

    public class Messages implements PermissionMessageProvider {
        final JSONObject custom;
        private final int requestRes, deniedRes;

        Messages(String key, int requestRes, int deniedRes) {
            // optJSONObject returns null for a missing section or one that is not an object; the
            // empty object that replaces it sends every key to the resource.
            JSONObject custom = customMessages.optJSONObject(key);
            this.custom = custom != null ? custom : new JSONObject();
            this.requestRes = requestRes;
            this.deniedRes = deniedRes;
        }

        String text(String key, int defaultRes) {
            // has decides the source, not emptiness: a key that is present with an empty value
            // wins over the resource. A present value that is not a string is converted to text by
            // optString.
            return custom.has(key) ? custom.optString(key, "") : context.getString(defaultRes);
        }

        @Override
        public String getRequestMessage() {
            return text("request", requestRes);
        }

        @Override
        public String getDeniedMessage() {
            return text("denied", deniedRes);
        }
    }

    public class LocationMessages extends Messages {
        private final Settings settings;

        LocationMessages() {
            super("location", R.string.permission_location_request, R.string.permission_location_denied);
            // Runs after super has set custom, so it sees the location section; a missing
            // "required" key gives false.
            settings = new Settings(custom.optBoolean("required", false));
        }

        public String getServiceDisabledMessage() {
            return text("service_disabled", R.string.permission_location_service);
        }

        public Settings getSettings() {
            return settings;
        }
    }

    /**
     * Static and immutable: the flag is fixed when LocationMessages is built, so picking up a
     * changed config needs a new getLocationMessages call.
     */
    public static class Settings {
        private final boolean required;

        Settings(boolean required) {
            this.required = required;
        }

        /** True when the screen can't go on without the location. */
        public boolean isRequired() {
            return required;
        }
    }
}
