/*
 * Gives claim processors empty request-start, request-end and session-start hooks, so a subclass
 * overrides only the events it needs. It also offers a helper that reads one claim-store value and
 * reshapes it into a map from strings to string arrays.
 */
package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClaimProcessor implements ClaimProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractClaimProcessor.class);

    protected AbstractClaimProcessor() {
    }

    @Override
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
    }

    @Override
    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
    }

    @Override
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
    }

    /**
     * Looks up the key in the store. A missing value yields an empty map, a Map is converted entry
     * by entry, and anything else throws IllegalArgumentException.
     */
    protected Map<String, String[]> getMapFromClaimStore(ClaimStore claimStore, URI key) {
        Object claimStoreValue = claimStore.get(key);
        if (claimStoreValue == null) {
            LOG.debug("ClaimStore value for key: {} not found!", key);
            return Collections.EMPTY_MAP;
        }
        if (claimStoreValue instanceof Map) {
            Map<String, Object> claimStoreMapValue = (Map<String, Object>) claimStoreValue;
            return claimStoreMapValue.entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> {
                                // List values are copied into an array, so an entry "a" ->
                                // ["x","y"] becomes "a" -> {"x","y"}; any other value is cast to
                                // String[] as it is.
                                if (e.getValue() instanceof List) {
                                    return ((List<String>) e.getValue()).stream().toArray(String[]::new);
                                }
                                return (String[]) e.getValue();
                            })
                    );
        }
        throw new IllegalArgumentException("Unable to get map from claim store for key: '" + key + "'.");
    }
}
