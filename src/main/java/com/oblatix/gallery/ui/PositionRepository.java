/*
 * Keeps item positions per page host for page transitions. getInstance hands out one repository
 * per host from a weakly keyed map, so a repository goes away once its host is collected.
 * setOffset records the content pane offset, and putPosition subtracts that offset when storing.
 */
package com.oblatix.gallery.ui;

import com.oblatix.gallery.app.PageHost;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Screen positions of items for page transitions, one repository per host. Positions are stored
 * relative to the offset of the content pane.
 */
public class PositionRepository {
    public static class Position {
        public int x, y, z;
    }

    /**
     * Weak keys; access to the map goes through the synchronized getInstance.
     */
    private static final WeakHashMap<PageHost, PositionRepository> repositories =
            new WeakHashMap<PageHost, PositionRepository>();

    /**
     * A second put with an equal key replaces the first.
     */
    private final HashMap<Long, Position> positions = new HashMap<Long, Position>();
    private int offsetX, offsetY;

    public static synchronized PositionRepository getInstance(PageHost host) {
        PositionRepository repository = repositories.get(host);
        if (repository == null) {
            repository = new PositionRepository();
            repositories.put(host, repository);
        }
        return repository;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void putPosition(Long key, Position position) {
        // Changes the caller's object: with an offset of 0,100, a position at y 350 is stored, and
        // left, as 250. The offset in effect at the time of the put is the one applied.
        position.x -= offsetX;
        position.y -= offsetY;
        positions.put(key, position);
    }

    public void clear() {
        positions.clear();
    }
}
