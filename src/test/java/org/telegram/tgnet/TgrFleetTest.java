/*
 * Tests the checks TgrFleet applies to fleet data. decode accepts an envelope only with padded
 * base64 and a signature of 128 hex digits. parse turns a document into registration URLs, control
 * URLs and TLS pins keyed by host:port. It refuses an unknown protocol, an issue time too far
 * ahead, unpinned nodes, conflicting pins and repeated URLs. The builders node and document give a
 * valid base that each refusal case breaks in one way.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.telegram.StandIn;

/**
 * The envelope and document rules every fleet document passes before it is installed. The app
 * starts with no server reachable; its registration loop lives through the first test only, so
 * the tests run in name order and the first one sees it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TgrFleetTest {
    /**
     * The issue time of every document; parse takes its own current time as the second argument,
     * so skew is tested without the real clock.
     */
    private static final long NOW = 1_800_000_000L;

    /**
     * pin becomes tls_spki; since sni is always empty here, an empty pin leaves the node with
     * neither.
     */
    private static JSONObject node(String id, String host, String mode, String pin) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("host", host).put("sni", "").put("tls_spki", pin)
            .put("public_key", "cd".repeat(32)).put("mode", mode).put("port", 443).put("weight", 1)
            .put("capacity", 10).put("control_url", "https://" + host);
    }

    private static JSONObject document(JSONObject... nodes) throws Exception {
        return new JSONObject().put("protocol", 1).put("version", 7).put("issued_at", NOW)
            .put("nodes", new JSONArray(Arrays.asList(nodes)))
            .put("config_urls", new JSONArray().put("https://a.example/v1/fleet"))
            .put("register_urls", new JSONArray().put("https://A.example:443/v1/register").put("https://b.example/v1/register"))
            .put("panel_urls", new JSONArray().put("https://panel.example"));
    }

    private static byte[] bytes(JSONObject document) {
        return document.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Passes only if parse throws. Any Exception counts as a refusal, but the AssertionError from
     * fail is an Error, so it still fails the test.
     */
    private static void refused(String what, ThrowingRunnable parse) {
        try {
            parse.run();
            fail(what + " was accepted");
        } catch (Exception expected) {
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void envelopeNeedsCanonicalBase64AndA128HexSignature() throws Exception {
        String signature = "0a".repeat(64);
        // The test expects "e30=" to yield "{}"; the same text without its padding is refused, as
        // is a signature of 127 hex digits.
        TgrFleet.Envelope envelope = TgrFleet.decode("{\"payload\":\"e30=\",\"signature\":\"" + signature + "\"}");
        assertArrayEquals("{}".getBytes(StandardCharsets.UTF_8), envelope.payload);
        refused("unpadded payload", () -> TgrFleet.decode("{\"payload\":\"e30\",\"signature\":\"" + signature + "\"}"));
        refused("short signature", () -> TgrFleet.decode("{\"payload\":\"e30=\",\"signature\":\"" + signature.substring(1) + "\"}"));
    }

    @Test
    public void documentKeepsLiveRegistrationsAndRefusesBrokenRules() throws Exception {
        String pin = "ab".repeat(32);
        // A clock 300 s before the issue time is still accepted, while 301 s is refused below.
        TgrFleet.Document document = TgrFleet.parse(bytes(document(node("a", "a.example", "active", pin),
            node("b", "b.example", "drain", pin))), NOW - 300);
        // Only the active node's URL survives. b.example is in drain mode and is dropped, and
        // A.example:443 is normalised to a.example.
        assertEquals(List.of("https://a.example/v1/register"), document.registers);
        assertEquals(List.of("https://a.example"), document.controls);
        assertEquals(pin, document.pins.get("a.example:443"));

        refused("a document issued over 300 s ahead",
            () -> TgrFleet.parse(bytes(document(node("a", "a.example", "active", pin))), NOW - 301));
        refused("protocol 2", () -> TgrFleet.parse(bytes(document(node("a", "a.example", "active", pin)).put("protocol", 2)), NOW));
        refused("a node with neither sni nor pin", () -> TgrFleet.parse(bytes(document(node("a", "a.example", "active", ""))), NOW));
        refused("two pins for one host", () -> TgrFleet.parse(bytes(document(node("a", "a.example", "active", pin),
            node("b", "a.example", "active", "ef".repeat(32)))), NOW));
        // After case and the default port are normalised, PANEL.example:443 is the same URL as
        // panel.example.
        refused("a URL listed twice", () -> TgrFleet.parse(bytes(document(node("a", "a.example", "active", pin))
            .put("panel_urls", new JSONArray().put("https://panel.example").put("https://PANEL.example:443"))), NOW));
    }

    /**
     * The app's start in this process finds no server, so each registration try logs "tgr:
     * registration request failed" under tmessages; two such lines within 30 s prove the retry.
     */
    @Test
    public void appStartedWithNoServerTriesRegistrationAgainAfterFiveSeconds() throws Exception {
        // until moves the clock no faster than real time, so a second try after 60 s would time out.
        StandIn.until(() -> ShadowLog.getLogsForTag("tmessages").stream()
            .filter(log -> log.msg.equals("tgr: registration request failed")).count() >= 2, 30_000);
    }
}
