package unnamed;

/**
 * Marker argument that selects the public constructor of {@link BlockCipherAdapter}.
 */
public final class ConstructionToken {
}
