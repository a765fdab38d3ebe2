package com.bralaria.pos.service;

import com.bralaria.pos.config.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Reads the business type assigned by the portal and writes it to local_config.
 *
 * Calls GET /admin/shop-config/api/pos-business-type/{shop_code} on the portal.
 * If the portal returns {active:true, business_type:"grocery"}, we write
 * app.business.type=grocery to local_config.
 *
 * Offline behaviour: a 4-second request timeout is applied. Any network error or non-200
 * response is logged and swallowed — the local value (or absence) is left untouched
 * so the picker fallback still works when the portal is unreachable.
 *
 * Auth: sends the portal token in the X-POS-Token header when one is configured.
 */
public class BusinessTypeSyncService {

    private static final Logger LOG = Logger.getLogger(BusinessTypeSyncService.class.getName());

    /** Valid business_type values the portal may assign. */
    private static final Set<String> VALID_KEYS = Set.of(
            "agriculture", "grocery", "electronics", "clothing",
            "pharmacy", "hardware", "auto_parts", "stationery",
            "cosmetics", "restaurant");

    /**
     * Applies to the whole request including the response, separate from the 3-second connect
     * timeout set on the client.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(4);

    private final HttpClient http;

    public BusinessTypeSyncService() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
    }

    /**
     * Calls the portal and, if the business type is assigned and valid, writes it
     * to local_config. Returns true if an assignment was applied; false if the
     * portal had nothing, was unreachable, or returned an invalid value.
     */
    public boolean syncOnce() {
        AppConfig cfg = AppConfig.getInstance();
        // trim() makes a whitespace-only URL count as not configured.
        String portalUrl = cfg.getAiPortalUrl().trim();
        String shopCode  = cfg.getMysqlShopCode();
        if (portalUrl.isEmpty()) {
            LOG.fine("Portal URL not configured — skipping business-type sync");
            return false;
        }
        if (shopCode == null || shopCode.isEmpty()) {
            LOG.fine("Shop code not configured — skipping business-type sync");
            return false;
        }

        String url = portalUrl.replaceAll("/$", "")
                + "/admin/shop-config/api/pos-business-type/" + shopCode;

        try {
            String posToken = cfg.getAiPortalToken();
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .timeout(DEFAULT_TIMEOUT);
            // getAiPortalToken is assumed non-null here; a null would throw and be swallowed by
            // the catch as a failed sync.
            if (!posToken.isEmpty()) {
                rb.header("X-POS-Token", posToken);
            }

            // Blocks the calling thread for up to the connect plus request timeouts when the
            // portal is unreachable.
            HttpResponse<String> response = http.send(rb.GET().build(), HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                LOG.fine("Business-type sync HTTP " + response.statusCode() + " — falling back to picker");
                return false;
            }

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            // Missing, null or false "active" all mean no assignment; a non-boolean value such as
            // an object makes getAsBoolean throw and ends in the catch.
            boolean active = root.has("active") && !root.get("active").isJsonNull()
                    && root.get("active").getAsBoolean();
            if (!active) {
                LOG.fine("Portal returned inactive business-type — falling back to picker");
                return false;
            }

            // A missing or null business_type becomes "" so it fails the VALID_KEYS check below
            // instead of throwing; surrounding whitespace is trimmed first, so " grocery " is
            // accepted.
            String bt = root.has("business_type") && !root.get("business_type").isJsonNull()
                    ? root.get("business_type").getAsString().trim() : "";
            // Matching is exact and case-sensitive: "Grocery" is rejected and the stored value is
            // left unchanged.
            if (!VALID_KEYS.contains(bt)) {
                LOG.warning("Portal returned unknown business_type '" + bt + "' — ignoring");
                return false;
            }

            // Write the assigned type to local_config
            cfg.set("app.business.type", bt);
            // Only reached with a validated key, so local_config never receives a value outside
            // VALID_KEYS from this path.
            cfg.save();
            LOG.info("Business type assigned by portal: " + bt);
            return true;

        } catch (Exception e) {
            // Network error, timeout, JSON parse failure — fall back to picker
            LOG.fine("Business-type sync failed (offline-safe): " + e.getMessage());
            return false;
        }
    }
}
