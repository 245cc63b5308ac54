/*
 * Rebuilds a ClaimStore from a JSON object with up to four nodes: a URI-keyed value map, two URI
 * sets and a map from URI to scope name. deserialize reads each node through helper methods that
 * fall back to an empty collection when the node is absent or JSON null, and strips null entries.
 * It then passes the four collections to a claim store class chosen by the requested type name and
 * built through reflection. One shared instance is handed out by getClaimStoreDeserializer, and
 * ClaimStoreSerializer registers it on its Gson.
 */
package com.jaldeza.web.ambient.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.processing.ClaimValueScope;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Deserializes the claim store objects.
 * Processes the claimValues, readOnly, immutable and adHocClaimScopes nodes,
 * then creates the dedicated claim store depending on the {@code typeOfT} type.
 */
public class ClaimStoreDeserializer implements JsonDeserializer<ClaimStore> {
    private static final String CLAIM_VALUES_NODE = "claimValues";

    private static final String AD_HOC_CLAIM_SCOPES_NODE = "adHocClaimScopes";

    private static final String READ_ONLY_NODE = "readOnly";

    private static final String IMMUTABLE_NODE = "immutable";

    private static final String DEFAULT_CLAIM_STORE = "com.tridion.ambientdata.claimstore.DefaultClaimStore";

    private static final String JAVA_CLAIM_STORE = "com.tridion.ambientdata.claimstore.JavaClaimStore";

    /**
     * Replaces a null map key in processClaimValues, so the claim value map handed to the store
     * holds no null key.
     */
    private static URI nullKEY;

    private static final Type CLAIMVALUE_MAP_TYPE;

    private static final Type SET_URI_TYPE;

    /**
     * A plain Gson with no ClaimStore adapter, so node contents are parsed with Gson's default
     * handling. Claim values of type Object come out as Gson's generic strings, doubles, booleans,
     * lists and maps.
     */
    private final Gson gson = new GsonBuilder().setDateFormat(ClaimStoreSerializer.SERIALIZING_DATE_FORMAT)
                                                    .disableHtmlEscaping()
                                                    .create();



    static {
        try {
            nullKEY = new URI("taf:null:key");
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not create NULL key for maps", e);
        }
        CLAIMVALUE_MAP_TYPE = new TypeToken<HashMap<URI, Object>>() {}.getType();
        SET_URI_TYPE = new TypeToken<Set<URI>>() {}.getType();
    }

    /**
     * Created after the static block, so nullKEY and both type tokens are already set when the
     * shared instance exists.
     */
    private static final JsonDeserializer<ClaimStore> CLAIM_STORE_DESERIALIZER = new ClaimStoreDeserializer();

    private ClaimStoreDeserializer() {

    }

    /**
     * The unchecked cast lets the one instance be registered under any type token, such as the
     * ClaimStore type hierarchy.
     */
    @SuppressWarnings("unchecked")
    static <T> JsonDeserializer<T> getClaimStoreDeserializer() {
        return (JsonDeserializer<T>) CLAIM_STORE_DESERIALIZER;
    }

