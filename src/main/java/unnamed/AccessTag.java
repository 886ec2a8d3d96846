package unnamed;

/**
 * Marker argument that selects the public constructor of {@link BitsliceTransform}.
 */
public final class AccessTag {
}
