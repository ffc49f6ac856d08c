package dk.quanenor.bullseyelite.domain;

import java.util.Collection;
import java.util.Map;

/**
 * Keeps the given map and collection as passed. No copies are made.
 */
public final class Bundle
{

    private final Map entries;
    private final Collection values;

    public Bundle(Map entries, Collection values)
    {
        this.entries = entries;
        this.values = values;
    }

    public final Map getEntries()
    {
        return entries;
    }

    public final Collection getValues()
    {
        return values;
    }
}
