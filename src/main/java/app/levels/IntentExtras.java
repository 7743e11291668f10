/*
 * Extra keys for the episode id and level index that open LevelActivity.
 */
package app.levels;

final class IntentExtras {
    static final String EPISODE = "episode";
    static final String LEVEL = "level";
}
