package unnamed;

/*
 * The type of RoadRenderer's scene field, which nothing reads.
 */
public class Scene {
}
