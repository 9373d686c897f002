/*
 * Holds two fixed tables of display names: five tile effects and five bonus kinds.
 */
package unnamed;

/*
 * Game-specific tables, one array per concept.
 */
public class GameTexts {

  public static final String[] tileEffectNames = {
      "Jump Tile",
      "Speed Boost",
      "Swirl Tile",
      "Checkpoint",
      "Reversed Steering"
  };

  public static final String[] bonusNames = {
      "Bonus",
      "Extra Points",
      "Extra Life",
      "Bonus Time",
      "Time Drop"
  };
}
