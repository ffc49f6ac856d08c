/*
 * Holds the map and collection it is given and returns those same references through typed
 * getters, which convert the raw fields without checks.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.bullseyegenerator.TagMarker;

import java.util.Collection;
import java.util.Map;

public final class Bundle
{

    private final Map entries;
    private final Collection values;

    public Bundle(Map entries, Collection values)
    {
        this.entries = entries;
        this.values = values;
    }

    public final Map<Integer, TagMarker> getEntries()
    {
        return entries;
    }

    public final Collection<Cursor> getValues()
    {
        return values;
    }
}
