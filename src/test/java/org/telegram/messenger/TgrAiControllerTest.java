/*
 * Tests TgrAiController against a list of models cached in the "mainconfig" preferences under
 * "tgr_ai_models". The model selection stored through SharedConfig is resolved against that cache
 * to give the model, its vision flag and its display name. Each network call reports its failure
 * as a text, and refresh still hands back the cached models.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.StandIn;

/** Runs with no server and so with no client key. */
@RunWith(RobolectricTestRunner.class)
public class TgrAiControllerTest {
    @Before
    public void cachedModels() {
        // Written before each test: "a" takes images, while "b" has no vision field and so reads
        // as false.
        ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).edit()
            .putString("tgr_ai_models", "[{\"id\":\"a\",\"name\":\"Vision A\",\"vision\":true},{\"id\":\"b\",\"name\":\"B\"}]")
            .commit();
    }

    @Test
    public void selectionIsReadAgainstTheCachedModels() {
        // Once the id is found in the cache, the cached name "Vision A" wins over the stored "Old
        // name".
        SharedConfig.setTgrAiModel("a", "Old name");
        assertEquals("a", TgrAiController.selectedModel().id);
        assertTrue(TgrAiController.isSelectedModelVision());
        assertEquals("Vision A", TgrAiController.selectedName());
        assertEquals(2, TgrAiController.getModels().size());
        assertFalse(TgrAiController.getModels().get(1).vision);

        SharedConfig.setTgrAiModel("gone", "Gone model");
        // Clearing the field and calling loadConfig shows that the selection was persisted and is
        // read back.
        SharedConfig.tgrAiModelId = "";
        SharedConfig.loadConfig();
        assertEquals("gone", SharedConfig.tgrAiModelId);
        // An id missing from the cache has no model and no vision. Its name is the stored name, or
        // the id when that name is empty, with " (unavailable)" added, and an empty id reads "No
        // model selected".
        assertNull(TgrAiController.selectedModel());
        assertFalse(TgrAiController.isSelectedModelVision());
        assertEquals("Gone model (unavailable)", TgrAiController.selectedName());

        SharedConfig.setTgrAiModel("gone", "");
        assertEquals("gone (unavailable)", TgrAiController.selectedName());
        SharedConfig.setTgrAiModel("", "");
        assertEquals("No model selected", TgrAiController.selectedName());
    }

    @Test
    public void failuresArriveAsTextsWithTheCachedList() throws Exception {
        AtomicReference<List<TgrAiController.Model>> models = new AtomicReference<>();
        AtomicReference<String> refreshError = new AtomicReference<>();
        // All three requests start before the wait. Only the error texts are checked, except that
        // refresh must still pass the 2 cached models.
        TgrAiController.refresh((value, error) -> {
            models.set(value);
            refreshError.set(error);
        });
        AtomicReference<String> chatError = new AtomicReference<>();
        TgrAiController.chat("", new JSONArray().put(new JSONObject().put("out", true).put("text", "hi")),
            (value, error) -> chatError.set(error));
        AtomicReference<String> composeError = new AtomicReference<>();
        TgrAiController.compose(" ", "", "text", null, null, "a", false, (value, error) -> composeError.set(error));

        StandIn.until(() -> refreshError.get() != null && chatError.get() != null && composeError.get() != null, 10_000);
        // Refresh names the missing registration; chat and compose both give the generic failure
        // text.
        assertEquals("This client is not registered for AI yet.", refreshError.get());
        assertEquals(2, models.get().size());
        assertEquals("The AI request failed.", chatError.get());
        assertEquals("The AI request failed.", composeError.get());
    }
}
