package org.branero.devices.drum;

import java.util.ArrayList;
import java.util.Collection;

/**
 * dient als Container für die {@link DrumHit DrumHits} dieses Pulses.
 *
 */
public class DrumBeat {
    /**
     * All hits of a beat start at the beat's start frame; a beat without hits is a rest.
     */
    private final Collection<DrumHit> hits = new ArrayList<DrumHit>();

    public DrumBeat() {
    }

    /**
     * @return die veränderbare Collection der DrumHits in diesem Beat/Puls.
     */
    public Collection<DrumHit> getHits() {
        return hits;
    }

    /**
     * Stops at the first hit that fails validation.
     */
    void validate() throws DrumSchemaFormatException {
        for (DrumHit hit : hits) {
            hit.validate();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (hits.isEmpty()) {
            // A dot marks a beat without hits.
            sb.append('.');
        } else {
            for (DrumHit hit : hits) {
                sb.append(hit.toString());
            }
        }

        return sb.toString();
    }
}
