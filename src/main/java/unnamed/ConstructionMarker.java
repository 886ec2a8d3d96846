package unnamed;

/**
 * Marker argument that selects the public constructor of {@link SerpentBlockCipher}.
 */
public final class ConstructionMarker {
}
