/*
 * Round-trips claim stores through Gson and checks that nothing changes. The first test sends a
 * whole DefaultClaimStore through ClaimStoreSerializer and its ClaimStoreDto. The second sends
 * only a map of claim values through ObjectSerializationAdapter, without the serializer.
 */
package com.jaldeza.web.ambient.serialization;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.DefaultClaimStore;
import com.tridion.ambientdata.processing.ClaimValueScope;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class ClaimStoreSerializerTest {

    private static final URI NAME = URI.create("taf:claim:name");

    private static final URI ROLE = URI.create("taf:claim:role");

    @Test
    public void claimStoreSurvivesSerializeThenDeserialize() {
        Map<URI, Object> values = new HashMap<>();
        values.put(NAME, "alice");
        values.put(ROLE, "writer");
        // Both sets and the scope map are filled, so the JSON carries more than the value map. The
        // string comparison at the end of the test therefore also covers those parts.
        ClaimStore store = new DefaultClaimStore(values, new HashSet<>(Collections.singleton(NAME)),
                new HashSet<>(Collections.singleton(ROLE)), new HashMap<>(Collections.singletonMap(NAME, ClaimValueScope.SESSION)));
        ClaimStoreSerializer serializer = new ClaimStoreSerializer();

        ClaimStoreDto dto = serializer.serialize(store);
        ClaimStore restored = serializer.deserialize(dto);

        assertEquals(DefaultClaimStore.class, restored.getClass());
        assertEquals("alice", restored.get(NAME));
        // Serializing the restored store again must give the identical string. This checks every
        // serialized part, not only the one value read back above.
        assertEquals(dto.getSerializedContent(), serializer.serialize(restored).getSerializedContent());
    }

    @Test
    public void adapterKeepsEachValueClass() {
        // TypeToken captures the generic type Map<URI, Object>, so the adapter is registered for
        // exactly that type. toJson and fromJson must be given the same type, or Gson would not
        // pick the adapter.
        Type type = new TypeToken<Map<URI, Object>>() { }.getType();
        Gson gson = new GsonBuilder().registerTypeAdapter(type, new ObjectSerializationAdapter()).create();
        Map<URI, Object> values = new HashMap<>();
        values.put(NAME, "alice");
        // An Integer and an ArrayList are mixed with a String, and the last two asserts check that
        // each comes back as its own class.
        values.put(URI.create("taf:claim:age"), 42);
        values.put(ROLE, new ArrayList<>(Arrays.asList("reader", "writer")));

        Map<URI, Object> restored = gson.fromJson(gson.toJson(values, type), type);

        assertEquals(values, restored);
        assertEquals(Integer.class, restored.get(URI.create("taf:claim:age")).getClass());
        assertEquals(ArrayList.class, restored.get(ROLE).getClass());
    }
}