    @Override
    public ClaimStore deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject == null) {
            return emptyClaimStore(typeOfT);
        }

        Map<URI, Object> claimValues = new HashMap<>();
        if (jsonObject.has(CLAIM_VALUES_NODE)) {
            JsonElement claimValueElement = jsonObject.get(CLAIM_VALUES_NODE);
            if (!claimValueElement.isJsonNull()) {
                claimValues = gson.fromJson(claimValueElement, CLAIMVALUE_MAP_TYPE);
                processClaimValues(claimValues);
            }
        }

        // A missing node leaves this map empty. Any failure inside, such as a key that is not a
        // valid URI, is rethrown as JsonParseException.
        Map<URI, ClaimValueScope> adHocClaimScopes = new HashMap<>();
        if (jsonObject.has(AD_HOC_CLAIM_SCOPES_NODE)) {
            try {
                processAdhocClaimScopesMap(jsonObject, adHocClaimScopes);
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        Set<URI> readOnly = processSet(jsonObject, READ_ONLY_NODE);

        Set<URI> immutable = processSet(jsonObject, IMMUTABLE_NODE);

        // typeOfT selects the class. For example, a call for JavaClaimStore builds that class,
        // while ClaimStore or any other name builds the default store.
        return constructClaimStore(typeOfT, claimValues, readOnly, immutable, adHocClaimScopes);
    }

    private void processAdhocClaimScopesMap(JsonObject jsonObject, Map<URI, ClaimValueScope> adHocClaimScopes)
                    throws URISyntaxException {
        JsonElement adhocClaimValues = jsonObject.get(AD_HOC_CLAIM_SCOPES_NODE);
        if (!adhocClaimValues.isJsonNull()) {
            // Each key must parse as a URI. Each value is read as a string and upper-cased before
            // lookup, so "session" and "SESSION" resolve to the same scope.
            for (Map.Entry<String, JsonElement> entry : adhocClaimValues.getAsJsonObject().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    String value = entry.getValue().getAsString().toUpperCase();
                    adHocClaimScopes.put(new URI(entry.getKey()), ClaimValueScope.fromString(value));
                }
            }
        }
    }

    private ClaimStore emptyClaimStore(Type typeOfT) {
        try {
            Class<?> claimStoreClass;
            // The fully qualified type name is compared without regard to case. Any name other
            // than the Java store falls back to the default store, which needs a no-argument
            // constructor here.
            if (typeOfT.getTypeName().equalsIgnoreCase(JAVA_CLAIM_STORE)) {
                claimStoreClass = Class.forName(JAVA_CLAIM_STORE);
            } else {
                claimStoreClass = Class.forName(DEFAULT_CLAIM_STORE);
            }
            return (ClaimStore) claimStoreClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JsonParseException("Cannot detect claim type by " + typeOfT.getTypeName(), e);
        }
    }

    private ClaimStore constructClaimStore(Type typeOfT, Map<URI, Object> claimValues, Set<URI> readOnlyFields,
                                           Set<URI> immutableFields,
        Map<URI, ClaimValueScope> adHocClaimScopesRef) {
        Class<?> claimStoreClass = null;
        try {
            if (JAVA_CLAIM_STORE.equalsIgnoreCase(typeOfT.getTypeName())) {
                claimStoreClass = Class.forName(JAVA_CLAIM_STORE);
            } else {
                claimStoreClass = Class.forName(DEFAULT_CLAIM_STORE);
            }
            // The chosen class must declare a constructor taking (Map, Set, Set, Map) in the order
            // values, read-only, immutable, ad hoc scopes. setAccessible allows that constructor
            // to be non-public.
            Constructor<?> constructor = claimStoreClass.getDeclaredConstructor(Map.class, Set.class, Set.class, Map.class);
            constructor.setAccessible(true);
            return (ClaimStore) constructor.newInstance(claimValues, readOnlyFields,immutableFields,adHocClaimScopesRef);
        } catch (ReflectiveOperationException e) {
            // Names the loaded class when Class.forName succeeded; otherwise it falls back to the
            // requested type name.
            throw new JsonParseException("Could not create claim store with class " + (claimStoreClass == null
                                                            ? " of type " + typeOfT.getTypeName()
                                                            : claimStoreClass.getCanonicalName()), e);
        }
    }

    private Set<URI> processSet(JsonObject jsonObject, String nodeName) {
        Set<URI> setNode = new HashSet<>();
        if (jsonObject.has(nodeName)) {
            JsonElement nodeElement = jsonObject.get(nodeName);
            if (!nodeElement.isJsonNull()) {
                // Values in the JSON array are parsed as URIs, and nulls are removed afterwards,
                // so a node like [null, "a:b"] yields a set holding only a:b.
                setNode = gson.fromJson(nodeElement, SET_URI_TYPE);
                removeNullFromSet(setNode);
            }
        }
        return setNode;
    }

    private void processClaimValues(Map<URI, Object> hashMap) {
        // Entries whose value is JSON null are dropped first, so only keys with real values reach
        // the store.
        hashMap.entrySet().removeIf(entry -> entry.getValue() == null);
        // A remaining null key is moved to nullKEY, keeping its value; nullKEY overwrites any
        // existing entry under that URI.
        if (hashMap.containsKey(null)) {
            Object obj = hashMap.remove(null);
            hashMap.put(nullKEY, obj);
        }
    }

    private void removeNullFromSet(Set<URI> hashSet) {
        hashSet.removeIf(Objects::isNull);
    }
}
