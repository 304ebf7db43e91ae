package app.api;

import core.Observer2;

/**
 * Combines Named and Observer2 without adding members.
 */
public interface Reporter extends Named, Observer2 {
}
